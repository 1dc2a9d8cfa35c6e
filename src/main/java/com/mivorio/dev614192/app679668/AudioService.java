/*
 * Plays tracks on one MediaPlayer, wrapped in a Player that is rebuilt for every load. Start
 * intents are dispatched in onStartCommand to play, pause, stop, skip, rewind or a URL. Bound
 * clients set the playlist, repeat mode, auto-play and seek position. load moves the state to
 * Preparing; the Player's prepared listener starts audio and calls onPrepared, which moves it to
 * Playing. Completion, errors and focus loss feed back into the same state, and every change goes
 * out as a package-local broadcast.
 */
package com.mivorio.dev614192.app679668;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or one URL, on a MediaPlayer. Started with the action intents of
 * onStartCommand, bound for the playlist and the queries; reports every change in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing is set only by load, Playing by onPrepared and resume, Paused by pause, and
     * Stopped by stop and fail.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NO_FOCUS, FOCUSED }

    interface PlayerCommands {
        enum Command { SEEK_TO }

        boolean supports(Command command);
    }

    /**
     * The play, pause, stop, skip and rewind actions come from overridable getters instead, so
     * only these four are fixed strings.
     */
    private static final String PREFIX = "com.mivorio.dev614192.app679668.";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    /**
     * All of these are sent through broadcast(), which restricts them to this package and adds
     * CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";

    /** One MediaPlayer with the service's listeners; it starts itself when prepared. */
    static final class Player implements PlayerCommands {
        /**
         * A new Player is created for each load, so prepared is true only once this MediaPlayer
         * has finished preparing.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        boolean prepared;

        Player(final AudioService service) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepared must be set first, because supports() checks it before the seek
                    // below.
                    prepared = true;
                    // The pending offset is cleared before use, so it applies to one track only.
                    // For example, 30000 seeks to 30 s before starting; on a live stream with no
                    // duration the offset is dropped.
                    int position = service.pendingSeekPosition;
                    service.pendingSeekPosition = 0;
                    if (position > 0 && supports(Command.SEEK_TO))
                        seekTo(position);
                    // Started here: subclasses override onPrepared without calling super.
                    mediaPlayer.start();
                    service.onPrepared(mp);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    service.onTrackCompleted();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, and fail() stops playback instead of advancing.
                    service.fail("Playback error (" + what + ", " + extra + ")");
                    return true;
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Reports the position the player actually reached after each seek, in
                    // milliseconds.
                    service.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                        service.onStall();
                    // Returning false leaves other info codes unhandled; only the start of
                    // buffering is passed on.
                    return false;
                }
            });
        }

        /** Live streams report no duration and cannot seek. */
        @Override
        public boolean supports(Command command) {
            return command == Command.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int ms) {
            // Seeks before preparation are ignored here; callers wanting a later start offset use
            // pendingSeekPosition instead.
            if (prepared)
                mediaPlayer.seekTo(ms);
        }

        void release() {
            // Cleared before release, so isTrackLoaded and supports report false from here on.
            prepared = false;
            mediaPlayer.release();
        }
    }

    /** Holds audio focus for the service; a loss pauses playback, a regain does not resume it. */
    static final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        FocusRequester(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        boolean request(int streamType) {
            // True only if the system grants full gain on the given stream.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Other changes, such as a duckable loss, leave the focus field and playback as they
            // are.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                service.audioFocus = AudioFocus.FOCUSED;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                service.audioFocus = AudioFocus.NO_FOCUS;
                // pauseIfPlaying passes false, so focus is not abandoned and this listener still
                // receives a later gain.
                service.pauseIfPlaying();
            }
        }
    }

    /**
     * Volatile because bound clients read the state from other threads through the query methods.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    Player player;
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    FocusRequester focusRequester;
    /** Start offset (ms) of the next prepared track. */
    public int pendingSeekPosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    /**
     * Sent with every state broadcast; readPlayerType keeps it equal to the primary or the
     * secondary type.
     */
    private int playerType;
    /**
     * True for URL loads and http(s) items, false for assets and local files.
     */
    private volatile boolean streaming;
    /**
     * Title of a URL load, which has no current item; load sets it to null for playlist items.
     */
    private String urlTitle;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusRequester = new FocusRequester(this);
        playerType = getPrimaryType();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY below means the system does not restart the
        // service after a kill.
        if (intent != null) {
            String action = intent.getAction();
            if (getActionPlay().equals(action))
                play(intent);
            else if (getActionPause().equals(action))
                pause(true);
            else if (getActionStop().equals(action))
                stop();
            else if (getActionSkip().equals(action))
                skip();
            else if (getActionRewind().equals(action))
                rewind();
            else if (ACTION_URL.equals(action))
                loadUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                resume(intent);
            else if (ACTION_START.equals(action))
                readPlayerType(intent, getPrimaryType());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and focus abandoned before the notification is removed, so
        // nothing still plays after teardown.
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        focusRequester = null;
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the hooks and the broadcast, so receivers already see Playing.
        // The duration is -1 for streams.
        setState(PlaybackState.Playing);
        onTrackLoaded(getTitle(), getDuration());
        showNotification(getTitle());
        notifyStateChanged();
    }

    /** Before a new data source. */
    protected void onReset() {
    }

    /** At the end of stop(). */
    protected void onIdle() {
    }

    /** When the player starts buffering. */
    protected void onStall() {
    }

    /** Before the player is released. */
    protected void onRelease() {
    }

    protected void onTrackLoaded(String title, long duration) {
    }

    /** After the data source (asset path, file path or URL) is set. */
    protected void onDataSource(String identifier) {
    }

    void setState(PlaybackState state) {
        this.state = state;
    }

    public PlaybackState getState() {
        return state;
    }

    void notifyStateChanged() {
        // The current item rides along as a Parcelable, so receivers can tell which track the
        // state belongs to; URL loads send none.
        Intent intent = new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = currentItem;
        if (item != null)
            intent.putExtra(EXTRA_CURRENT_ITEM, item);
        broadcast(intent);
    }

    @SuppressWarnings("deprecation")
    void showNotification(String text) {
        // On Android O and later the channel is created once with low importance. Reusing id 1 in
        // startForeground replaces the previous notification instead of adding another.
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(label).setContentText(text).setOngoing(true);
        startForeground(1, builder.build());
    }

    /**
     * Falls back from the title to the uri's last segment. For example, an item with an empty
     * title and uri "music/song.mp3" gives "song.mp3"; a URL load gives urlTitle or "".
     */
    String getTitle() {
        AudioItem item = currentItem;
        if (item == null)
            return urlTitle != null ? urlTitle : "";
        if (!TextUtils.isEmpty(item.title))
            return item.title;
        return item.uri != null ? lastSegment(item.uri) : "";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Player type of playlist playback. */
    int getPrimaryType() {
        // Both types are 0 here, so readPlayerType always yields 0 unless a subclass overrides
        // these.
        return 0;
    }

    /** Player type of loadUrl by default. */
    int getSecondaryType() {
        return 0;
    }

    public String getActionPlay() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getActionPause() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getActionStop() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getActionSkip() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getActionRewind() {
        return PREFIX + "audio.action.REWIND";
    }

    void play(Intent intent) {
        readPlayerType(intent, getPrimaryType());
        // A track index of -1 (no extra) is not valid, so play falls through to the resume or
        // stopped cases below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        Playlist list = playlist;
        if (list != null && list.isValidIndex(index)) {
            list.setCurrentIndex(index);
            AudioItem item = list.getItem(index);
            // Choosing the track already loaded does not restart it: if it is playing nothing
            // happens, and if it is paused it resumes.
            if (item.isSameTrack(currentItem) && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
                if (state == PlaybackState.Paused)
                    resume(intent);
            } else {
                load(item, null);
            }
        } else if (state == PlaybackState.Paused) {
            resume(intent);
        } else if (state == PlaybackState.Stopped && list != null
                && (list.getCurrentItem() != null || list.next(Playlist.AdvanceReason.MANUAL))) {
            load(list.getCurrentItem(), null);
        }
    }

    void pause(boolean abandonFocus) {
        // Only a playing track can pause; in Preparing or Stopped this does nothing.
        if (state != PlaybackState.Playing)
            return;
        player.mediaPlayer.pause();
        setState(PlaybackState.Paused);
        notifyStateChanged();
        // The pause action passes true and gives focus up; a focus loss passes false.
        if (abandonFocus)
            abandonAudioFocus();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing)
            pause(false);
    }

    void resume(Intent intent) {
        // A paused state whose player has since been released is ignored.
        if (state != PlaybackState.Paused || !isTrackLoaded())
            return;
        readPlayerType(intent, getPrimaryType());
        requestAudioFocus();
        player.mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification(getTitle());
        notifyStateChanged();
    }

    /** Keeps the current item and the now-playing text. */
    void stop() {
        // Release, focus, notification and broadcast come before stopSelf. stopSelf ends only the
        // started state, so bound clients keep the service alive.
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        notifyStateChanged();
        onIdle();
        stopSelf();
    }

    void skip() {
        Playlist list = playlist;
        // The list decides whether there is a next track and moves its own index; only then is the
        // new current item loaded.
        if (list != null && list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentItem() != null)
            load(list.getCurrentItem(), null);
    }

    void rewind() {
        Playlist list = playlist;
        if (list != null && list.previous() && list.getCurrentItem() != null)
            load(list.getCurrentItem(), null);
    }

    void loadUrl(Intent intent) {
        // The URL is the intent's data; an empty or missing one is ignored.
        String url = intent.getDataString();
        if (TextUtils.isEmpty(url))
            return;
        // URL loads default to the secondary player type, while playlist actions default to the
        // primary.
        readPlayerType(intent, getSecondaryType());
        load(null, url);
    }

    /** Plays whether or not focus is granted. */
    void requestAudioFocus() {
        if (focusRequester != null)
            audioFocus = focusRequester.request(AudioManager.STREAM_MUSIC) ? AudioFocus.FOCUSED : AudioFocus.NO_FOCUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list (often a reloaded copy) without touching playback, unless auto-play is on. */
    public void setPlaylist(Playlist p) {
        // The service's repeat mode is taken from the new list, so a reloaded list overrides a
        // mode set earlier.
        playlist = p;
        if (p != null)
            repeatMode = p.repeatMode;
        autoPlayIfStopped();
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
        autoPlayIfStopped();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        Player p = player;
        return p != null && p.prepared;
    }

    public int getDuration() {
        int duration = isTrackLoaded() ? player.mediaPlayer.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Seeks now, or starts the next prepared track there. */
    public void seekTo(int ms) {
        // Seeks now only on a prepared player with a duration. Otherwise the offset waits for the
        // next prepared track, so a seek before loading sets the start point.
        if (player != null && player.supports(PlayerCommands.Command.SEEK_TO))
            player.seekTo(ms);
        else
            pendingSeekPosition = ms;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places: onTrackCompleted reads the service field, while the list uses its
        // own copy when advancing.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // With no playlist the mode is reported as SEQUENTIAL.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void autoPlayIfStopped() {
        Playlist list = playlist;
        // Starts only from Stopped, so a new list or turning auto-play on never interrupts a track
        // that is playing or paused.
        if (autoPlay && state == PlaybackState.Stopped && list != null && list.getCurrentItem() != null)
            load(list.getCurrentItem(), null);
    }

    private void readPlayerType(Intent intent, int dflt) {
        int type = intent == null ? dflt : intent.getIntExtra(EXTRA_PLAYER_TYPE, dflt);
        // Unknown types fall back to the primary; for example, 7 gives getPrimaryType() while both
        // types are 0.
        playerType = type == getPrimaryType() || type == getSecondaryType() ? type : getPrimaryType();
    }

    /** Loads a playlist item, or with a null item the URL as a stream; prepared players start themselves. */
    private void load(AudioItem item, String url) {
        // onReset runs while the old player still exists, and onRelease runs inside releasePlayer
        // before it is freed.
        onReset();
        releasePlayer();
        player = new Player(this);
        currentItem = item;
        urlTitle = item == null ? lastSegment(url) : null;
        nowPlayingText = getTitle();
        setState(PlaybackState.Preparing);
        notifyStateChanged();
        // Clients hear Preparing, the new text and the track change before the data source is set,
        // so they update even if the load then fails.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Focus is requested on every load, and playback goes ahead whether or not it is granted.
        requestAudioFocus();
        String source = item != null ? item.uri : url;
        try {
            MediaPlayer mp = player.mediaPlayer;
            boolean asset = item != null && item.isAsset();
            streaming = !asset && (item == null || AudioItem.isHttp(source));
            if (asset) {
                Playlist list = playlist;
                // Asset paths are relative to the playlist folder; for example, folder "tracks"
                // and uri "a.mp3" open "tracks/a.mp3".
                source = (list != null && !TextUtils.isEmpty(list.folder) ? list.folder + "/" : "") + source;
                AssetFileDescriptor afd = getAssets().openFd(source);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns, so it is closed here even if that call throws.
                    afd.close();
                }
            } else if (streaming || source.startsWith("/")) {
                mp.setDataSource(source);
            } else {
                mp.setDataSource(this, Uri.parse(source));
            }
            onDataSource(source);
            // Preparation is asynchronous; the Player's prepared listener starts playback and
            // calls onPrepared.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            // Any setup failure releases the new player and reports Stopped with the exception
            // text.
            fail(e.toString());
        }
    }

    /** Repeat one track, else the playlist's next track (the list holds the wrap rule), else stop. */
    private void onTrackCompleted() {
        Playlist list = playlist;
        // Repeating one track restarts the prepared player in place, without reloading or
        // broadcasting a track change.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.mediaPlayer.start();
        } else if (currentItem != null && list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
            load(list.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    private void fail(String message) {
        // Leaves the current item and audio focus as they are and does not call stopSelf. Only the
        // state and the player are reset before the error broadcast.
        releasePlayer();
        setState(PlaybackState.Stopped);
        notifyStateChanged();
        stopForeground(true);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            // The hook runs while player is still set, so a subclass can still read it there.
            onRelease();
            player.release();
            player = null;
        }
    }

    private void abandonAudioFocus() {
        if (focusRequester != null)
            focusRequester.abandon();
        // Focus is marked lost even when there is no requester.
        audioFocus = AudioFocus.NO_FOCUS;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static String lastSegment(String uri) {
        // For example, "a/b/c.mp3" gives "c.mp3"; a string with no slash is returned whole, since
        // lastIndexOf gives -1.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}
