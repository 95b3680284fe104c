package com.telretix.telretix.illi;

import android.os.Binder;

/**
 * The local binder that AudioCacheService gives its clients.
 */
public class CacheBinder extends Binder {
    private final AudioCacheService service;

    public CacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
