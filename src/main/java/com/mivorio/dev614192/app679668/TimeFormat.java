/*
 * Truncates to whole seconds and then formats. For example, 59,999 ms gives "0:59", 3,725,000 ms
 * gives "1:02:05", and a negative time gives "0:00".
 */
package com.mivorio.dev614192.app679668;

import java.util.Locale;

/**
 * Formats a track time in ms as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        if (ms < 0)
            return "0:00";
        int seconds = ms / 1000;
        if (seconds < 3600)
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
