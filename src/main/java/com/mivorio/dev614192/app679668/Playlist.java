package com.mivorio.dev614192.app679668;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with the current index, the play modes and the list's metadata. Lists
 * come from PlaylistExpander.build() and PlaylistLoader.toPlaylist().
 */
public class Playlist {

    // Constant names are stored in preferences and JSON: never rename them.
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static Random random;

    public String id;
    public String name;
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public String activityClassName;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, artwork, author, category, defaultAlbum, info, sourceFile;
    public long lastModified;
    public boolean continuous = true, autoplay;

    private ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Creates the shared random source of shuffle() once. */
    public static synchronized void prepare() {
        if (random == null)
            random = new Random();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The key of the item's record in AudioCacheService: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very instance, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null)
            for (int i = 0; i < items.size(); i++)
                if (uri.equals(items.get(i).uri))
                    return i;
        return -1;
    }

    /** The same list, maybe another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance. */
    public boolean isIdenticalTo(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /** Shuffles the play order; the current item stays current. */
    public void shuffle() {
        prepare();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null)
            currentIndex = indexOf(current);
    }

    /** Steps back one track; returns true when it set an index. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex))
            currentIndex = 0;
        else if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else
            return false;
        return true;
    }

    /** Steps on one track; returns true when it set an index. */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex))
            currentIndex = 0;
        else if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /**
     * Builds a playlist: from the screen's resource arrays on the main thread, or (manager form)
     * by expanding the arrays' podcast feeds on a worker thread.
     */
    public static class PlaylistExpander {
        public String path;
        public String name;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description, artwork, author, category, defaultAlbum, info, sourceFile;
        public long lastModified;
        public boolean continuous = true, autoplay;

        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private int inputTracks;

        public PlaylistExpander(android.content.Context context) {
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            path = id;
            this.name = name;
        }

        /** Adds one item per row of the four parallel arrays; local only. */
        public PlaylistExpander fromResources(android.content.Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            android.content.res.Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++)
                items.add(item(files, titles, descriptions, types, i));
            return this;
        }

        static AudioItem item(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromCode(at(types, i), files[i]));
        }

        static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** The list; null only when an expansion of a non-empty input produced nothing. */
        public Playlist build() {
            if (inputTracks > 0 && items.isEmpty())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = path;
            int slash = path != null ? path.lastIndexOf('/') : -1;
            playlist.name = name != null ? name : (path != null ? path.substring(slash + 1) : null);
            playlist.folder = slash > 0 ? path.substring(0, slash) : "";
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.defaultAlbum = defaultAlbum;
            playlist.info = info;
            playlist.sourceFile = sourceFile;
            playlist.lastModified = lastModified;
            playlist.continuous = continuous;
            playlist.autoplay = autoplay;
            playlist.items = new ArrayList<AudioItem>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
