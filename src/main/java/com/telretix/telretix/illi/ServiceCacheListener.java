package com.telretix.telretix.illi;

/**
 * Sends each status change of the service's store out as a STATUS_CHANGE broadcast and on to the
 * client's listener, when one is set.
 */
public class ServiceCacheListener implements CacheCallback {
    final AudioCacheService s;

    public ServiceCacheListener(AudioCacheService s) {
        this.s = s;
    }

    @Override
    public void onStatusChanged(String link, CacheStatus status) {
        s.broadcastStatus(link, status);
        if (s.listener != null)
            s.listener.onStatusChanged(link, status);
    }
}
