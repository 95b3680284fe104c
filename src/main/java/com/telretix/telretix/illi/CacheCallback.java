package com.telretix.telretix.illi;

/**
 * Told of every status set on an entry of a CacheStore.
 */
public interface CacheCallback {
    void onStatusChanged(String link, CacheStatus status);
}
