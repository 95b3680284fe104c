package com.telretix.telretix.illi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.telretix.telretix.illi.AudioCache.action.";
    static final String BROADCAST = "com.telretix.telretix.illi.AudioCache.broadcast.";
    static final String EXTRA = "com.telretix.telretix.illi.extra.";

    TestServer server;
    ServiceHost host;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new ServiceHost();
        service = (AudioCacheService) host.start(action("START"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class).setAction(ACTION + name);
    }

    void download(String link) throws Exception {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", link).putExtra(EXTRA + "AUTOPLAY", true));
        host.settle();
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts(BROADCAST))
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStep() throws Exception {
        String link = server.url("/song.mp3");
        download(link);

        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions());
        Intent downloaded = host.broadcasts(BROADCAST + "DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(service.getFilePath(link), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(new File(service.getFilePath(link)).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(link));
        assertTrue(service.isInCache(link));
        assertEquals("audio/*", server.lastAccept);
    }

    @Test
    public void aCachedLinkIsReadyWithoutNetworkUntilItsFileIsGone() throws Exception {
        String link = server.url("/song.mp3");
        download(link);
        download(link);
        assertEquals(1, server.requests.get());
        assertEquals(CacheStatus.READY, service.getStatus(link));
        assertEquals(1, host.broadcasts(BROADCAST + "ALREADY_IN_CACHE").size());

        new File(service.getFilePath(link)).delete();
        download(link);
        assertEquals(2, server.requests.get());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(link));
        assertTrue(new File(service.getFilePath(link)).exists());
    }

    @Test
    public void htmlMissingAndUnreachableLinksEndInError() throws Exception {
        String[] links = {server.url("/page.html"), server.url("/missing.mp3"), "http://127.0.0.1:1/song.mp3"};
        for (String link : links) {
            download(link);
            assertEquals(link, CacheStatus.ERROR, service.getStatus(link));
            assertFalse(link, service.isInCache(link));
            assertFalse(link, new File(service.getFilePath(link)).exists());
        }
        assertEquals(links.length, host.broadcasts(BROADCAST + "ERROR").size());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady() throws Exception {
        String link = server.url("/song.mp3");
        download(link);
        String path = service.getFilePath(link);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", link));
        host.settle();

        assertFalse(new File(path).exists());
        assertEquals(path, host.broadcasts(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(link));
        assertFalse(service.isInCache(link));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        String link = server.url("/slow.mp3");
        service.requestDownload(link, false, false);
        for (int i = 0; i < 500 && service.getStatus(link) != CacheStatus.DOWNLOADING; i++) {
            host.deliver();
            Thread.sleep(10);
        }

        service.cancelDownload(link);
        host.deliver();
        server.release.countDown();
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(link));
        assertTrue(host.broadcasts(BROADCAST + "DOWNLOADED").isEmpty());
        assertFalse(new File(service.getFilePath(link)).exists());
    }

    @Test
    public void aBoundClientFollowsTheStatusChanges() throws Exception {
        CacheBinder binder = (CacheBinder) service.onBind(action("START"));
        List<CacheStatus> seen = new ArrayList<>();
        binder.getService().setListener((link, status) -> seen.add(status));

        String link = server.url("/song.mp3");
        binder.getService().requestDownload(link, false, false);
        host.settle();

        List<CacheStatus> expected = Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED);
        assertEquals(expected, seen);
        List<CacheStatus> broadcast = new ArrayList<>();
        for (Intent intent : host.broadcasts(BROADCAST + "STATUS_CHANGE")) {
            assertEquals(link, intent.getStringExtra(EXTRA + "FILE"));
            broadcast.add(CacheStatus.valueOf(intent.getStringExtra(EXTRA + "STATUS")));
        }
        assertEquals(expected, broadcast);
        assertEquals(CacheStatus.DOWNLOADED, binder.getService().getItem(link).status);
    }
}
