package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs every audio screen offers, used as a person would: through the shared layouts' views,
 * the options and row menus, dialogs and toasts, with the app's services run by AppHost. A screen's
 * test extends this with its class and title; the protected hooks cover what may differ between
 * screens. Nothing here reaches into a screen's own fields or methods.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<A extends Activity> {

    protected abstract Class<A> screen();

    /** The screen's title string. */
    protected abstract int title();

    /** The titles of the rows the screen lists once open. */
    protected String[] trackTitles() {
        return new String[] {"Tone 1", "Tone 2"};
    }

    /** The preferences file that keeps the shuffle and repeat modes. */
    protected String modePreferences() {
        return "com.mivorio.dev614192.app679668.AudioActivity";
    }

    /** Opens the screen; the jobs start from here. */
    protected ActivityController<A> open() {
        return host.open(screen());
    }

    protected AppHost host;
    protected ActivityController<A> controller;
    protected A activity;

    @Before
    public final void openScreen() {
        host = new AppHost();
        controller = open();
        activity = controller.get();
    }

    @Test
    public void listsItsTracksAndGoesUp() {
        assertEquals(activity.getString(title()), activity.getTitle());
        String[] titles = trackTitles();
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());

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
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertShowing(R.id.pause);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(AppHost.DURATION, bar.getMax());

        // The bar and the time follow the playback each second.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, bar.getProgress(), 50);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertShowing(R.id.play);

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertShowing(R.id.pause);

        click(R.id.next);
        assertEquals(trackTitles()[1], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[1], text(R.id.track_title));
        assertTrue(row(1).isActivated());

        click(R.id.prev);
        assertEquals(trackTitles()[0], host.audio.getCurrentItem().title);
        assertEquals(trackTitles()[0], text(R.id.track_title));
    }

    @Test
    public void seekingWithTheBar() {
        tap(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, host.audio.getCurrentPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopMenuItem() {
        tap(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertShowing(R.id.play);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuKeptInPreferences() {
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        menu(R.id.shuffle_mode_on);
        reopen();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndMenuKeptInPreferences() {
        ColorFilter off = tint(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(cycle[i], host.audio.getRepeatMode());
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
            assertEquals(cycle[i] == Playlist.RepeatMode.OFF, off.equals(tint(R.id.indicator_repeat)));
        }
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        reopen();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrack() {
        tap(0);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // --- Driving the screen as a person does.

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        host.run();
    }

    protected void assertShowing(int button) {
        int other = button == R.id.play ? R.id.pause : R.id.play;
        assertEquals(View.VISIBLE, view(button).getVisibility());
        assertEquals(View.GONE, view(other).getVisibility());
    }

    protected ColorFilter tint(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    protected ListView list() {
        return (ListView) ((ViewGroup) view(R.id.recycler)).getChildAt(0);
    }

    /** The row shown at that position, after the screen has been laid out as a phone shows it. */
    protected View row(int position) {
        host.run();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = list();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        return row;
    }

    protected void tap(int position) {
        assertTrue(row(position).performClick());
        host.run();
    }

    /** The options menu as the screen builds and prepares it when opened. */
    protected Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void menu(int id) {
        MenuItem item = optionsMenu().findItem(id);
        assertNotNull("menu item", item);
        activity.onOptionsItemSelected(item);
        host.run();
    }

    /** Long-presses a row and picks the entry with that title from its menu; runs nothing yet. */
    protected void rowMenu(int position, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(entry).contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        throw new AssertionError("no row menu entry " + activity.getString(entry));
    }

    protected SharedPreferences modes() {
        return activity.getSharedPreferences(modePreferences(), Activity.MODE_PRIVATE);
    }

    /** Leaves the screen and opens it anew, as after the app was closed. */
    protected void reopen() {
        controller.pause().stop().destroy();
        host.run();
        controller = open();
        activity = controller.get();
    }
}
