/*
 * Runs the shared audio screen jobs against Audio217922 and adds the cases that only a live stream
 * row brings: track info that reads a status page over HTTP, sound settings that refuse the
 * stream, a failed status lookup that is not tried again, and a track whose tags cannot be read.
 * Every test inherits the opened screen, host, controller and activity from AudioScreenJobs and
 * drives them with rowMenu followed by host.run. rowMenu only picks the entry, so host.run is what
 * lets the queued work finish. The status page is served on PodcastHost.PORT, either by
 * PodcastHost itself or by a failing HttpServer bound to that port. Each server is closed before
 * the asserts read the dialog, so the next start finds the port free.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * The type argument ties the inherited controller and activity to Audio217922, so every job in
 * AudioScreenJobs also runs on this screen.
 */
public class Audio217922Test extends AudioScreenJobs<Audio217922> {

    /**
     * Zero-based index of the stream row, which is the third of the three titles returned by
     * trackTitles.
     */
    private static final int STREAM = 2;

    @Override
    protected Class<Audio217922> screen() {
        return Audio217922.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217922_activity_title;
    }

    @Override
    protected String[] trackTitles() {
        // The base jobs compare the shown rows with this array in order, so the stream title must
        // stay last, at index STREAM.
        return new String[] {"Tone 1", "Tone 2", "Stand-in stream"};
    }

    /** Its own list already has the live stream row (its arrays), so nothing is handed in. */
    @Override
    protected int handInStream() {
        // Only the index is returned and the list is left alone, so the inherited stream test
        // works on the row the screen already shows.
        return STREAM;
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws IOException {
        // The status page must be reachable while host.run does the lookup, and try-with-resources
        // closes the host right after that.
        try (PodcastHost ignored = PodcastHost.start()) {
            rowMenu(STREAM, R.string.audio_context_menu_track_info);
            // Until host.run the lookup has not finished, so only the progress dialog is up.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            host.run();
        }
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(trackInfoTitle("Stand-in stream", "Stand-in song"), dialogText(info, R.id.title_text));
        // The lines are joined with System.lineSeparator, the same way trackInfoTitle joins its
        // parts, so the expected text does not depend on the JVM's OS.
        assertEquals(String.join(System.lineSeparator(), "Stream online", "Listeners: 1 (1 unique)", "Peak listeners: 2",
                "Maximum listeners: 32", "Bitrate: 64 kbps"), dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneItemsRefuseTheStream() {
        // Storage is mounted and write access granted first, so only the stream check can turn the
        // request down and no permission step gets in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // entries[i] and sounds[i] go together: each menu entry is paired with the sound name its
        // refusal toast must contain, so both arrays must keep the same order.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] sounds = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < entries.length; i++) {
            rowMenu(STREAM, entries[i]);
            host.run();
            assertToast(R.string.unable_to_set_live_stream, activity.getString(sounds[i]));
        }
        // None of the three refusals reached the content resolver, so no media store row was
        // written.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** Its own rule: a stream whose status page failed is not asked again, even after a rotation. */
    @Test
    public void aFailedStatusLookupIsNotRepeated() throws IOException {
        // Binds PodcastHost's port and answers every path with 503 and no body (length -1), which
        // makes the status lookup fail.
        HttpServer failing = HttpServer.create(new InetSocketAddress(PodcastHost.PORT), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            rowMenu(STREAM, R.string.audio_context_menu_track_info);
            host.run();
        } finally {
            // Stopped in finally so the port is freed even if a step throws, before PodcastHost is
            // started on it later in this test.
            failing.stop(0);
        }
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        // After a failed lookup the title is the row title alone, the status line is hidden
        // (dialogText gives null) and the description is shown.
        assertEquals("Stand-in stream", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertEquals("Live stream on the stand-in host", dialogText(info, R.id.description_text));
        // Closing this dialog means the next getLatestAlertDialog check can only pass for a dialog
        // opened after the rotation.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        controller.recreate();
        // recreate builds a new activity, and the field is re-read so the helpers act on it and
        // not on the destroyed one.
        activity = controller.get();
        host.run();
        // This time a working host answers, yet the status line stays hidden: the failure was kept
        // through the rotation.
        try (PodcastHost ignored = PodcastHost.start()) {
            rowMenu(STREAM, R.string.audio_context_menu_track_info);
            host.run();
        }
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Stand-in stream", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
    }

    /** Its own rule: when a track's tags cannot be read, the progress closes and no info dialog opens. */
    @Test
    public void anUnreadableTrackOnlyClosesTheProgress() throws IOException {
        Playlist list = host.audio.getPlaylist();
        // Opens the first row's asset only to get its descriptor, offset and length, which
        // together form the key the metadata shadow fails on.
        AssetFileDescriptor afd = activity.getAssets().openFd(list.folder + "/" + list.getItem(0).uri);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IllegalArgumentException("unreadable"));
        // The descriptor is needed only to build the key, so it is closed before the screen reads
        // the track.
        afd.close();
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();
        assertFalse(progress.isShowing());
        // Compares identity: the progress dialog is still the latest dialog, so no info dialog was
        // created after it.
        assertTrue(progress == ShadowDialog.getLatestDialog());
    }
}
