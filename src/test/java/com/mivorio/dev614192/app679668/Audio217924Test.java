package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio217924's list is expandable (two tones and the stand-in podcast feed): the base's jobs open
 * it with the feed host up and then run on the expanded list with the host down. Its own tests
 * cover the saved copy and the refresh spinner.
 */
public class Audio217924Test extends AudioScreenJobs<Audio217924> {

    private static final String[] WITH_EPISODES = {"Tone 1", "Tone 2", "Episode 1", "Episode 2"};

    @Override
    protected Class<Audio217924> screen() {
        return Audio217924.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217924_activity_title;
    }

    /** Opened with the stand-in host up, as its list needs the feed. */
    @Override
    protected ActivityController<Audio217924> open() {
        try (PodcastHost feed = PodcastHost.start()) {
            return super.open();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected String[] trackTitles() {
        return WITH_EPISODES;
    }

    /**
     * Audio217924 reloads its saved copy when it comes back to the front (onRestart) and hands
     * that to AudioService, replacing a copy the service holds: so the stream row comes in through
     * the saved copy, which the screen's own onStop writes first.
     */
    @Override
    protected int handInStream() {
        controller.pause().stop();
        host.run();
        Playlist own = host.audio.getPlaylist();
        Playlist withStream = new Playlist.PlaylistExpander(own.id, own.name).fromResources(activity, R.array.Audio217922_track_files,
                R.array.Audio217922_track_titles, R.array.Audio217922_track_descriptions, R.array.Audio217922_track_types).build();
        try {
            new Playlist.PlaylistLoader(withStream).save(activity, "Audio217924_playlist.json");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        controller.restart().start().resume();
        host.run();
        return withStream.size() - 1;
    }

    private void assertRows(String... titles) {
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowText(i));
    }

    /** The refresh item of the menu the action bar shows. */
    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Taps refresh: its spinner turns until the manager has expanded the list again. */
    private void refresh() {
        MenuItem refresh = refreshItem();
        assertFalse(refresh.isActionViewExpanded());
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void opensByExpandingTheFeedThenFromItsSavedCopy() throws Exception {
        tap(2);
        assertEquals("http://localhost:8089/episode1.wav", host.audio.getCurrentItem().uri);
        try (PodcastHost feed = PodcastHost.start()) {
            refresh();
            assertRows(WITH_EPISODES);
        }
        // Host down: the saved copy is loaded, the feed is not fetched.
        controller.pause().stop().destroy();
        host.run();
        controller = host.open(screen());
        activity = controller.get();
        assertRows(WITH_EPISODES);
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void refreshWithTheHostDownStopsItsSpinnerAndKeepsTheList() {
        refresh();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217924_PlaylistManager.getStatus(activity));
        assertRows(WITH_EPISODES);
    }

    @Test
    public void reopenedWhilePlayingTheSavedCopyTakesTheServicesTrackAndState() {
        tap(1);
        reopen();
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Tone 2", text(R.id.track_title));
        assertShowing(R.id.pause);
        click(R.id.prev);
        assertEquals("Tone 1", host.audio.getCurrentItem().title);
        assertTrue(row(0).isActivated());
    }
}
