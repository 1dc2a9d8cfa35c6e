/*
 * Reads the stream_type preference as a StreamType name. A missing key, or a stored name that
 * matches no constant, gives STREAM.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's podcast settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        try {
            return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", "STREAM"));
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
