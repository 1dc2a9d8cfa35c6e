/*
 * Reads tags from a track packed in the app's assets. lookUp points MediaMetadataRetriever at the
 * descriptor's start offset and length, then hands the retriever to readTags from
 * TrackInfoTaskBase.
 */
package com.mivorio.dev614192.app679668;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTaskBase<AssetFileDescriptor> {

    public AssetTrackInfoTask(InfoCallback listener) {
        super(listener);
    }

    @Override
    protected ExpandResult lookUp(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed in finally whether or not setDataSource throws. On a throw the
        // retriever is released and null is returned, so readTags never sees an unset retriever.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return readTags(retriever);
    }
}
