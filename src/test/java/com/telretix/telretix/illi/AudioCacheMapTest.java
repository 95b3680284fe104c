package com.telretix.telretix.illi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    static final String SONG = "http://127.0.0.1:8000/a/song.mp3";
    static final String OTHER = "http://127.0.0.1:8000/b/song.mp3";

    @Test
    public void aParcelCarriesTheFolderAndEveryEntry() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(SONG, map.createPath(SONG));
        map.setSizeAndStatus(SONG, 20000, CacheStatus.DOWNLOADED);
        map.setPlayable(SONG, true);
        map.setStatus(OTHER, CacheStatus.ERROR);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(map.getCachePath(), copy.getCachePath());
        CacheItem song = copy.getItem(SONG);
        assertEquals(map.getFilePath(SONG), song.filePath);
        assertEquals(20000, song.size);
        assertEquals(CacheStatus.DOWNLOADED, song.status);
        assertTrue(copy.isInCache(SONG));
        assertEquals(CacheStatus.ERROR, copy.getStatus(OTHER));
        assertFalse(copy.isInCache(OTHER));
    }

    @Test
    public void anUnknownLinkHasEmptyDefaults() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains(SONG));
        assertFalse(map.isInCache(SONG));
        assertEquals(CacheStatus.NONE, map.getStatus(SONG));
        assertEquals("", map.getFilePath(SONG));
        assertEquals("", map.getFileName(SONG));
        assertEquals("", map.getItem(SONG).link);
    }

    @Test
    public void onlyAPlayableEntryIsInCache() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(SONG, CacheStatus.DOWNLOADED);
        assertTrue(map.contains(SONG));
        assertFalse(map.isInCache(SONG));
        map.setPlayable(SONG, true);
        assertTrue(map.isInCache(SONG));
    }

    @Test
    public void eachLinkGetsItsOwnPathInTheCacheFolderUnderItsFileName() {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.createPath(SONG);
        assertEquals(path, map.createPath(SONG));
        assertNotEquals(path, map.createPath(OTHER));
        assertEquals(map.getCachePath(), new File(path).getParent());
        assertTrue(path.endsWith("song.mp3"));
        assertFalse(new File(path).exists());

        map.setFilePath(SONG, path);
        assertEquals(new File(path).getName(), map.getFileName(SONG));
    }
}
