package com.telretix.telretix.illi;

/**
 * Takes the outcome of a DeleteTask on the main thread. It goes through the service's null-safe
 * setters, since the service may have been destroyed meanwhile.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String link;
    private final String filePath;

    public DeleteCallback(AudioCacheService service, String link, String filePath) {
        this.service = service;
        this.link = link;
        this.filePath = filePath;
    }

    void deleted() {
        service.setPlayable(link, false);
        service.setStatus(link, CacheStatus.READY);
        service.broadcastDeleted(link, filePath);
    }

    void failed(String message) {
        service.broadcastErrorMessage(link, message);
    }
}
