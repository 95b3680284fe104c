package com.telretix.telretix.illi;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to a file in the app's private files folder and reports SAVED, ERROR or
 * CANCELLED as a broadcast in the default category.
 */
public class AudioCacheSaver extends IntentService {
    /** Set on the main thread by onDestroy and read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.telretix.telretix.illi.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            cache.writeEntries(out);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled)
            result = "CANCELLED";
        Intent broadcast = new Intent("com.telretix.telretix.illi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
