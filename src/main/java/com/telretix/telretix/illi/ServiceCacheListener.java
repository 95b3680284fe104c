package com.telretix.telretix.illi;

/**
 * Sends each status change of the service's store out as a STATUS_CHANGE broadcast and on to the
 * client's listener, when one is set.
 */
public class ServiceCacheListener implements CacheCallback {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String link, CacheStatus status) {
        service.broadcastStatus(link, status);
        if (service.listener != null)
            service.listener.onStatusChanged(link, status);
    }
}
