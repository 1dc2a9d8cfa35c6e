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
}
