package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.robolectric.android.controller.ActivityController;

import org.junit.Test;

import java.io.IOException;

/**
 * Audio217932's list is expandable: its manager expands the podcast feed row of the stand-in host
 * after the two tones and keeps the result as a saved copy. The shared jobs open it with the host
 * up, and then run on the expanded list with the host down.
 */
public class Audio217932Test extends AudioScreenJobs<Audio217932> {

    private static final String[] WITH_EPISODES = {"Tone 1", "Tone 2", "Episode 1", "Episode 2"};

    @Override
    protected Class<Audio217932> screen() {
        return Audio217932.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217932_activity_title;
    }

    /** Opened with the stand-in host up, as its list needs the feed. */
    @Override
    protected ActivityController<Audio217932> open() {
        try (PodcastHost podcasts = PodcastHost.start()) {
            return super.open();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected String[] trackTitles() {
        return WITH_EPISODES;
    }

    /** Its track info shows the file's tags (Audio217932:581-595). */
    @Override
    protected boolean showsTags() {
        return true;
    }

    /** The title tag in place of the row's title, with no song line (Audio217932:589). */
    @Override
    protected String trackInfoTitle(String title, String titleTag) {
        return titleTag;
    }

    /**
     * Back at the front an expandable list reloads its saved copy and hands it to the service
     * (Audio217932:751-765, 2141-2170), so the stream row reaches it through that copy.
     */
    @Override
    protected int handInStream() {
        controller.pause().stop();
        host.run();
        Playlist own = host.audio.getPlaylist();
        Playlist withStream = new Playlist.PlaylistExpander(own.id, own.name).fromResources(activity, R.array.Audio217922_track_files,
                R.array.Audio217922_track_titles, R.array.Audio217922_track_descriptions, R.array.Audio217922_track_types).build();
        try {
            new Playlist.PlaylistLoader(withStream).save(activity, "Audio217932_playlist.json");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        controller.restart().start().resume();
        host.run();
        return withStream.size() - 1;
    }

    @Test
    public void openingExpandsTheFeedAndSavesItThenLoadsTheSavedCopy() {
        assertEquals(PlaylistStatus.SAVED, Audio217932_PlaylistManager.getStatus(activity));
        // Reopened with the host down: the episodes come from the saved copy.
        controller.pause().stop().destroy();
        host.run();
        controller = host.open(screen());
        activity = controller.get();
        assertRows(WITH_EPISODES);
        tap(2);
        assertEquals("http://localhost:8089/episode1.wav", host.audio.getCurrentItem().uri);
    }

    @Test
    public void refreshReExpandsWithItsSpinnerWhichStopsWhenTheHostIsDown() throws Exception {
        tap(1);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        try (PodcastHost podcasts = PodcastHost.start()) {
            activity.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.run();
        }
        assertFalse(refresh.isActionViewExpanded());
        assertRows(WITH_EPISODES);

        // With the host down the expansion fails: the spinner stops and the list stays.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertRows(WITH_EPISODES);
        // The new list keeps the track that plays selected.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Tone 2", host.audio.getCurrentItem().title);
        assertTrue(row(1).isActivated());
    }

    private void assertRows(String... titles) {
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowText(i));
    }
}
