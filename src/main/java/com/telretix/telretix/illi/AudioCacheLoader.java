package com.telretix.telretix.illi;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a file that AudioCacheSaver wrote into a new AudioCacheMap and reports LOADED with it, or
 * ERROR or CANCELLED, as a broadcast in the default category. A file that does not exist yet loads
 * as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /** Set on the main thread by onDestroy and read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        if (getFileStreamPath(fileName).exists()) {
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                cache.readEntries(in);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        if (cancelled)
            result = "CANCELLED";
        Intent broadcast = new Intent("com.telretix.telretix.illi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
        if (result.equals("LOADED"))
            broadcast.putExtra("com.telretix.telretix.illi.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
