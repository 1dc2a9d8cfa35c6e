/*
 * Holds cache state per track uri and moves it into and out of a Parcel. writeToParcel emits a
 * version, a count and five values per item, and CREATOR reads them back in the same order.
 * Setters create an item on first use through obtain, and getters return defaults for unknown
 * uris. Only setStatus notifies the listener, and only on a real change.
 */
package com.mivorio.dev614192.app679668;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory audio cache: one CacheItem per track uri. Parcelable, so it travels to the saver and
 * back from the loader; the listener is not part of the parcel.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /**
     * Written first in the parcel. A parcel with any other value loads as an empty map.
     */
    private static final int VERSION = 1;

    /** Shared empty map; its setters do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    /**
     * LinkedHashMap keeps insertion order, so a save and load round trip keeps the items in the
     * same order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final boolean readOnly;
    /**
     * Set through setListener and never parceled, so a loaded map starts with no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The item for uri, created on its first update; null for the shared empty map. */
    private CacheItem obtain(String uri) {
        if (readOnly)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields CacheItem.empty() rather than null, and no entry is added to the
        // map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev614192.app679668/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Tells the listener of a change of state, outside the lock. */
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        StatusListener l;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // An unchanged state returns early, so repeated calls with the same status notify
            // nobody. The read-only empty map never notifies.
            if (item == null || item.state == status)
                return;
            item.state = status;
            l = listener;
        }
        if (l != null)
            l.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        // A null path is stored as an empty string, which getPath and getTempPath treat as no
        // path.
        if (item != null)
            item.path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(String uri) {
        String path = getPath(uri);
        // Example: a stored path /c/ab.mp3 gives /c/ab.mp3.tmp, while an empty path gives an empty
        // string rather than .tmp.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** Cache directory + md5 of the uri + the extension of its last segment. */
    @Override
    public String generatePath(String uri) {
        // Example: a uri ending in /song.mp3 gives the extension .mp3. A last segment with no dot,
        // or no segment at all, gives an empty extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String ext = dot >= 0 ? segment.substring(dot) : "";
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 yields 32
            // characters. The same uri always maps to the same name.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return getCacheDirectory() + "/" + hex + ext;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, or loaded items will be
        // misread.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            // The state goes out by enum name, so a renamed constant no longer matches on load and
            // reads back as NONE.
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            // downloaded is written as 1 or 0. On load, any nonzero int means true.
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A version mismatch returns the map empty and reads nothing further.
            if (in.readInt() != VERSION)
                return map;
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                String state = in.readString();
                try {
                    item.state = CacheItem.CacheState.valueOf(state);
                } catch (RuntimeException e) {
                    // valueOf throws on an unknown or null name, so such items fall back to NONE
                    // instead of failing the whole load.
                    item.state = CacheItem.CacheState.NONE;
                }
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
