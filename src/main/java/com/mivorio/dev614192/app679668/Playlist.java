/*
 * An ordered list of AudioItems with a current index (-1 for none), play modes and descriptive
 * fields. PlaylistExpander builds one from four parallel resource arrays, or on a worker thread
 * fetches RSS feeds for podcast rows while cancel() may run on the main thread; build() then
 * copies its fields into a new Playlist. PlaylistLoader writes a playlist as JSON through a
 * temporary file and reads it back, keeping a LoadState in which CANCELLED, once set by another
 * thread, stays. next(), previous() and shuffle() only move currentIndex or reorder items. indexOf
 * finds an item by reference and indexOfUri by uri.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /**
     * One source shared by every list; prepare() creates it under the class lock, so two threads
     * cannot race to create it.
     */
    private static Random random;

    public String id;
    public String name;
    /**
     * "" means no folder; build() and toPlaylist() never leave it null.
     */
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
    /**
     * -1 means no current item. setCurrentIndex does not check range; the getters and
     * next()/previous() guard with isValidIndex.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when a row of the arrays is a podcast feed, which must be expanded by the manager. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Row count comes from the files array; a missing type entry is null, and fromCode then
        // judges from the file alone.
        for (int i = 0; i < files.length; i++)
            if (AudioItem.TrackType.fromCode(PlaylistExpander.at(types, i), files[i]) == AudioItem.TrackType.PODCAST)
                return true;
        return false;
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

    /**
     * Not range-checked: an out-of-range index makes getCurrentItem return null, and next() or
     * previous() then restart at 0.
     */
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
        // Compares references, so two items with the same uri are told apart; shuffle() relies on
        // this to find the current item again.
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
        // A matching id counts as the same list even when the items differ; two lists with null
        // ids are the same only when they are one instance.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance. */
    public boolean isIdenticalTo(Object other) {
        return other == this;
    }

    /**
     * Sizes must match, then each position is compared with AudioItem.areSame.
     */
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
        // Example: items [A, B, C] with B current (index 1) shuffled to [B, C, A] gives
        // currentIndex 0. With no current item, the index stays -1.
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
        // An invalid index starts at 0. At index 0, it wraps to the last track only under
        // ALL_TRACKS; ONE_TRACK and OFF return false and leave the index unchanged. For 3 items at
        // index 0 with ALL_TRACKS, the result is index 2 and true.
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
        // Mirror of previous(): for 3 items at index 2, ALL_TRACKS goes to 0 and returns true; OFF
        // or ONE_TRACK returns false and the index stays 2.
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
        /**
         * Becomes the playlist id; build() splits it at the last slash into folder and default
         * name.
         */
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
        /**
         * Written on the worker thread and by cancel(), read by the managers, hence volatile.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;
        /**
         * Published so cancel() on another thread can break off a blocking fetch; null between
         * fetches.
         */
        private volatile HttpURLConnection connection;
        /**
         * Number of rows given to expand(), so build() can tell an empty input from an input that
         * produced nothing.
         */
        private int inputTracks;
        /**
         * Set by any feed's I/O or XML error; once set, build() returns null.
         */
        private boolean feedFailed;

        public PlaylistExpander(Context context) {
            // In this form path and name stay null, so the built list has a null id and name and
            // an empty folder.
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            path = id;
            this.name = name;
        }

        /** Adds one item per row of the four parallel arrays; local only. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // The files array sets the row count; shorter titles, descriptions or types arrays
            // give null for the missing rows, and extra entries are ignored.
            for (int i = 0; i < files.length; i++)
                items.add(item(files, titles, descriptions, types, i));
            return this;
        }

        static AudioItem item(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromCode(at(types, i), files[i]));
        }

        static String at(String[] values, int i) {
            // Null for a missing array or a row past its end; this is what makes the parallel
            // arrays safe to differ in length.
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * Adds one item per row, and one URL item per episode of each podcast feed row; runs on a
         * worker thread. A feed that fails makes build() give null, so the list in use is kept.
         * Never throws, also after cancel().
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // If cancel() ran before this call, the loop never runs and the state ends as
            // CANCELLED below.
            state = PlaylistLoader.LoadState.RUNNING;
            inputTracks = files.length;
            // Stops between rows once cancelled; the items added so far are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem row = item(files, titles, descriptions, trackTypes, i);
                if (row.trackType != AudioItem.TrackType.PODCAST)
                    items.add(row);
                else
                    items.addAll(episodes(row));
            }
            state = cancelled ? PlaylistLoader.LoadState.CANCELLED : PlaylistLoader.LoadState.DONE;
            return this;
        }

        /** Fetches the RSS feed of a podcast row: one URL item per item with an enclosure, or none. */
        private ArrayList<AudioItem> episodes(AudioItem row) {
            ArrayList<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection conn = null;
            try {
                URL feedUrl = new URL(row.uri);
                conn = (HttpURLConnection) feedUrl.openConnection();
                // Published before the connection is used, so cancel() can disconnect it at any
                // later point.
                connection = conn;
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A cancel() that ran just before the publish found no connection to break; this
                // check still honours it before the blocking response request.
                if (cancelled)
                    return episodes;
                int code = conn.getResponseCode();
                if (code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " for " + row.uri);
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName() returns the prefixed name, so a tag such as
                    // "itunes:title" does not match "title".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    // -1 outside an item; otherwise the depth of the open item's start tag. Only
                    // its direct children (depth + 1) are read, and an item nested inside another
                    // is not started again.
                    int itemDepth = -1;
                    String title = null, description = null, url = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && itemDepth < 0 && "item".equals(parser.getName())) {
                            itemDepth = parser.getDepth();
                            title = description = url = null;
                        } else if (event == XmlPullParser.START_TAG && parser.getDepth() == itemDepth + 1) {
                            // nextText() leaves the parser on the element's end tag, so the loop's
                            // next() continues after it.
                            if ("title".equals(parser.getName()))
                                title = parser.nextText();
                            else if ("description".equals(parser.getName()))
                                description = parser.nextText();
                            else if ("enclosure".equals(parser.getName()))
                                url = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && parser.getDepth() == itemDepth) {
                            itemDepth = -1;
                            // An item with no enclosure url is skipped. The url is resolved
                            // against the feed URL, so a relative "ep1.mp3" in ".../feed.xml"
                            // gives ".../ep1.mp3", and a malformed one throws, failing the whole
                            // feed. An empty title or description falls back to the row's.
                            if (!TextUtils.isEmpty(url))
                                episodes.add(new AudioItem(new URL(feedUrl, url).toString(),
                                        TextUtils.isEmpty(title) ? row.title : title,
                                        TextUtils.isEmpty(description) ? row.description : description,
                                        AudioItem.TrackType.URL));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("PlaylistExpander", "Feed not expanded: " + row.uri, e);
                // The episodes read so far are dropped: a failed feed adds nothing, and build()
                // returns null.
                feedFailed = true;
                episodes.clear();
            } catch (RuntimeException e) {
                // A connection broken off by cancel() may throw anything; the expansion is cancelled.
                if (!cancelled)
                    throw e;
            } finally {
                // Cleared before disconnecting, so cancel() finds no connection once this fetch
                // has ended.
                connection = null;
                if (conn != null)
                    conn.disconnect();
            }
            return episodes;
        }

        /** Called on the main thread while expand() runs: stops it and breaks off a feed fetch. */
        public void cancel() {
            // The flag is set before disconnecting, so any exception from the broken connection
            // meets cancelled == true in episodes() and is swallowed.
            cancelled = true;
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** The list; null when a feed could not be expanded or a non-empty input produced nothing. */
        public Playlist build() {
            // Null on a feed failure, or when rows were given and nothing came out, such as one
            // podcast row whose feed has no enclosures. fromResources never sets inputTracks, so
            // that form always builds a list. Cancellation is not checked here; callers ask
            // isCancelled().
            if (feedFailed || (inputTracks > 0 && items.isEmpty()))
                return null;
            Playlist playlist = new Playlist();
            playlist.id = path;
            // Path "music/rock/best" gives name "best" (when no name was set) and folder
            // "music/rock". "best" (slash -1) and "/best" (slash 0) both give folder "".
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
            // A copy, so later changes to the expander's items do not reach the list.
            playlist.items = new ArrayList<AudioItem>(items);
            // Shuffled after the copy; the new list's index is still -1, so no item becomes
            // current.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private files folder. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The managers write CANCELLED from the main thread; it is never overwritten here. */
        public volatile LoadState state = LoadState.PENDING;
        /** Epoch ms of the save. */
        public long timestamp;

        /**
         * The list that save() writes.
         */
        private final Playlist playlist;
        private JSONObject data;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED is final: no later step of load or save replaces it.
         */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED)
                state = newState;
        }

        /** A missing file throws FileNotFoundException; a cancel returns normally. */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the start returns with state and data untouched.
            if (isCancelled())
                return;
            setState(LoadState.RUNNING);
            fileName = filename;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            // A cancel during the read returns normally without parsing, so data is not filled.
            if (isCancelled())
                return;
            try {
                data = new JSONObject(text);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            // Uses the saved timestamp, or else the file's modification time (0 if the file has
            // since vanished).
            timestamp = data.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
            setState(LoadState.DONE);
        }

        /** The loaded list, or null when nothing was loaded. */
        public Playlist toPlaylist(Context context) {
            if (data == null)
                return null;
            Playlist p = new Playlist();
            p.id = text(data, "id");
            p.name = text(data, "name");
            p.folder = data.isNull("folder") ? "" : text(data, "folder");
            p.activityClassName = text(data, "activityClassName");
            // A missing or unknown constant name falls back to the default, so a file with an
            // unknown name still loads.
            p.expansionMode = constant(ExpansionMode.class, text(data, "expansionMode"), p.expansionMode);
            p.shuffleMode = constant(ShuffleMode.class, text(data, "shuffleMode"), p.shuffleMode);
            p.repeatMode = constant(RepeatMode.class, text(data, "repeatMode"), p.repeatMode);
            p.playbackState = constant(AudioService.PlaybackState.class, text(data, "playbackState"), p.playbackState);
            p.description = text(data, "description");
            p.artwork = text(data, "artwork");
            p.author = text(data, "author");
            p.category = text(data, "category");
            p.defaultAlbum = text(data, "defaultAlbum");
            p.info = text(data, "info");
            p.continuous = data.optBoolean("continuous", true);
            p.autoplay = data.optBoolean("autoplay", false);
            JSONArray array = data.optJSONArray("items");
            // Entries that are not objects are skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null)
                    continue;
                String uri = text(o, "uri");
                AudioItem item = new AudioItem(uri, text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.fromCode(text(o, "trackType"), uri));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                item.albumArtist = text(o, "albumArtist");
                item.composer = text(o, "composer");
                p.items.add(item);
            }
            int index = data.optInt("currentIndex", -1);
            // A stored index is kept only when it fits the items read: currentIndex 5 with 3 items
            // becomes -1.
            p.currentIndex = p.isValidIndex(index) ? index : -1;
            p.lastModified = timestamp;
            // Taken from the name used to load, not from the sourceFile key stored in the JSON.
            p.sourceFile = fileName;
            return p;
        }

        /** Writes the list through a temporary file; a started write runs to completion. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load(), a cancel is not checked, so a started save always writes; setState
            // still keeps a CANCELLED state.
            setState(LoadState.RUNNING);
            // Taken once, so the JSON and playlist.lastModified get the same value.
            timestamp = System.currentTimeMillis();
            try {
                // The whole JSON is built in memory before any file is opened, so a JSONException
                // leaves the old file untouched.
                byte[] bytes = toJson(filename).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Replaces the file in one rename, so a reader sees the old file or the new one,
                // never half of one. If the rename fails, the old file stays and the .tmp file is
                // left behind.
                if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
                    throw new IOException("Cannot replace " + filename);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            // The list records its file and time only after the write succeeded.
            playlist.lastModified = timestamp;
            playlist.sourceFile = filename;
            setState(LoadState.DONE);
        }

        private JSONObject toJson(String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.putOpt("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("folder", playlist.folder);
                json.putOpt("activityClassName", playlist.activityClassName);
                // Constant names are written, which constant() reads back with Enum.valueOf.
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackState", playlist.playbackState.name());
                json.put("currentIndex", playlist.currentIndex);
                json.putOpt("description", playlist.description);
                json.putOpt("artwork", playlist.artwork);
                json.putOpt("author", playlist.author);
                json.putOpt("category", playlist.category);
                json.putOpt("defaultAlbum", playlist.defaultAlbum);
                json.putOpt("info", playlist.info);
                json.put("sourceFile", filename);
                json.put("continuous", playlist.continuous);
                json.put("autoplay", playlist.autoplay);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.putOpt("uri", item.uri);
                    // Stored as the type's code, which fromCode reads back in toPlaylist.
                    o.put("trackType", item.trackType.code());
                    o.putOpt("title", item.title);
                    o.putOpt("description", item.description);
                    o.putOpt("artist", item.artist);
                    o.putOpt("album", item.album);
                    o.putOpt("year", item.year);
                    o.putOpt("albumArtist", item.albumArtist);
                    o.putOpt("composer", item.composer);
                    array.put(o);
                }
                json.put("items", array);
                return json;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A string value; a missing or null key gives null. */
        private static String text(JSONObject o, String key) {
            // isNull is true for a missing key and for JSON null, so both give null instead of a
            // string.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name, E fallback) {
            try {
                // A null name gives the fallback; an unknown name throws IllegalArgumentException,
                // which also gives the fallback.
                return name != null ? Enum.valueOf(type, name) : fallback;
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
