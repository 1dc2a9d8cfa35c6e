/*
 * Checks every job of an audio screen under Robolectric with the ManagedDialogs shadow: listing,
 * playback, seeking, shuffle and repeat modes, track info, sound settings, sharing and rotation.
 * Each test starts in openScreen with a new AppHost and an open screen. Each helper that acts ends
 * with host.run, so the services' work is done before the next assert. After recreate or reopen
 * the activity field must be re-read from controller, or later helpers act on a destroyed
 * activity. Results are read from shadows: the latest dialog and toast, the next started activity,
 * and the content resolver's inserts.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every audio screen offers, used as a person would: through the shared layouts' views,
 * the options and row menus, dialogs and toasts, with the app's services run by AppHost. A screen's
 * test extends this with its class and title; the protected hooks cover what may differ between
 * screens, and a screen whose job differs more overrides that test. Nothing here reaches into a
 * screen's own fields or methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public abstract class AudioScreenJobs<A extends Activity> {

    /**
     * The class that open hands to the host.
     */
    protected abstract Class<A> screen();

    /** The screen's title string. */
    protected abstract int title();

    /** The titles of the rows the screen lists once open. */
    protected String[] trackTitles() {
        // Tests index rows 0 and 1 through this array, so an override must return at least two
        // titles.
        return new String[] {"Tone 1", "Tone 2"};
    }

    /** The preferences file that keeps the shuffle and repeat modes. */
    protected String modePreferences() {
        // modes() opens this file with MODE_PRIVATE, and the mode tests read PLAYLIST_MODE and
        // REPEAT_MODE from it.
        return "com.mivorio.dev614192.app679668.AudioActivity";
    }

    /** Whether the track info dialog shows an asset's tags (artist, album, year). */
    protected boolean showsTags() {
        // When false the artist line must be hidden, so dialogText returns null for it.
        return false;
    }

    /** The track info dialog's title for a track with that title tag. */
    protected String trackInfoTitle(String title, String titleTag) {
        // For "Tone 1" and the tag "Sine" this gives "Tone 1", an empty line, then "Sine".
        return title + System.lineSeparator() + System.lineSeparator() + titleTag;
    }

    /**
     * Hands the open screen its list with a live stream row added, as the app can: AudioService
     * holds a newer copy of the screen's list (same id, here with Audio217922's rows), and the
     * screen takes the service's copy when it comes back to the front. Returns the stream's row.
     */
    protected int handInStream() {
        Playlist own = host.audio.getPlaylist();
        // Keeps the open list's id and name, so the screen sees the result as a newer copy of its
        // own list.
        Playlist withStream = new Playlist.PlaylistExpander(own.id, own.name).fromResources(activity, R.array.Audio217922_track_files,
                R.array.Audio217922_track_titles, R.array.Audio217922_track_descriptions, R.array.Audio217922_track_types).build();
        host.audio.setPlaylist(withStream);
        // Sending the screen to the background and back is what makes it take the service's copy,
        // and host.run lets that finish.
        controller.pause().stop().restart().start().resume();
        host.run();
        // The stream is the last row, so the index is the size minus one.
        return withStream.size() - 1;
    }

    /** Opens the screen; the jobs start from here. */
    protected ActivityController<A> open() {
        // reopen calls this too, so an override also changes how the screen is reopened.
        return host.open(screen());
    }

    /**
     * All three are set fresh in openScreen before each test, and controller and activity are
     * replaced again by reopen and by recreate.
     */
    protected AppHost host;
    protected ActivityController<A> controller;
    protected A activity;

    /**
     * final, so every subclass starts the same way, and a new AppHost for each test keeps service
     * state from carrying over between tests.
     */
    @Before
    public final void openScreen() {
        host = new AppHost();
        controller = open();
        activity = controller.get();
    }

    @Test
    public void listsItsTracksAndGoesUp() {
        assertEquals(activity.getString(title()), activity.getTitle());
        assertRows(trackTitles());

        // Up must be shown on the action bar, and pressing home starts MainActivity and finishes
        // this screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowPlaysIt() {
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[0], text(R.id.track_title));
        // The total time is shown as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertShowing(R.id.pause);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The bar's maximum is the track length; the one-second step below moves it by about 1000,
        // so the unit is milliseconds.
        assertEquals(AppHost.DURATION, bar.getMax());

        // The bar and the time follow the playback each second.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 50 ms of slack, since the tick need not land on the exact second.
        assertEquals(1000, bar.getProgress(), 50);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playWithNoRowChosenStartsTheFirstTrack() {
        // With no row chosen, play starts row 0 and marks it.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[0], text(R.id.track_title));
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertShowing(R.id.play);
        // A paused track's time blinks; a playing one's shows steadily.
        assertEquals(View.INVISIBLE, timeVisibilityAfter(500));
        assertEquals(View.VISIBLE, timeVisibilityAfter(500));
        assertEquals(View.INVISIBLE, timeVisibilityAfter(500));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertShowing(R.id.pause);
        // Once playing, the time stays visible at every step.
        assertEquals(View.VISIBLE, timeVisibilityAfter(500));
        assertEquals(View.VISIBLE, timeVisibilityAfter(500));

        click(R.id.next);
        assertEquals(trackTitles()[1], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[1], text(R.id.track_title));
        assertTrue(row(1).isActivated());

        click(R.id.prev);
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[0], text(R.id.track_title));

        // Leaving the screen while paused ends the blinking.
        click(R.id.pause);
        controller.pause().stop().destroy();
        // Whatever visibility the time had when the screen was destroyed stays the same, which
        // shows the blink timer stopped.
        int shown = view(R.id.time_current).getVisibility();
        assertEquals(shown, timeVisibilityAfter(500));
        assertEquals(shown, timeVisibilityAfter(500));
    }

    @Test
    public void seekingWithTheBar() {
        tap(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a drag by the user would (fromUser true) at 2000 ms, and the
        // player position is then checked with 50 ms slack.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, host.audio.getCurrentPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopMenuItem() {
        tap(0);
        menu(R.id.stop);
        // Stop brings back the play button, clears the title and resets the time to 0:00.
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertShowing(R.id.play);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuKeptInPreferences() {
        // Read before shuffling, so row 0 still shows the first title in list order.
        assertEquals(trackTitles()[0], rowText(0));
        // The tint with shuffle off; the on tint must differ from it, and later asserts compare
        // against both.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        // The mode is saved under PLAYLIST_MODE by its enum name.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // The rows show the tracks in their new order, which taps play.
        Playlist list = host.audio.getPlaylist();
        // A shuffle may keep the first track first, so up to ten more shuffles are tried, stopping
        // as soon as row 0 changes; the row check below holds either way.
        for (int i = 0; i < 10 && trackTitles()[0].equals(list.getItem(0).title); i++)
            menu(R.id.shuffle_mode_on);
        for (int i = 0; i < list.size(); i++)
            assertEquals(list.getItem(i).title, rowText(i));

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        menu(R.id.shuffle_mode_on);
        // After reopening, the saved mode sets the tint and the checked menu item, and one click
        // turns shuffle off.
        reopen();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
    }

    @Test
    public void repeatButtonCyclesAndMenuKeptInPreferences() {
        ColorFilter off = tint(R.id.indicator_repeat);
        // The three arrays line up by index: clicks step from OFF to ONE_TRACK, ALL_TRACKS and
        // back to OFF, each with its own toast and checked item.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertToast(toasts[i]);
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(cycle[i], host.audio.getRepeatMode());
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
            // Only the OFF step brings back the tint the indicator had at the start.
            assertEquals(cycle[i] == Playlist.RepeatMode.OFF, off.equals(tint(R.id.indicator_repeat)));
        }
        // Back at OFF the plain repeat icon shows, and ONE_TRACK below switches to the repeat-one
        // icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        reopen();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        // Reopened in ONE_TRACK, the next click moves on to ALL_TRACKS.
        assertToast(R.string.repeating_all_songs);
    }

    @Test
    public void goToCurrentTrack() {
        tap(0);
        menu(R.id.goto_current_track);
        // This toast is expected even while row 0 is playing.
        assertToast(R.string.no_current_track);
    }

    @Test
    public void trackInfoDialogForAnAssetTrack() throws IOException {
        Playlist list = host.audio.getPlaylist();
        // The metadata is registered for the exact descriptor, offset and length of the first
        // row's asset, so the shadow hands it back when that source is read.
        AssetFileDescriptor afd = activity.getAssets().openFd(list.folder + "/" + list.getItem(0).uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");

        // rowMenu only selects the entry, so the progress dialog stays up until host.run finishes
        // the lookup.
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        host.run();
        assertFalse(progress.isShowing());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.track_info), shadowOf(info).getTitle());
        assertEquals(trackInfoTitle(trackTitles()[0], "Sine"), dialogText(info, R.id.title_text));
        // The artist line shows only on screens whose showsTags is true.
        assertEquals(showsTags() ? "Tester" : null, dialogText(info, R.id.artist_text));
        assertEquals(list.getItem(0).description, dialogText(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is refused first, so the screen must ask for it before anything else.
        allowWriteSettings(false);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        host.run();
        // OK on the question opens the system settings page for this package.
        answerOk(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // The setting is now allowed and the page returns RESULT_OK, after which the screen asks
        // for storage.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, trackTitles()[0]);
    }

    @Test
    public void setAsNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage was refused before: the reason is shown first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Notification sound on row 1, so the stored title is the second track's.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        host.run();
        answerOk(R.string.file_save_permission_request);
        grantStorage();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, trackTitles()[1]);

        // Storage is already granted, so the alarm sound is set without any question.
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertSoundSet(RingtoneManager.TYPE_ALARM, trackTitles()[0]);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        rowMenu(1, R.string.audio_context_menu_share);
        // Sharing a row that is not playing uses that row's title.
        assertEquals(listeningTo(trackTitles()[1]), shared());
        tap(0);
        menu(R.id.share);
        assertEquals(listeningTo(trackTitles()[0]), shared());
    }

    @Test
    public void shareTextFallsBackToTheSelectionThenTheAppName() {
        // With nothing playing and no row chosen, the app name is shared.
        menu(R.id.share);
        assertEquals(listeningTo(activity.getString(R.string.app_name)), shared());
        tap(0);
        // After stop the chosen row still gives the share text.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals(listeningTo(trackTitles()[0]), shared());
    }

    @Test
    public void rotationKeepsTheTitleAndTheTrackInfo() {
        tap(0);
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.run();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Rotates while the info dialog is open.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(trackTitles()[0], text(R.id.track_title));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The old dialog is closed and a different one is shown for the same track.
        assertFalse(before.isShowing());
        assertNotSame(before, info);
        assertTrue(info.isShowing());
        assertEquals(trackTitles()[1], dialogText(info, R.id.title_text));

        // Turned while an asset's info is still being fetched, before the list is back.
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Recreated before host.run, so the lookup finishes on the new activity, which must still
        // open the info.
        controller.recreate();
        activity = controller.get();
        host.run();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(trackTitles()[0], dialogText(info, R.id.title_text));
    }

    @Test
    public void aLiveStreamIsNoRingtoneAndIsSharedWithItsAddress() {
        int stream = handInStream();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is ready and granted, so only the stream check can refuse.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(stream, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertToast(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound));
        // The refusal leaves no alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        tap(stream);
        AudioItem playing = host.audio.getCurrentItem();
        assertTrue(playing.trackType.isLiveStream());
        menu(R.id.share);
        // A stream's share text adds its uri after the title.
        assertEquals(listeningTo(playing.title + " " + playing.uri), shared());
    }

    // --- Driving the screen as a person does.

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        // Fails if the view has no click listener (performClick returns false), then lets the host
        // finish the work.
        assertTrue(view(id).performClick());
        host.run();
    }

    protected void assertShowing(int button) {
        // Play and pause share one place: the button asked for is visible and the other is GONE.
        int other = button == R.id.play ? R.id.pause : R.id.play;
        assertEquals(View.VISIBLE, view(button).getVisibility());
        assertEquals(View.GONE, view(other).getVisibility());
    }

    protected int timeVisibilityAfter(long ms) {
        // Moves the main looper's clock forward, so delayed posts such as the blink run.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return view(R.id.time_current).getVisibility();
    }

    protected int icon(int id) {
        // The resource the drawable was created from, used to tell the repeat icons apart.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected ColorFilter tint(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    protected ListView list() {
        // The list view is the first child of the recycler group.
        return (ListView) ((ViewGroup) view(R.id.recycler)).getChildAt(0);
    }

    /** The row shown at that position, after the screen has been laid out as a phone shows it. */
    protected View row(int position) {
        // Runs pending work, then lays out the whole window at 480 by 800 px so the list has built
        // its row views; without layout getChildAt finds nothing.
        host.run();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = list();
        // Children are only the visible rows, so the position is shifted by the first visible one;
        // a row out of view fails the assert.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        return row;
    }

    protected List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each rowText call goes through row, which lays the screen out again.
        for (int i = 0; i < list().getCount(); i++)
            rows.add(rowText(i));
        return rows;
    }

    protected void assertRows(String... titles) {
        assertEquals(Arrays.asList(titles), rows());
    }

    protected String rowText(int position) {
        // The title of each row is in android.R.id.text1.
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    protected void tap(int position) {
        assertTrue(row(position).performClick());
        host.run();
    }

    /** The options menu as the screen builds and prepares it when opened. */
    protected Menu optionsMenu() {
        // A new MenuBuilder on every call, so checked states reflect what onPrepareOptionsMenu
        // sets now.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void menu(int id) {
        MenuItem item = optionsMenu().findItem(id);
        assertNotNull("menu item", item);
        // Calls the screen's handler directly, with no menu opened.
        activity.onOptionsItemSelected(item);
        host.run();
    }

    /** Long-presses a row and picks the entry with that title from its menu; runs nothing yet. */
    protected void rowMenu(int position, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu and matches entries by their shown title.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(entry).contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        throw new AssertionError("no row menu entry " + activity.getString(entry));
    }

    protected void assertToast(int text, Object... args) {
        // Formats the expected text with the same args, such as the sound name in the refusal
        // toast.
        assertEquals(activity.getString(text, args), ShadowToast.getTextOfLatestToast());
    }

    /** Checks the question the screen asks, and that it can be declined, and answers it with OK. */
    protected void answerOk(int question) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message and the Cancel button before pressing OK.
        assertEquals(activity.getString(question), shadowOf(ask).getMessage());
        assertEquals(activity.getString(android.R.string.cancel), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** A shown text of the dialog, null when hidden. */
    protected String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden lines give null, so tests can assert a line is left out; an id not in the dialog
        // throws NullPointerException.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected String listeningTo(String what) {
        return activity.getString(R.string.listening_to, what);
    }

    /** The text of the ACTION_SEND the screen started. */
    protected String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only a plain-text ACTION_SEND is accepted.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Lets the app write system settings, or not, as the system settings page does. */
    protected void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        // Sets the app op for this uid and package; with MODE_ERRORED the write-settings check
        // fails.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage permission request with a grant, as the system dialog does. */
    protected void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The last request must be for external storage write.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the shadow before the callback, so the screen's own permission check agrees
        // with the result it is given.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
    }

    /** SetRingtoneService has put the track into the media store and made it that default sound. */
    protected void assertSoundSet(int type, String title) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert is the one made by the latest set step.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(sound);
        // The default sound must point into the external audio media store.
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    protected SharedPreferences modes() {
        return activity.getSharedPreferences(modePreferences(), Activity.MODE_PRIVATE);
    }

    /** Leaves the screen and opens it anew, as after the app was closed. */
    protected void reopen() {
        // Fully destroyed, then host.run lets the work queued on teardown finish before the new
        // screen opens.
        controller.pause().stop().destroy();
        host.run();
        controller = open();
        activity = controller.get();
    }
}
