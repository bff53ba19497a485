/*
 * A mutable record of one entry in the cache index. copy gives an independent duplicate of it.
 */
package com.bradator.gurinewsongs;

/**
 * One entry of the offline cache index: the state of a track's download and where its file is.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts as NONE and not cached, with an empty fileName and a size of 0.
     */
    public CacheState state = CacheState.NONE;
    /** True while the track's file is in the cache. */
    public boolean cached;
    /** The path of the track's file in the cache directory, "" when it has none. */
    public String fileName = "";
    public int size;

    /**
     * @return a new item for a track the cache doesn't track
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All four fields are primitives, immutable Strings or enum values, so the copy shares nothing
     * mutable with the original.
     */
    CacheItem copy() {
        final CacheItem copy = new CacheItem();
        copy.state = state;
        copy.cached = cached;
        copy.fileName = fileName;
        copy.size = size;
        return copy;
    }
}
