/*
 * Drives the Audio217924 playlist manager by calling onHandleIntent directly with the EXPAND, LOAD
 * and CANCEL intents its screen sends. Each step is checked through the status the manager stores,
 * the broadcasts it sends and the JSON file it writes to private storage. The template playlist
 * reaches the manager through a static setter before EXPAND, and the result is read back through
 * the static getter. broadcasts clears the shadow's record after each read, so every check sees
 * only the latest step.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Audio217924's playlist manager driven with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PM = "com.mivorio.dev614192.app679668.Audio217924.PlaylistManager";
    /**
     * Every extra name is this prefix plus a suffix such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev614192.app679668.PlaylistManager.extra.";
    private static final String ID = "Audio217924/playlist_679668_614192_217924";
    private static final String FILE = "Audio217924_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /** As Audio217924.expandPlaylist: the template goes through the static setter, the arrays by id. */
    private Intent expandIntent() {
        // The intent carries only resource ids and a file name, so the template with its path goes
        // in through the static setter first.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = ID;
        Audio217924_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(PM + ".action.EXPAND", null, app, Audio217924_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio217924_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio217924_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio217924_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio217924_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the manager also writes FILE after expanding, which adds PLAYLIST_SAVED
        // after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** As Audio217924.loadPlaylistIfStale. */
    private void load(long maxAge) {
        Intent intent = new Intent(PM + ".action.LOAD", null, app, Audio217924_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // The age limit is in milliseconds; 86400000 is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // onHandleIntent runs on the test thread, so the status and broadcasts are final when it
        // returns.
        Robolectric.buildService(Audio217924_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private PlaylistStatus status() {
        return Audio217924_PlaylistManager.getStatus(app);
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        // Only the manager's own actions are kept. Removing PM and ".broadcast." leaves a name
        // such as "PLAYLIST_SAVED", and a STATUS extra is added after a space.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith(PM))
                sent.add(intent.getAction().substring(PM.length() + ".broadcast.".length())
                        + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 is private and replaces any earlier contents, so each writeFile starts the file
        // over.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItBackFresh() throws Exception {
        // The feed host runs only for the expansion; the load later reads the saved file alone.
        try (PodcastHost host = PodcastHost.start()) {
            Intent expand = expandIntent();
            Robolectric.buildService(Audio217924_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        }
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        Playlist expanded = Audio217924_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals("Audio217924", expanded.folder);
        // Four items: the two asset tones and two episodes from the feed; items 2 and 3 are URLs.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("tone2.wav", expanded.getItem(1).uri);
        AudioItem episode = expanded.getItem(3);
        assertEquals("http://localhost:8089/episode2.wav", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second stand-in episode", episode.description);
        assertTrue(episode.isDownloadable());
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        assertEquals(4, json.getJSONArray("items").length());
        // The track type is saved in lower case, as "url".
        assertEquals("url", json.getJSONArray("items").getJSONObject(2).getString("trackType"));

        // Clearing the static playlist means the one read after the load can only have come from
        // the file.
        Audio217924_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        Playlist loaded = Audio217924_PlaylistManager.getCurrentPlaylist();
        // The loaded list must match the expanded one in both content and order, and it remembers
        // its source file.
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Episode 1", loaded.getItem(2).title);
        assertEquals(AudioItem.TrackType.URL, loaded.getItem(2).trackType);
        assertEquals(FILE, loaded.sourceFile);
    }

    @Test
    public void loadReportsStaleNotFoundUnreadableAndReadsDefaults() throws Exception {
        // No file exists yet, so the load reports NOT_FOUND.
        load(86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());

        long now = System.currentTimeMillis();
        // 90000000 ms is 25 hours, past the one-day limit, so the file counts as STALE.
        writeFile("{\"timestamp\":" + (now - 90000000L) + ",\"id\":\"x\",\"items\":[]}");
        load(86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
        // A timestamp one minute ahead also counts as STALE, so the age check is not just "older
        // than the limit".
        writeFile("{\"timestamp\":" + (now + 60000L) + ",\"id\":\"x\",\"items\":[]}");
        load(86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
        // A maximum age of 0 accepts the same future-dated file as FRESH.
        load(0L);
        assertEquals(PlaylistStatus.FRESH, status());

        // Missing and odd fields fall back: an unknown repeat mode becomes OFF, currentIndex 7
        // with two items becomes -1, an absent folder becomes "", and a null description stays
        // null. An http item with no type reads as URL, while "stream" reads as a live stream.
        writeFile("{\"timestamp\":" + now + ",\"id\":\"x\",\"repeatMode\":\"BOGUS\",\"currentIndex\":7,"
                + "\"description\":null,\"items\":[{\"uri\":\"http://h/a.mp3\"},{\"uri\":\"b.wav\",\"trackType\":\"stream\"}]}");
        load(86400000L);
        Playlist loaded = Audio217924_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals(-1, loaded.getCurrentIndex());
        assertEquals("", loaded.folder);
        assertNull(loaded.description);
        assertEquals(AudioItem.TrackType.URL, loaded.getItem(0).trackType);
        assertTrue(loaded.getItem(1).trackType.isLiveStream());

        writeFile("not json");
        // Clearing first drops the previous load's broadcast, so only the failed parse is checked.
        broadcasts();
        load(86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());
    }

    @Test
    public void hostDownReportsTheErrorAndFailedOrCancelledExpansionsGiveNoList() {
        Intent expand = expandIntent();
        // No feed host is running, so the fetch fails with ERROR_EXPANDING and nothing is saved.
        Robolectric.buildService(Audio217924_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(app.getFileStreamPath(FILE).exists());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
        // Cancelling before expand makes build return null; the expander is left cancelled and not
        // running.
        expander.cancel();
        assertNull(expander.expand(new String[] {"tone1.wav"}, null, null, null).build());
        assertTrue(expander.isCancelled() && !expander.isRunning());
    }

    @Test
    public void cancelEndsAnExpansionCancelledOnce() throws Exception {
        Intent cancel = new Intent(PM + ".action.CANCEL", null, app, Audio217924_PlaylistManager.class);
        final Intent expand = expandIntent();
        ServiceController<Audio217924_PlaylistManager> controller =
                Robolectric.buildService(Audio217924_PlaylistManager.class, expand).create();
        final Audio217924_PlaylistManager manager = controller.get();
        // The expansion runs on its own thread so the CANCEL can arrive while its feed request is
        // waiting.
        Thread worker = new Thread() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        };
        // A feed host that takes the request and never answers. (The JVM's HttpURLConnection
        // retries a GET once after disconnect(); closing the host ends that retry at once.)
        try (ServerSocket silentHost = new ServerSocket(PodcastHost.PORT)) {
            // The accept timeout keeps the test from hanging if the worker never connects.
            silentHost.setSoTimeout(10000);
            worker.start();
            try (Socket request = silentHost.accept()) {
                // The cancel arrives while the request is open and unanswered; start id 2 marks it
                // as a second command to the same service.
                controller.withIntent(cancel).startCommand(0, 2);
            }
        }
        // The join is bounded, and the thread must have ended: the cancel has to free a worker
        // that is waiting on the network.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertFalse(app.getFileStreamPath(FILE).exists());

        // A CANCEL that comes before the EXPAND is handled.
        Robolectric.buildService(Audio217924_PlaylistManager.class, cancel).create().startCommand(0, 1)
                .get().onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
    }
}
