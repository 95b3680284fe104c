/*
 * Drives the FileDownloader service through a ServiceHost against a local TestServer, then checks
 * the saved file, the Accept header the server received, and the broadcasts the service sent. Each
 * test starts the service with an Intent whose extras carry EXTRA-prefixed keys. It then calls
 * settle, so the background download and its broadcasts are finished before any assertion runs.
 * setUp builds a fresh server and host for every test, and tearDown stops the server, which also
 * frees a /slow.mp3 response still held back.
 */
package com.telretix.telretix.illi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action prefix for the service's broadcasts; tests append DOWNLOADED, PROGRESS or ERROR and
     * match with ServiceHost.broadcasts, which compares by prefix.
     */
    static final String BROADCAST = "com.telretix.telretix.illi.FileDownloader.broadcast.";
    static final String EXTRA = "com.telretix.telretix.illi.extra.";

    TestServer server;
    ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFolderTakesTheUrlsFileNameAndAnOldFileIsReplaced() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "music");
        folder.mkdirs();
        File target = new File(folder, "song.mp3");
        // Three old bytes already sit at the target, so reading back the 20000 song bytes proves
        // the file was replaced, not left or appended to.
        Files.write(target.toPath(), new byte[] {1, 2, 3});

        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/song.mp3"))
                .putExtra(EXTRA + "TO_PATH", folder.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/mpeg"));
        // The download runs off the main thread, so nothing can be asserted until settle has
        // drained the service, tasks and broadcasts.
        host.settle();

        assertArrayEquals(TestServer.SONG, Files.readAllBytes(target.toPath()));
        assertEquals("audio/mpeg", server.lastAccept);
        // TO_PATH was a folder, but the DOWNLOADED broadcast must report the file inside it named
        // after the URL's last segment.
        assertEquals(target.getAbsolutePath(), host.broadcasts(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        List<Intent> progress = host.broadcasts(BROADCAST + "PROGRESS");
        // The final PROGRESS broadcast must report the whole body, 20000 of 20000 bytes, which the
        // server announced as its Content-Length.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(TestServer.SONG.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TestServer.SONG.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void aMissingTargetEndsInErrorWithTheResourceText() throws Exception {
        // No TO_PATH extra is given.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("/song.mp3")));
        host.settle();

        Intent error = host.broadcasts(BROADCAST + "ERROR").get(0);
        assertEquals(host.app.getString(R.string.error_invalid_parameters), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // No request reached the server, so the missing target is caught before any network
        // access.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void aCancelForAnotherUrlLeavesTheRunningDownloadAlone() throws Exception {
        File target = new File(Environment.getExternalStorageDirectory(), "slow.mp3");
        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/slow.mp3"))
                .putExtra(EXTRA + "TO_PATH", target.getPath()));
        // Polls for up to 500 × 10 ms, about five seconds, until the first PROGRESS shows the
        // download is under way with its second half held back by the server.
        for (int i = 0; i < 500 && host.broadcasts(BROADCAST + "PROGRESS").isEmpty(); i++)
            Thread.sleep(10);

        // The cancel names /song.mp3, while the running download is /slow.mp3.
        host.start(new Intent("com.telretix.telretix.illi.FileDownloader.action.CANCEL")
                .setClass(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/song.mp3")));
        // Lets the server send the held half of /slow.mp3; without this it would wait up to 20
        // seconds.
        server.release.countDown();
        host.settle();

        assertArrayEquals(TestServer.SONG, Files.readAllBytes(target.toPath()));
        assertEquals(1, host.broadcasts(BROADCAST + "DOWNLOADED").size());
        assertTrue(host.broadcasts(BROADCAST + "ERROR").isEmpty());
    }
}
