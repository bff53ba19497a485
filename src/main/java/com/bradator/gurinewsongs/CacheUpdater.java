/*
 * Holds only a nested callback type, which reports a track's new CacheState keyed by fromUri.
 */
package com.bradator.gurinewsongs;

/**
 * What keeps the offline cache index: AudioCacheService.
 */
public interface CacheUpdater {

    /**
     * Told of each change of a track's cache state.
     */
    interface StatusListener {
        void onStatusChanged( String fromUri, CacheItem.CacheState status );
    }
}
