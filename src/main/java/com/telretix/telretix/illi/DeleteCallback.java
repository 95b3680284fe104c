package com.telretix.telretix.illi;

/**
 * Takes the outcome of a DeleteTask on the main thread. It goes through the service's null-safe
 * setters, since the service may have been destroyed meanwhile.
 */
public class DeleteCallback {
    private final AudioCacheService s;
    private final String link;
    private final String filePath;

    public DeleteCallback(AudioCacheService s, String link, String filePath) {
        this.s = s;
        this.link = link;
        this.filePath = filePath;
    }

    void deleted() {
        s.setPlayable(link, false);
        s.setStatus(link, CacheStatus.READY);
        s.broadcastDeleted(link, filePath);
    }

    void failed(String message) {
        s.broadcastErrorMessage(link, message);
    }
}
