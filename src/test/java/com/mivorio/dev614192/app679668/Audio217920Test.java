/*
 * Runs the shared AudioScreenJobs tests on Audio217920, plus two tests of its own: the share text
 * for rows with extra tags, and track info for an asset that cannot be opened.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio217920Test extends AudioScreenJobs<Audio217920> {

    @Override
    protected Class<Audio217920> screen() {
        return Audio217920.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217920_activity_title;
    }

    /** Hands the open screen a newer copy of its list with these asset rows, as handInStream does. */
    private Playlist handIn(String... files) {
        Playlist own = host.audio.getPlaylist();
        // One type per file, so callers pass exactly two files.
        String[] types = {"asset", "asset"};
        Playlist list = new Playlist.PlaylistExpander(own.id, own.name).expand(files, trackTitles(), null, types).build();
        host.audio.setPlaylist(list);
        // Takes the screen through stop and restart so that it runs its start-up path again while
        // the service holds the new list.
        controller.pause().stop().restart().start().resume();
        host.run();
        return list;
    }

    @Test
    public void shareTextNamesAlbumAlbumArtistAndComposer() {
        Playlist list = handIn("tone1.wav", "tone2.wav");
        AudioItem first = list.getItem(0);
        // Artist and year are set but are absent from the expected text. Album, album artist and
        // composer appear in parentheses, in that order.
        first.artist = "Singer";
        first.year = "1999";
        first.album = "Album";
        first.albumArtist = "Band";
        first.composer = "Writer";
        list.getItem(1).composer = "Writer";

        rowMenu(0, R.string.audio_context_menu_share);
        assertEquals(listeningTo(trackTitles()[0] + " (Album, Band, Writer)"), shared());
        rowMenu(1, R.string.audio_context_menu_share);
        // With only a composer set, the parentheses hold just that name.
        assertEquals(listeningTo(trackTitles()[1] + " (Writer)"), shared());
    }

    @Test
    public void trackInfoOfAnAssetThatWillNotOpenIsAnError() {
        handIn("missing.wav", "tone2.wav");
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Lets the failed lookup finish. The progress dialog must then close, an error toast must
        // show, and no later dialog may appear.
        host.run();
        assertFalse(progress.isShowing());
        assertToast(R.string.error_could_not_get_selected_item);
        assertSame(progress, ShadowDialog.getLatestDialog()); // no track info dialog follows
    }
}
