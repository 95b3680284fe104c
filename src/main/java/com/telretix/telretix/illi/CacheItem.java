package com.telretix.telretix.illi;

/**
 * One cached audio link: where its file lies, its size, its status and whether it can be played.
 */
public class CacheItem {
    public String link;
    public String filePath = "";
    public int size;
    public CacheStatus status = CacheStatus.NONE;
    public boolean playable;

    public CacheItem(String link) {
        this.link = link;
    }

    /** The item of a link that has no entry. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
