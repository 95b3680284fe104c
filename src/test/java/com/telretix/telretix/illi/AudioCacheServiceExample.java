package com.telretix.telretix.illi;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as Android would, with Robolectric as the host:
 * mvn -B test -Dtest=AudioCacheServiceExample -Dlink=URL [-Dactions=DOWNLOAD,SAVE_CACHE] [-Dfile=NAME]
 * Each action goes to the real AudioCacheService with FROM_URI and FILENAME; ServiceHost hands on
 * what the app starts. Then the AudioCache broadcasts are printed, and the link's entry as a bound
 * client reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    @Test
    public void run() throws Exception {
        String link = System.getProperty("link");
        String file = System.getProperty("file");
        ServiceHost host = new ServiceHost();
        AudioCacheService service = null;
        for (String action : System.getProperty("actions", "DOWNLOAD").split(",")) {
            Intent intent = new Intent(host.app, AudioCacheService.class)
                    .setAction("com.telretix.telretix.illi.AudioCache.action." + action.trim());
            if (link != null)
                intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", link);
            if (file != null)
                intent.putExtra("com.telretix.telretix.illi.extra.FILENAME", file);
            service = (AudioCacheService) host.start(intent);
            host.settle();
        }
        for (Intent broadcast : host.broadcasts("com.telretix.telretix.illi.AudioCache.broadcast.")) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }
        CacheBinder binder = (CacheBinder) service.onBind(new Intent(host.app, AudioCacheService.class));
        System.out.println("status of " + link + ": " + binder.getService().getStatus(link)
                + ", file: " + binder.getService().getFilePath(link));
    }
}
