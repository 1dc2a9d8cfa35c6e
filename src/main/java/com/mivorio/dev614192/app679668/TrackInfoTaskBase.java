/*
 * Subclasses supply lookUp for their source type. doInBackground runs it on the first parameter
 * only, and onPostExecute hands the result, null included, to the listener on the main thread.
 * readTags and release are shared helpers for a MediaMetadataRetriever.
 */
package com.mivorio.dev614192.app679668;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the track info of one source on a worker thread and hands the result to its listener.
 */
public abstract class TrackInfoTaskBase<P> extends AsyncTask<P, Void, ExpandResult> {

    protected final InfoCallback listener;

    protected TrackInfoTaskBase(InfoCallback listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final ExpandResult doInBackground(P... params) {
        // With no parameters, or a cancel before the work starts, this yields null without calling
        // lookUp.
        return params.length == 0 || isCancelled() ? null : lookUp(params[0]);
    }

    /** Runs on the worker thread; null = failure. */
    protected abstract ExpandResult lookUp(P source);

    @Override
    protected void onPostExecute(ExpandResult result) {
        if (listener != null)
            listener.onTrackInfo(result);
    }

    /** The tags of the retriever's source, then releases it; null when they can't be read. */
    static ExpandResult readTags(MediaMetadataRetriever retriever) {
        try {
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            return new ExpandResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), 0, 0, 0, 0, 0,
                    bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, so callers must not use it afterwards.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
