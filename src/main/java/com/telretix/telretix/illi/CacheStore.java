package com.telretix.telretix.illi;

/**
 * The entries of the audio cache, one per link. Setters create the entry of an unknown link;
 * getters give empty defaults for it.
 */
public interface CacheStore {
    CacheItem getItem(String link);

    /** The folder that downloaded files are kept in. */
    String getCachePath();

    void setListener(CacheCallback listener);

    void setSize(String link, int size);

    void setSizeAndStatus(String link, int size, CacheStatus status);

    void setStatus(String link, CacheStatus status);

    void setFilePath(String link, String path);

    void setPlayable(String link, boolean playable);

    /** True when the link has an entry. */
    boolean contains(String link);

    /** True when the link has a finished, playable download. */
    boolean isInCache(String link);

    CacheStatus getStatus(String link);

    String getFilePath(String link);

    String getFileName(String link);

    /** A path in the cache folder for the link's file; no file is created. */
    String createPath(String link);
}
