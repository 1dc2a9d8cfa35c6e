/*
 * Drives the audio services with start-command intents and checks the broadcasts they send, the
 * track and position they report, and their foreground notification. setUp registers both tone
 * assets with the media-player shadow as 1000 ms media and registers a receiver that collects
 * every service broadcast. bind creates a service and hands it a playlist through its binder.
 * command delivers an intent and drains the main looper, and advance moves the simulated clock so
 * tracks end. broadcasts formats and clears what was collected, so each assertion sees only what
 * the last steps sent.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * received is filled by the receiver as the main looper delivers broadcasts, and emptied by
     * broadcasts().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // Robolectric keys an (fd, offset, length) source by the FileDescriptor object and the
        // offset; each openFd makes a new descriptor, so key the tones by their offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone1.wav", "tone2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio204261/" + tone);
            // MediaInfo(1000, 0) gives each tone a 1000 ms duration and no preparation delay, so a
            // track ends after exactly 1000 ms of advance.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            afd.close();
        }
        IntentFilter filter = new IntentFilter();
        // The five action suffixes are each added under the broadcast prefix.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction("com.mivorio.dev614192.app679668.broadcast." + action);
        // An intent filter matches only when every category on the intent is listed, so broadcasts
        // that carry the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The two tones of Audio204261, built as the screen builds its list. */
    private Playlist tones(Playlist.RepeatMode repeat) {
        // The four parallel arrays of Audio204261 give each track its file, title, description and
        // type, in the same order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio204261/tones", null).fromResources(app,
                R.array.Audio204261_track_files, R.array.Audio204261_track_titles, R.array.Audio204261_track_descriptions, R.array.Audio204261_track_types);
        expander.repeatMode = repeat;
        return expander.build();
    }

    /** Binds the service as the screens do and hands it the playlist; nothing is started yet. */
    private <T extends AudioService> ServiceController<T> bind(Class<T> cls, Playlist playlist) {
        // The service is created with no intent and is not started; the playlist goes in through
        // the binder's service reference before any command arrives.
        ServiceController<T> controller = Robolectric.buildService(cls, null).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, cls));
        ((AudioService) binder.serviceRef.get()).setPlaylist(playlist);
        return controller;
    }

    private static void command(ServiceController<?> controller, Intent intent) {
        // Every command reuses start id 1. Idling afterwards lets the service's broadcasts reach
        // the receiver before the test looks at them.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent play(AudioService s, int index) {
        // Player type 0 is passed on every play.
        return new Intent(s.getActionPlay()).putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
    }

    private static void advance(int ms) {
        // idleFor moves the looper clock forward and runs everything scheduled up to then,
        // including a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts since the last call, as "STATE_CHANGED:Playing", "NOW_PLAYING_TEXT_CHANGED:Tone 1", ... */
    private List<String> broadcasts() {
        List<String> list = new ArrayList<String>();
        for (Intent i : received) {
            // Only the text after the last dot is kept; for example, a full STATE_CHANGED action
            // becomes "STATE_CHANGED".
            String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            // Extras are tried in order: state, now-playing text, seek position, then error
            // message. An intent with none of them, such as TRACK_CHANGED, shows as the action
            // alone.
            String value = i.hasExtra(AudioService.EXTRA_STATE) ? i.getStringExtra(AudioService.EXTRA_STATE)
                    : i.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT) ? i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                    : i.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? String.valueOf(i.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1))
                    : i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            list.add(value == null ? action : action + ":" + value);
        }
        // Clearing the list means the next call reports only later broadcasts.
        received.clear();
        return list;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }

    @Test
    public void playlistPlaysThroughTheActionsAndBroadcastsEachState() {
        ServiceController<AudioService> controller = bind(AudioService.class, tones(Playlist.RepeatMode.OFF));
        AudioService s = controller.get();
        // Starting index 0 prepares the track, announces its title and the track change, then
        // plays; the notification shows the same title.
        command(controller, play(s, 0));
        assertEquals(list("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone 1", "TRACK_CHANGED", "STATE_CHANGED:Playing"), broadcasts());
        assertEquals("Tone 1", s.getCurrentItem().title);
        assertEquals(1000, s.getDuration());
        assertEquals("Tone 1", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());

        command(controller, new Intent(s.getActionSkip()));
        assertEquals(list("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone 2", "TRACK_CHANGED", "STATE_CHANGED:Playing"), broadcasts());
        // After the skip, Tone 2 is the last track of an OFF list, so another skip sends nothing.
        command(controller, new Intent(s.getActionSkip()));
        assertEquals("at the end of an OFF list skip does nothing", list(), broadcasts());

        // The ad base asks for the item of the next pause only.
        InterstitialHelperBase.registerReceiver(app);
        // With awaitingItem set, the pause hands Tone 2 to the helper base and resets the flag, so
        // later pauses are not reported.
        InterstitialHelperBase.awaitingItem = true;
        command(controller, new Intent(s.getActionPause()));
        assertEquals(list("STATE_CHANGED:Paused"), broadcasts());
        assertEquals("Tone 2", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregisterReceiver(app);

        command(controller, new Intent("com.mivorio.dev614192.app679668.audio.action.PLAY_IF_PAUSED"));
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The focus listener from the last request is called directly with a transient loss, which
        // pauses playback; idling delivers that broadcast.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the paused current track, so playing it resumes without a Preparing state, as
        // the four asserted states show.
        command(controller, play(s, 1));
        command(controller, new Intent("com.mivorio.dev614192.app679668.audio.action.PAUSE_IF_PLAYING"));
        assertEquals(list("STATE_CHANGED:Playing", "STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Paused"), broadcasts());

        command(controller, new Intent(s.getActionRewind()));
        assertEquals("Tone 1", s.getNowPlayingText());
        command(controller, new Intent(s.getActionStop()));
        // Rewinding first sends its own broadcasts, so only the fifth one, index 4, is checked.
        // Stopping leaves the foreground but keeps Tone 1 as the current item.
        assertEquals("STATE_CHANGED:Stopped", broadcasts().get(4));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals("Tone 1", s.getCurrentItem().title);

        // A source the player cannot open stops with an error.
        command(controller, new Intent("com.mivorio.dev614192.app679668.audio.action.URL", Uri.parse("http://localhost:8089/none.mp3")));
        List<String> error = broadcasts();
        assertEquals(list("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:none.mp3", "TRACK_CHANGED", "STATE_CHANGED:Stopped"), error.subList(0, 4));
        assertTrue(error.get(4).startsWith("ERROR:java.lang.IllegalArgumentException"));
        assertNull(s.getCurrentItem());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        ServiceController<AudioService> controller = bind(AudioService.class, tones(Playlist.RepeatMode.OFF));
        AudioService s = controller.get();
        command(controller, play(s, 0));
        broadcasts();
        // One 1000 ms advance ends Tone 1. Entry 1 is the new title because Preparing is always
        // broadcast first.
        advance(1000);
        assertEquals("OFF goes on to the next track", "NOW_PLAYING_TEXT_CHANGED:Tone 2", broadcasts().get(1));
        advance(1000);
        assertEquals("OFF stops after the last track", list("STATE_CHANGED:Stopped"), broadcasts());
        // A second 1000 ms advance ends the last track, and the service stops itself.
        assertTrue(shadowOf(s).isStoppedBySelf());

        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(controller, play(s, 0));
        broadcasts();
        // Under ONE_TRACK the track ends at 1000 ms and restarts at 0, so after 1500 ms it plays
        // at 500 with the same title, and the only broadcast is the position reset.
        advance(1500);
        assertEquals("ONE_TRACK replays the track", list("POSITION_CHANGED:0"), broadcasts());
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        assertEquals(500, s.getCurrentPosition());
        assertEquals("Tone 1", s.getNowPlayingText());
    }

    @Test
    public void soundboardPlayOfThePlayingSoundRestartsIt() {
        ServiceController<SoundboardService> controller = bind(SoundboardService.class, tones(Playlist.RepeatMode.OFF));
        SoundboardService s = controller.get();
        // The soundboard's notification adds "(playing)" to the title, and its position follows
        // the clock: 400 ms advanced gives 400.
        command(controller, play(s, 0));
        advance(400);
        assertEquals(400, s.getCurrentPosition());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Tone 1 (playing)", shadowOf(n).getContentText());
        broadcasts();
        // Playing the sound that is already playing only resets it to 0, with a single position
        // broadcast and no state change.
        command(controller, play(s, 0));
        assertEquals(list("POSITION_CHANGED:0"), broadcasts());
        assertEquals(0, s.getCurrentPosition());
        command(controller, new Intent(s.getActionPause()));
        assertEquals(list("STATE_CHANGED:Paused"), broadcasts());
    }

    /** A helper as an ad network would subclass it; the stand-in network never has an ad. */
    private static class Helper extends InterstitialHelperBase {
        int state = InterstitialState.INVALID;
        boolean shows;

        @Override protected int getState() { return state; }
        @Override protected boolean canShow(Activity a) { return shows; }
        @Override protected boolean isAdLoaded() { return shows; }
        @Override protected boolean showAd(Activity a) { return shows; }
    }

    @Test
    public void requestShowRunsTheActionOnceWhenTheAdIsDone() {
        // A one-element array lets the anonymous Runnable count its runs.
        final int[] runs = {0};
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        Helper noAd = new Helper();
        // With no ad, requestShow returns false and runs the action at once; the activity argument
        // is null throughout.
        assertFalse(noAd.requestShow(null, action));
        assertEquals("no ad: the action runs at once, once", 1, runs[0]);
        noAd.shows = true;
        // An INVALID state keeps the ad hidden even when every check says it could show; the null
        // action is never run.
        assertFalse("an invalid ad is not shown", noAd.requestShow(null, null));

        Helper shown = new Helper();
        shown.shows = true;
        shown.state = InterstitialState.DISMISSED;
        // In DISMISSED state with an ad ready, requestShow returns true and holds the action.
        assertTrue(shown.requestShow(null, action));
        shown.onAdCompleted();
        assertEquals("the action waits for the ad to be dismissed", 1, runs[0]);
        // The first dismissal runs the held action, and the second finds nothing left, so the
        // count stops at 2.
        shown.onAdDismissed();
        shown.onAdDismissed();
        assertEquals(2, runs[0]);
    }
}
