/*
 * Robolectric tests of the playlist model: stepping with next and previous under each repeat mode,
 * shuffling that must keep the current item and the same tracks, matching by list id versus by
 * instance, and an audio item's round trip through a Parcel. Each test builds fresh lists through
 * the playlist helper, so tests share no state.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size tracks named tone0.wav, tone1.wav and so on, under the given id with a
     * null name and the other expand arguments null.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "tone" + i + ".wav";
        return new Playlist.PlaylistExpander(id, null).expand(files, null, null, null).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        assertFalse(playlist("a", 0).next(manual));
        Playlist p = playlist("a", 3);
        // A new list has no current item, so the first manual next lands on 0, and previous from
        // the first track fails under the default repeat mode.
        assertTrue(p.next(manual));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        // ONE_TRACK still lets a manual next move 0 to 1 to 2, but stops at the last track and
        // keeps index 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(manual) && p.next(manual));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(manual));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: next from 2 gives 0, previous from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(manual));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // An index past the end, 7 in a list of 3, is accepted, and previous from it lands on 0.
        p.setCurrentIndex(7);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndTheTracks() {
        Playlist p = playlist("a", 8);
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        HashSet<AudioItem> before = new HashSet<AudioItem>();
        for (int i = 0; i < p.size(); i++)
            before.add(p.getItem(i));
        for (int n = 0; n < 10; n++) {
            p.shuffle();
            // The same instance must stay current after every shuffle, wherever it moves.
            assertSame(current, p.getCurrentItem());
        }
        HashSet<AudioItem> after = new HashSet<AudioItem>();
        for (int i = 0; i < p.size(); i++)
            after.add(p.getItem(i));
        // Shuffling only reorders: the set of items is unchanged.
        assertEquals(before, after);
        Playlist none = playlist("b", 4);
        none.shuffle();
        // A list with no current item keeps -1 after shuffling.
        assertEquals(-1, none.getCurrentIndex());
    }

    @Test
    public void sameListAndSameInstance() {
        Playlist p = playlist("Audio204261/list", 2), copy = playlist("Audio204261/list", 2);
        assertTrue(p.isSameAs(copy) && !p.isIdenticalTo(copy));
        assertTrue(p.isSameAs(p) && p.isIdenticalTo(p));
        assertFalse(p.isSameAs(playlist("Audio217920/list", 2)) || p.isSameAs(null));
        // A null id never matches, not even another null id.
        assertFalse(playlist(null, 2).isSameAs(playlist(null, 2)));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8089/episode1.wav", "Episode 1", "First", AudioItem.TrackType.URL);
        item.artist = "Artist";
        item.composer = "Composer";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Episode 1", copy.title);
        assertEquals("First", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Composer", copy.composer);
        assertEquals(null, copy.album);
        assertEquals(AudioItem.TrackType.URL, copy.trackType);
    }
}
