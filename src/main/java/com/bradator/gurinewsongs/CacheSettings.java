/*
 * Process-wide switches held in static fields and read through the two getters.
 */
package com.bradator.gurinewsongs;

/**
 * The offline cache's settings. They are read from worker threads and need no Context.
 */
final class CacheSettings {

    /** Whether tracks may be downloaded into the cache and deleted from it. */
    static volatile boolean cachingAllowed = true;

    /** Whether downloads left queued are started again when a screen syncs its cache. */
    static volatile boolean autoDownloadAllowed = true;

    /**
     * The constructor is private so the class is never instantiated.
     */
    private CacheSettings() {
    }

    /**
     * Because the fields are volatile, a change made on one thread is seen by the next read on
     * another.
     */
    static boolean isAllowed() {
        return cachingAllowed;
    }

    static boolean isAutoDownloadAllowed() {
        return autoDownloadAllowed;
    }
}
