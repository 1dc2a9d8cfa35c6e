package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio217932's list is expandable: its manager expands the podcast feed row of the stand-in host
 * after the two tones and keeps the result as a saved copy. The shared jobs run with the host down,
 * where the feed adds nothing and the list is the two tones.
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

    @Test
    public void openingExpandsTheFeedAfterTheAssetsAndSavesItThenLoadsTheSavedCopy() throws Exception {
        controller.pause().stop().destroy();
        host.run();
        assertTrue(activity.deleteFile("Audio217932_playlist.json"));
        try (PodcastHost podcasts = PodcastHost.start()) {
            controller = open();
            activity = controller.get();
            assertRows(WITH_EPISODES);
            assertEquals(PlaylistStatus.SAVED, Audio217932_PlaylistManager.getStatus(activity));
        }
        // The host is down now: only the saved copy has the episodes.
        reopen();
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

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertRows(trackTitles());
        // The new list keeps the track that plays selected.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Tone 2", host.audio.getCurrentItem().title);
        assertTrue(row(1).isActivated());
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio217932/tone1.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        rowMenu(0, R.string.audio_context_menu_track_info);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged tone", dialogText(dialog, R.id.title_text));
        assertEquals("The Artist", dialogText(dialog, R.id.artist_text));
        assertEquals("The Album", dialogText(dialog, R.id.album_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        assertEquals("Placeholder tone", dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private void assertRows(String... titles) {
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
    }
}
