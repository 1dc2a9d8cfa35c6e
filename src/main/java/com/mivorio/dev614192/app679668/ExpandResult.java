/*
 * Immutable track info shared between the stream and file lookups. The constructor turns every
 * null string into "", so readers never have to check for null.
 */
package com.mivorio.dev614192.app679668;

/**
 * Track info found for an item: a live stream's status page, or the tags of a file.
 */
public final class ExpandResult {

    /**
     * Zero counts and empty strings; being immutable, it can be handed out any number of times.
     */
    private static final ExpandResult EMPTY = new ExpandResult(null, 0, 0, 0, 0, 0, 0, null, null, null);

    private final String songTitle;
    /** 1 = stream online; 0 = offline or not a stream. */
    public final int status;
    public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public final String artist, album, year;

    /**
     * The parameter order differs from the field order: peak and maximum come before unique.
     * Callers must pass the values in this order; DownloadHelper passes fields 2, 3 and 4 here.
     */
    ExpandResult(String songTitle, int status, int currentListeners, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String artist, String album, String year) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The shared result with nothing in it. */
    public static ExpandResult empty() {
        return EMPTY;
    }

    /** The stream's current song or the file's title tag. */
    public String getSongTitle() {
        return songTitle;
    }
}
