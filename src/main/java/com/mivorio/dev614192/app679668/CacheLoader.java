/*
 * Declares a cache store keyed by a track's uri string. It reads the item, status, path and
 * downloaded flag, writes progress, status, path and the flag, and builds final and temporary file
 * paths under a cache directory. One StatusListener is registered through setListener and receives
 * a uri with a CacheState.
 */
package com.mivorio.dev614192.app679668;

/**
 * Lookups and updates of the audio cache map, keyed by track uri.
 */
public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and status together in one call, rather than through separate setProgress and
     * setStatus calls.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    String generatePath(String uri);
}
