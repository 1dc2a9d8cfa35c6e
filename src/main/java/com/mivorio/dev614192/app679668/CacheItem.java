/*
 * Holds a cached track's state, downloaded flag, file path and progress as mutable fields. copy
 * returns a separate instance with the same four values, so changes to one never show in the
 * other.
 */
package com.mivorio.dev614192.app679668;

/**
 * State of one cached track. The enum names are stored in cache files and broadcasts.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Starts as an empty string, not null.
     */
    String path = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
