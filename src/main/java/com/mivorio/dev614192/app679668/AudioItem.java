/*
 * Describes one playable track as a uri, text tags and a TrackType. The constructor infers the
 * type from the uri when none is given, so trackType is never null. Tracks compare by uri, not by
 * tags. Parcel writing and the CREATOR read the same nine strings in the same order, the type
 * travelling as its enum name.
 */
package com.mivorio.dev614192.app679668;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a local file, a URL, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track; the lower-case name is the code used in the track-type arrays and JSON. */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        String code() {
            return name().toLowerCase(Locale.US);
        }

        static TrackType fromCode(String code, String file) {
            if (code != null) {
                String trimmed = code.trim();
                for (TrackType type : values())
                    if (type.code().equalsIgnoreCase(trimmed))
                        return type;
            }
            // With neither a usable code nor a file the answer is FILE, so fromCode never returns
            // null.
            if (file == null)
                return FILE;
            if (isHttp(file))
                return URL;
            if (file.startsWith("/") || file.toLowerCase(Locale.US).startsWith("file:"))
                return FILE;
            return ASSET;
        }
    }

    /**
     * A single shared instance with no uri, so every caller of empty() gets the same object.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri, title, description, artist, album, year, albumArtist, composer;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.fromCode(null, uri);
    }

    /** The item that stands for "no row is playing". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // Two items with null uris are the same track only when they are the same object.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    /** An http:// or https:// address, in any case. */
    static boolean isHttp(String uri) {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM || trackType == TrackType.PODCAST;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(albumArtist);
        out.writeString(composer);
        // The name() string here is what valueOf parses in CREATOR, so both sides must keep this
        // field order.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String artist = in.readString(), album = in.readString(), year = in.readString();
            String albumArtist = in.readString(), composer = in.readString();
            // The tags are read into locals first because the constructor takes only uri, title,
            // description and type.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.albumArtist = albumArtist;
            item.composer = composer;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
