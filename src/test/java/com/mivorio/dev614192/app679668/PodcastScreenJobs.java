/*
 * Shared Robolectric tests for a screen whose list holds two tones and a feed served by
 * PodcastHost. open keeps the host up only while the screen opens, so every later step runs with
 * it down unless a test starts it again around a refresh. The tests check that the screen reopens
 * from its saved list, that refresh shows its spinner and stops it whether or not the host
 * answers, and that refreshing a shuffled list keeps the playing track current and Next in step.
 * trackTitles and handInStream adapt the base class's jobs to this four-row list.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;

/**
 * The jobs of a screen whose list is expandable (two tones and the stand-in podcast feed): it is
 * opened with the feed host up, its manager expands the feed and saves the list, and the jobs then
 * run on that list with the host down.
 */
public abstract class PodcastScreenJobs<A extends Activity> extends AudioScreenJobs<A> {

    /**
     * Row titles the tests expect: the two tones, then the feed's two episodes.
     */
    private static final String[] WITH_EPISODES = {"Tone 1", "Tone 2", "Episode 1", "Episode 2"};

    @Override
    protected ActivityController<A> open() {
        // try-with-resources stops the host as soon as the base open returns, before the
        // controller is used.
        try (PodcastHost feed = PodcastHost.start()) {
            return super.open();
        } catch (IOException e) {
            // A port that cannot be bound fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Override
    protected String[] trackTitles() {
        return WITH_EPISODES;
    }

    /**
     * Back at the front an expandable list reloads its saved copy and hands it to the service, so
     * the stream row reaches it through that copy, written after the screen's own onStop has saved.
     */
    @Override
    protected int handInStream() {
        // Stops the screen and runs host.run before the copy is written, then resumes and runs it
        // again, so the copy comes after the stop's work and is what the screen meets on return.
        controller.pause().stop();
        host.run();
        Playlist own = host.audio.getPlaylist();
        // Keeps own's id and name, so the copy names the same list; the returned index assumes the
        // stream is the last row of these arrays.
        Playlist withStream = new Playlist.PlaylistExpander(own.id, own.name).fromResources(activity, R.array.Audio217922_track_files,
                R.array.Audio217922_track_titles, R.array.Audio217922_track_descriptions, R.array.Audio217922_track_types).build();
        try {
            // The file name is the screen's simple class name plus _playlist.json, so a screen
            // class Audio204261 saves to Audio204261_playlist.json.
            new Playlist.PlaylistLoader(withStream).save(activity, screen().getSimpleName() + "_playlist.json");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        controller.restart().start().resume();
        host.run();
        // Index of the last row: with five rows this is 4.
        return withStream.size() - 1;
    }

    @Test
    public void opensFromItsSavedCopyWithTheHostDown() {
        // Destroys the screen and opens a new one with no host running, so its rows can come only
        // from what was saved.
        controller.pause().stop().destroy();
        host.run();
        controller = host.open(screen());
        activity = controller.get();
        assertRows(WITH_EPISODES);
        // No spinner is turning right after opening.
        assertFalse(refreshItem().isActionViewExpanded());
        tap(2);
        // Row 2 is Episode 1, whose uri still points at the local host although it is down.
        assertEquals("http://localhost:8089/episode1.wav", host.audio.getCurrentItem().uri);
    }

    @Test
    public void refreshReExpandsWithItsSpinnerWhichStopsWhenTheHostIsDown() throws IOException {
        // Starts Tone 2 (row 1) so the end of the test can check that refreshing left it playing
        // and selected.
        tap(1);
        try (PodcastHost feed = PodcastHost.start()) {
            refresh();
        }
        assertRows(WITH_EPISODES);
        // With the host down the expansion fails: the spinner stops and the list stays.
        refresh();
        assertRows(WITH_EPISODES);
        // The track that plays stays selected.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Tone 2", host.audio.getCurrentItem().title);
        assertTrue(row(1).isActivated());
    }

    /** Audio217924's list comes back in the feed's order, Audio217932's reshuffled. */
    @Test
    public void refreshOfAShuffledListKeepsThePlayingTrackCurrent() throws IOException {
        // Two taps on repeat set the mode the Next check at the end relies on, then one tap turns
        // shuffle on.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // A shuffle can leave the feed order as it was, so shuffle is toggled off and on up to ten
        // more times until the rows differ from WITH_EPISODES.
        for (int i = 0; i < 10 && rows().equals(Arrays.asList(WITH_EPISODES)); i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // The first feed track whose row moved; it is not the feed's last.
        int feedIndex = 0;
        // For rows Tone 1, Episode 2, Tone 2, Episode 1 this gives feedIndex 1, and Tone 2 is then
        // tapped at its new row 2.
        while (WITH_EPISODES[feedIndex].equals(rowText(feedIndex)))
            feedIndex++;
        tap(rows().indexOf(WITH_EPISODES[feedIndex]));
        try (PodcastHost feed = PodcastHost.start()) {
            refresh();
        }
        // The current index is read from the service's list after the refresh; it must name the
        // tapped track, and that row must show its title and be the activated one.
        Playlist list = host.audio.getPlaylist();
        int current = list.getCurrentIndex();
        assertEquals(WITH_EPISODES[feedIndex], list.getItem(current).title);
        assertEquals(list.getItem(current).title, rowText(current));
        assertTrue(row(current).isActivated());
        // Repeat is on all tracks, so Next goes on after the last row too.
        click(R.id.next);
        // Next must give the item after current, wrapping: with 4 rows and current 3, (3 + 1) % 4
        // = 0.
        assertEquals(list.getItem((current + 1) % list.size()).title, host.audio.getCurrentItem().title);
    }

    private MenuItem refreshItem() {
        // Finds refresh in the options menu that Robolectric's shadow recorded for the activity.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Taps refresh: its spinner turns until the manager has answered. */
    private void refresh() {
        MenuItem refresh = refreshItem();
        // Selecting must expand the action view, the spinner, at once; it must be collapsed again
        // after host.run, whether the expansion succeeded or failed.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
    }
}
