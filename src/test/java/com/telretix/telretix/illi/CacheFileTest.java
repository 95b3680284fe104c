package com.telretix.telretix.illi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    static final String ACTION = "com.telretix.telretix.illi.AudioCache.action.";
    static final String BROADCAST = "com.telretix.telretix.illi.AudioCache.broadcast.";
    static final String FILENAME = "com.telretix.telretix.illi.extra.FILENAME";
    static final String SONG = "http://127.0.0.1:8000/song.mp3";
    static final String OTHER = "http://127.0.0.1:8000/other.mp3";

    ServiceHost host;
    AudioCacheService service;

    @Before
    public void setUp() {
        host = new ServiceHost();
        service = (AudioCacheService) host.start(action("START"));
    }

    Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class).setAction(ACTION + name);
    }

    void cached(String link) {
        service.setFilePath(link, service.createPath(link));
        service.setPlayable(link, true);
        service.setStatus(link, CacheStatus.DOWNLOADED);
    }

    AudioCacheMap read(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(fileName))) {
            map.readEntries(in);
        }
        return map;
    }

    @Test
    public void aSavedMapLoadsBackInPlaceOfTheCurrentOne() throws Exception {
        cached(SONG);
        host.start(action("SAVE_CACHE"));
        host.settle();
        assertEquals("com.telretix.telretix.illi_cache.dat",
                host.broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(FILENAME));

        service.setStatus(OTHER, CacheStatus.QUEUED);
        host.start(action("LOAD_CACHE"));
        host.settle();

        assertEquals(1, host.broadcasts(BROADCAST + "LOADED").size());
        assertTrue(service.isInCache(SONG));
        assertEquals(service.createPath(SONG), service.getFilePath(SONG));
        assertFalse(service.contains(OTHER));
        int reports = host.broadcasts(BROADCAST + "STATUS_CHANGE").size();
        service.setStatus(SONG, CacheStatus.READY);
        assertEquals(reports + 1, host.broadcasts(BROADCAST + "STATUS_CHANGE").size());
    }

    @Test
    public void switchingSavesTheCurrentFileAndStopSavesTheNewOne() throws Exception {
        service.queueSave("one.dat");
        host.settle();
        cached(SONG);

        service.queueSave("two.dat");
        host.settle();
        assertTrue(read("one.dat").isInCache(SONG));
        assertFalse(service.contains(SONG));

        cached(OTHER);
        host.destroy(AudioCacheService.class.getName());
        host.settle();
        assertTrue(read("two.dat").isInCache(OTHER));
        assertFalse(read("two.dat").contains(SONG));
    }

    @Test
    public void anUnreadableFileEndsInErrorAndKeepsTheMap() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 5, 1});
        }
        cached(SONG);
        host.start(action("LOAD_CACHE").putExtra(FILENAME, "bad.dat"));
        host.settle();

        assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
        assertTrue(host.broadcasts(BROADCAST + "LOADED").isEmpty());
        assertTrue(service.isInCache(SONG));
    }
}
