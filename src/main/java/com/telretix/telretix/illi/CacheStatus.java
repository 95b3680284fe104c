package com.telretix.telretix.illi;

/**
 * Where an entry stands. The constant names go out as text in STATUS_CHANGE broadcasts.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
