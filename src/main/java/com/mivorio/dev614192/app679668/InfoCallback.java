/*
 * One-method listener for track-info results; DownloadHelper's CompletionListener adds an error
 * path.
 */
package com.mivorio.dev614192.app679668;

/**
 * Receives the result of a track-info task on the main thread; null when the lookup failed.
 */
public interface InfoCallback {
    void onTrackInfo(ExpandResult result);
}
