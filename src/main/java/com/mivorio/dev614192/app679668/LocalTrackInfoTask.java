/*
 * Track-info task that reads a file's tags with MediaMetadataRetriever. An http(s) path uses the
 * form of setDataSource that takes a header map, here an empty one; any other path uses the plain
 * path form. If the source cannot be set, the retriever is released and null is returned;
 * otherwise readTags from the base does the reading.
 */
package com.mivorio.dev614192.app679668;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of an http(s) URL.
 */
public class LocalTrackInfoTask extends TrackInfoTaskBase<String> {

    public LocalTrackInfoTask(InfoCallback listener) {
        super(listener);
    }

    @Override
    protected ExpandResult lookUp(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isHttp(path))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
