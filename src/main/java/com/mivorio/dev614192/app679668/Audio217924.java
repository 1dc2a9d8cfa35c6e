package com.mivorio.dev614192.app679668;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and indicator buttons and as the adapter's
 * track-click and context-menu listener, so taps on the strip or on a row end up in onClick,
 * onTrackClick, onCreateTrackContextMenu and onContextItemSelected below.
 */
public class Audio217924 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and shown again in onCreate, and the service receiver compares it with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Shared by all instances and read only by isParentReachable, which asks it about this
     * activity with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper sParentResolver = new MivorioActivity.ActivityHelper();
    private static boolean sEnabled = true;

    // The play button
    private ImageButton playButton;

    // The pause button
    private ImageButton pauseButton;

    // Track title view
    private TextView trackTitleView;

    // Track time view
    private TextView totalTimeView;

    // Current time view
    private TextView currentTimeView;

    // Player seek bar
    private SeekBar seekBar;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady whenever that swatch is not -1, and
     * painted as the background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it from
     * LabelResolver, and both share paths fall back to that label when no track text could be
     * built.
     */
    int labelResId = -1;
    /**
     * Request code for the system write-settings screen; it differs from the runtime permission
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult never confuse the two
     * flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Holds the pending sound action, 1 for ringtone, 2 for notification and 3 for alarm, or -1
     * when none is pending; the same number is reused as the runtime permission request code so
     * onRequestPermissionsResult can map the answer back to an action.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index the pending sound action applies to, or -1; it is read after the user returns
     * from the settings screen or the permission dialog, so it has to stay set until one of those
     * answers arrives.
     */
    private int pendingTrackIndex = -1;

    // Our streaming player type
    private StreamType playerType = StreamType.STREAM;

    // Our toast notifier
    private Toast toast = null;

    // The colors to use for the playback indicators
    private int activeTint = 0xdfffffff;
    /**
     * Both tints start at the same value; applyThemeColors recomputes them, and the shuffle and
     * repeat indicator updaters pick one of the two per mode.
     */
    private int inactiveTint = 0xdfffffff;

    // Our playlist adapter and the recycler view it drives
    protected RecyclerView recyclerView;
    /**
     * Shared with savePlaylistPosition and refreshPlaylistAdapter, which store the first fully
     * visible row under "listIndex" and later scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Our playlist
    private Playlist playlist;

    // Should we start the progress indicator on the menu item when it's specified?
    private boolean startProgressWhenReady;

    // The menu action item to show that we are refreshing the playlist
    private MenuItem refreshMenuItem;

    // Settings brought in from our Activity
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both sides of the row menu: onCreateTrackContextMenu adds an entry only
     * when its flag is true, and onContextItemSelected checks the flag again before acting on
     * groups 1 to 4.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Unlike shareMenuEnabled, which controls the per-row share entry, this flag decides in
     * onCreateOptionsMenu whether the toolbar share action is pinned or removed.
     */
    private boolean shareActionEnabled = true;

    // Is our track info dialog showing?
    boolean showingTrackInfo;

    // Information about the current track
    String trackInfoTitle;
    /**
     * showTrackInfo sets artist, album and year to empty strings, which makes onPrepareDialog hide
     * those rows; all six strings are saved in onSaveInstanceState and read back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Task to retrieve track info
    TrackInfoTaskBase trackInfoTask;

    // The view for the track info dialog
    private View trackInfoView;

    // The scroll position when track info is showing
    int trackInfoScrollY;

    // The track we are getting track info for
    AudioItem pendingTrackInfoItem;

    // The most recent failed ICY URL we received
    volatile String lastFailedUrl;

    // Is the playlist expandable?
    private boolean playlistExpandable;

    // Should playback start once the playlist is ready?
    private boolean refreshPending;
    /**
     * Set to true when a non-configuration instance is being retained and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; onCreate sets it for
     * expandable playlists and it is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    // Our cache service
    private AudioCacheService cacheService;

    // Are we bound to the cache service?
    private boolean cacheBound;

    /**
     * On connect it takes the cache service from the binder's serviceRef, marks it bound and
     * points the service at this activity's own cache file name; on disconnect only cacheBound and
     * cacheLoader are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setPendingCache("Audio217924_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Receives broadcasts without acting on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's state, now-playing text, position and error broadcasts into
     * updates of the control strip; it is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The guard covers all four actions, so while the service plays a different playlist
            // this screen shows none of its states, titles, positions or errors.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
                // The STATE extra must carry the exact name of a PlaybackState constant, since
                // valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts blinking the elapsed time; Playing
                    // rebinds the seek bar so its maximum, position and one-second updater follow
                    // the current track, then stops the blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    case Playing:
                    {
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing resets the bar and elapsed time to zero while the title shows
                        // the service's text for the new track; the pause button is shown because
                        // a start is under way.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop clears the seekBar field, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so a "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");

                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows carry playing and paused markers, so the whole list is redrawn after each
                // state change.
                RecyclerView.Adapter adapter = Audio217924.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; non-empty text is blanked
                // instead when the service has stopped and the title currently shows real text,
                // which matches the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";

                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the service's getDuration, which
                    // bindSeekBar uses as the bar's maximum, so it goes straight into setProgress;
                    // a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev614192.app679668.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614192.app679668.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The runnable flips the elapsed-time view between visible and invisible on each run; the
     * controller is started when playback pauses and stopped through stopTimeBlink, and nothing
     * toggles while currentTimeView is still null.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Starting at false, the first run hides the view and the second shows it again.
     */
    private boolean blinkState = false;

    // Stops blinking the current time and leaves it visible
    private void stopTimeBlink() {
        // Both steps are skipped while currentTimeView has not been looked up, since the
        // visibility reset needs the view.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset to null when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * Synchronizes the cache state of the playlist items with the audio service in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Has to be set before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio217924 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache entry's downloaded flag or status is written, so onPostExecute
            // redraws the list only after a real change.
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // cachingEnabled holds whether caching is enabled. A cached mark is kept only while
                // caching is on, the uri is non-empty and the cache file exists on disk; otherwise
                // the mark is cleared.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next sync.
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present the loop also rewrites playing statuses; without
                // it only stale downloaded marks are cleared.
                if (activity.audioService != null) {

                    // We are connected to the audio service, so look for opportunities to stop old items
                    // and start new ones.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // playing track; the status writes below also require playlistIsPlaying, so no
                    // row of this playlist is marked as playing in that case.
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops at the next item once the task is cancelled and returns whatever
                    // changes were made so far.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameTrack(playingItem);

                            // Case 1: the track is marked as cached, but caching is off or the file is gone,
                            // so clear the mark.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: with caching on, uri "x" and the file at
                                    // getPath("x") present, the mark stays; turning caching off or
                                    // deleting that file clears it on the next pass.
                                    if (!(cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0
                                            && (new File(activity.cacheService.getPath(uri))).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                }

                                // Case 2: auto-cache is on and the track is still queued, so request its
                                // download again.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable non-live tracks are requested again; the
                                // request itself does not set changes, so the list is not redrawn
                                // for it.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                        // A row left in PLAYING or STREAMING after playback moved
                                        // to another track or playlist is set back to STOPPED.
                                        if (!playlistIsPlaying || !playing) {

                                            // The track is no longer the one being played, so mark it as stopped.
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }

                                    }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched while stopped.
                            // These writes run whether or not the cache already holds an entry for
                            // the uri.
                            if (playlistIsPlaying && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {

                    // We are NOT connected to the audio service, so only clear cache marks that are no
                    // longer valid.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0
                                            && (new File(activity.cacheService.getPath(uri))).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes Objects; onPostExecute unboxes it again.
            return Boolean.valueOf(changes);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;
            // A cancelled task or a pass without changes leaves the list as it is.
            if (!isCancelled() && changes) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // The task that synchronizes the cache with our playlist items
    private Audio217924.CacheSyncTask cacheSyncTask;

    // Our audio player service
    private AudioService audioService;

    // Are we bound?
    private boolean serviceBound = false;

    // To avoid binding more than once
    private boolean serviceBindRequested = false;

    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, which keeps registration to one per start.
     */
    private AudioServiceReceiver receiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the layout has no title view; the view is found lazily and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always looks the bar up again, because onStop drops the cached reference. The bar is enabled
     * only when the service is bound and playing this playlist; then its maximum, position and
     * both time labels come from the service, with -1 shown as 0:00, and the one-second
     * progressUpdater starts while playing. The listener seeks only for user drags on the active
     * playlist. In every other case the bar is disabled.
     */
    private void bindSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt and onStop null trackTitleView, so this pulls the service's
                    // now-playing text into the title after a new track is started or the screen
                    // returns.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the seek bar position
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the chain that progressUpdater keeps alive by rescheduling itself
                    // each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Programmatic setProgress calls made for the service's broadcasts also
                        // reach this listener; the fromUser check keeps them from seeking the
                        // service onto its own position.
                        if (fromUser && audioService != null) {
                            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                            if (playingCurrentPlaylist) {
                                audioService.seekTo(progress);
                            }

                            // If this was a user operation, let's update the text.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                // Reached only with a non-null audioService, guaranteed by the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar cannot be dragged while there is no service or another playlist is
                // playing.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the total time view up lazily and caches it, like the title and current time helpers.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Runs on the seek bar's message queue once per second: it copies the service position into
     * the bar and elapsed label, then schedules itself again only while the service reports
     * playing, so pausing or stopping ends the chain until bindSeekBar starts it again. A null
     * bar, as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is shown as 0:00 in the label, while the bar receives the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the service connects, the strip is first brought in line with it, then the two
     * playlists are reconciled: an empty service takes this screen's playlist with autoplay off, a
     * matching one replaces the local playlist so both sides share one object, and a different one
     * is left playing. Any queued refresh then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The instance returned here is the one all later playlist, seek and state calls go to
            // directly.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Fix up the seekbar and other indicators
            bindSeekBar();
            // A service that is already paused when this screen binds starts the elapsed-time
            // blink, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this one at seek
                // position 0 with autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Sharing the service's instance means index and mode changes made here from
                    // now on act on the playlist the service holds.
                    playlist = servicePlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // refreshPending is also served by refreshPlaylistAdapter; whichever of the two
                // runs first with a bound service plays track 0 and clears it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service.
            updateModeIndicators();
        }
    };

    /**
     * Both indicators are redrawn from the persisted modes, so they show the user's last choice
     * even before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Exactly one of the two buttons is visible at a time, and pause is shown only when playing is
     * true and the service is on this playlist; both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this playlist is the one playing
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes an expander carrying the saved modes and this activity's class name through the
     * manager's static current playlist, then starts the EXPAND action with the resource array
     * ids, the JSON file name and a save-after flag. The result arrives later as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and until then the refresh action spins.
     */
    private void expandPlaylist() {

        // Start the playlist manager service.
        final Intent intent =
                new Intent("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217924_PlaylistManager.class);

        // Get the settings for the expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate builds its fixed playlist with this same path.
        expander.path = "Audio217924/playlist_679668_614192_217924";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        // setCurrentPlaylist runs before startService so the manager finds this configuration when
        // it handles the intent.
        Audio217924_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217924_track_files);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217924_track_titles);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217924_track_descriptions);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217924_track_types);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217924_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show that we are refreshing
        showRefreshAction();
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressWhenReady,
     * which onCreateOptionsMenu checks and onSaveInstanceState keeps across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            // When the menu is ready, the progress will be started
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a later menu creation does not start
     * the spinner again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Same hand-off as expandPlaylist: the current playlist goes into the manager's static slot
     * before the SAVE intent is started; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.action.SAVE", null, this, Audio217924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217924_playlist.json");
        Audio217924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as click and menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the stored "listIndex", 0 when none,
     * and if a refresh is pending and the service is bound it starts track 0 when the service is
     * stopped, or paused on another playlist; a service playing something else is not interrupted.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio217924.this,
                            Audio217924.this, playlist, R.layout.audio_list_row_audio217924));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last index position if we have one
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // getPreferences uses this activity's private file, separate from the shared file that
            // holds the shuffle and repeat modes.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If a refresh is pending, start playing
            if (refreshPending && playlist != null && audioService != null) {
                // Computed before the stopped check but used only in the paused branch.
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else {
                    if (audioService.isPaused() && !playlistIsActive) {
                        playTrackAt(0);
                    }
                }
                // Cleared only inside this branch, so a pending refresh with no service yet waits
                // for onServiceConnected.
                refreshPending = false;
            }
        }
    }

    /**
     * One Toast object is reused, so rapid messages replace the visible text instead of queuing;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio217924.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared audio preferences, defaulting to OFF when nothing is
     * saved. valueOf never returns null and throws for an unknown stored name, so the playlist,
     * service and OFF fallbacks below run only when the preferences object itself is null.
     * Example: an empty file yields "OFF", hence OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF and any other value show the plain repeat icon in the inactive tint; ONE_TRACK swaps to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                {
                    // Apply the inactive color to the repeat indicator icon and update it
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    // Apply the active color to the repeat one indicator icon and update it
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {

                    // Apply the active color to the repeat icon and update it
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio217924.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    // Apply the inactive color to the repeat indicator icon and update it
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as getSavedRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default;
     * the fallbacks below run only without a preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE only
     * changes the tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                {
                    // Apply the inactive color to the shuffle indicator icon and update it
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    // Apply the active color to the shuffle indicator icon
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {

                    // Apply the inactive color to the shuffle indicator icon and update it
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, then commits
     * it synchronously to the shared preferences so later getSavedRepeatMode calls and new screens
     * see it; the toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new repeat mode so it persists.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A non-null local playlist takes the mode, but only SHUFFLE reorders it and rebuilds the
     * adapter; switching to SEQUENTIAL only records the mode. The service playlist then gets the
     * same mode, and the choice is committed to the shared preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshPlaylistAdapter();
            }
        }
        Playlist audioServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        // After onServiceConnected both fields can hold the same object, which the first block has
        // then already shuffled.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports that the service's playlist shares this one's
                // order, the service's playlist is not shuffled again; otherwise it is shuffled on
                // its own.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Save the new playlist mode so that it persists across service connections.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 takes the active tint from the toolbar theme's text color, any other value uses the given
     * color directly; without that theme attribute activeTint keeps its previous value. The
     * inactive tint starts as a copy and is then derived from the theme and the active tint. Play,
     * pause, prev, next and the three text views get the active tint, and both mode indicators get
     * the inactive one until their updaters choose per mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            activeTint = swatchColor;
        }

        inactiveTint = activeTint;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, resId), activeTint);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        titleView = findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        }
        titleView = findViewById(R.id.time_total);
        if (titleView != null) {

            titleView.setTextColor(activeTint);
        }
    }

    /**
     * The toolbar background uses the swatch, while the control tints are derived from
     * backgroundColor; a -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        // Set our toolbar color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(backgroundColor);
    }

    /**
     * First step of the sound-setting chain when the app may not write system settings: the action
     * and index are stored, and OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS, whose answer is handled in onActivityResult. Cancel, back or any
     * other button clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestedAction, int pos) {

        pendingPermissionType = requestedAction;
        pendingTrackIndex = pos;
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Put up the system's permission screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614192.app679668"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // No button clicked
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The one listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(Audio217924.this);
        builder.setMessage(prompt).setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The result code is not used; canWriteSettings is asked again, and only if access is now
     * granted does the chain continue to the storage permission step with the stored action and
     * index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // Called for every request code, REQUEST_WRITE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound action number, so 1, 2 and 3 become the ringtone, notification
     * and alarm types for the track at pendingTrackIndex. For those codes a denied or empty result
     * does nothing, and the pending pair is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of the chain, reached once write-settings access is there. Without storage
     * permission it either explains first or asks at once, using the action number as request
     * code; with permission it dispatches now. Example: type 2 and pos 5 with permission granted
     * call setAsRingtoneOrSound(5, TYPE_NOTIFICATION) and clear the pair; in that branch types
     * other than 1 to 3 do nothing.
     */
    private void setRingtoneWithPermission(int type, int pos) {

        // Save the pending information
        pendingPermissionType = type;
        pendingTrackIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's OK sends the same request as the direct branch, reading the
            // action number back from pendingPermissionType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking for it.
                DialogInterface.OnClickListener permissionDialogClickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Put up the system's permission dialog.
                                        ActivityCompat.requestPermissions(Audio217924.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // No button clicked
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), permissionDialogClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // The request code is the requested action; the result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // We already have permission.
            switch (type) {
                case 1:
                {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {

                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Counts the device as able to use ringtones unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony. Example: a tablet reporting
     * PHONE_TYPE_NONE gets false, so the ringtone entry is not offered and a ringtone request is
     * refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager != null ? telephonyManager.getPhoneType() : 0;
        return telephonyManager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows a long toast, and only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int selectedItemIndex, int type) {
        // Is the external storage accessible?
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (storageMounted) {

            // Send the selected file to our service.
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedItemIndex)) {
                    selectedItem = playlist.getItem(selectedItemIndex);
                }
                if (selectedItem != null) {
                    // Do we allow setting a stream?
                    if (selectedItem.trackType.isLiveStream()) {
                        // getSoundTypeName throws for unknown types, so this message relies on
                        // callers passing one of the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {

                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return soundTypeName;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do at this point
            }
        }
    }

    /**
     * Asks the manager to LOAD the saved JSON file with the given maximum age; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     * onRestart and a normal onCreate pass DateUtils.DAY_IN_MILLIS, 86,400,000 milliseconds, while
     * onCreate passes 0 when track info is being restored.
     */
    private void loadPlaylistIfStale(long maximumAgeMillis)
    {
        // Start the playlist manager service.
        final Intent intent =
                new Intent("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.action.LOAD", null, this, Audio217924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217924_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the loaded playlist to the playlist field first, so isIdenticalTo
        // below compares the service's playlist with the loaded one. A service on an unrelated
        // playlist is left alone; a related one passes its current track into the loaded playlist;
        // whenever the service has a playlist its playback state is copied. The service then
        // receives the loaded playlist at seek position 0.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // We have one playlist, but playing another. Let's get the current index and state.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it points, in the loaded
                    // playlist, at the item the service is playing. Otherwise the item is looked up
                    // in the loaded playlist, first as an item and then by uri, and -1 means it was
                    // not found.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // Example: the service's index is 4, but after reloading the loaded playlist's
                    // item 4 is a different track; the service's current item is then searched for
                    // in the loaded playlist.
                    if (currentTrack == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = loadedPlaylist.indexOf(currentItem);
                                if (currentTrack == -1) {
                                    currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                    }

                    // An index still -1 or out of range leaves the loaded playlist's own current
                    // index in place.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also lands here and takes the loaded one with no index or
            // state carried over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both install the new playlist with the
     * saved modes, sync it into the service and redraw; LOADED also saves it back and rebinds the
     * seek bar and blink, while EXPANDED hides the refresh spinner. NOT_LOADED starts an
     * expansion, SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should the service be switched to the loaded playlist afterwards?
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Set the options for the playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio217924_PlaylistManager.getCurrentPlaylist();
                // updateServicePlaylist was taken before playlist is replaced below, so it
                // compares the service with the playlist shown until now. It is also true when the
                // service has no playlist at all.
                if (loadedPlaylist != null) {
                    // Save the loaded playlist as our reference playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the freshly loaded playlist, now carrying the saved modes and any
                    // index taken from the service, back through the manager.
                    savePlaylist();
                    // The service gets the playlist here only when it had none or was on the
                    // playlist shown before the load; syncServicePlaylist may already have handed
                    // it over.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    // We might for example, be playing the same playlist that was loaded from storage
                    bindSeekBar();
                    // bindSeekBar does not start the blink, so a paused service on this playlist
                    // gets it started here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Should the service be switched to the expanded playlist afterwards?
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Set the options for the playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio217924_PlaylistManager.getCurrentPlaylist();
                // A null result still reaches hideRefreshAction below, so the spinner stops even
                // when nothing was installed.
                if (loadedPlaylist != null) {
                    // Save the expanded playlist as our reference playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Let's update the service playlist if necessary
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                }

                // Let's hide the "refreshing" indication
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Only ERROR acts; any other action reaching this branch is ignored.
                if ("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be a PlaylistStatus constant name, since valueOf
                        // throws for anything else.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                hideRefreshAction();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from the one stored in lastFailedUrl; null always gives
     * false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * All dialog and field work is posted to the handler, so it runs on that handler's thread
     * whatever thread the lookup callback arrives on. The task references are cleared first, then
     * the title and listener text are built from the result, the scroll offset is reset, and
     * progress dialog 3 is replaced by info dialog 2, whose rows onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem trackItem,
                               final ExpandResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // The result counts as missing metadata when it is null or is the same
                    // reference that ExpandResult.empty() returns; only then is the listener block
                    // skipped.
                    if (result != null && result != ExpandResult.empty()) {
                        String br = System.getProperty("line.separator");
                        // Example: track title "T" and song title "S" give "T", a blank line, then
                        // "S"; an empty song title leaves just "T".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackItem.title + br + br + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        String listeningInfo = result.status != 0 ?
                                getString(R.string.metadata_status_online)
                                :
                                getString(R.string.metadata_status_offline);
                        listeningInfo +=
                                br + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                        br + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                        br + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                        br + getString(R.string.metadata_bitrate,
                                        result.bitrate);

                        trackInfoShoutcast = listeningInfo;
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // Fresh info opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False whenever the service or the local playlist is missing, so callers can also rely on it
     * as a null check on audioService.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the local cursor to pos, then, if the adapter has an item there and the service is
     * present, hands the whole playlist to the service and starts its play action for that index;
     * a bind is started if the service is not bound yet, otherwise the seek bar is rebound.
     * Without a service only the cursor moves.
     */
    private void playTrackAt(int pos) {

        // Update the adapter
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter or item means the service is not told to play.
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        // Tell the audio player service to play this item.
        if (item != null && audioService != null) {

            // Update the service with the new playlist (includes the
            // currently-selected track).
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getActionPlay(), null,
                    Audio217924.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached title view makes the next bindSeekBar pull the new track's text
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent doubles as the bind intent; serviceBindRequested keeps onStart
                // from binding a second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions such as -1 are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
        }
    }

    /**
     * Group ids encode the action, 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info,
     * and the item id carries the row position that onContextItemSelected decodes. Track info is
     * added only for a loaded item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217924_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with this activity and the "material" argument.
        return sParentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the strip's buttons by view id. Play hands the playlist to the service and starts its
     * current index; prev and next go to the service only while it plays this playlist and
     * otherwise just move the local cursor; the two indicators cycle their modes starting from the
     * saved values.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();
            if (controlId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before every play request, even when it
                    // was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null,
                            Audio217924.this, audioService.getClass());

                    // Without a playlist the service is asked for index 0.
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getActionPause(), null,
                            Audio217924.this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getActionStop(), null,
                            Audio217924.this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getActionRewind(),
                            null, Audio217924.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = Audio217924.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getActionSkip(),
                            null, Audio217924.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = Audio217924.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Anything but SEQUENTIAL, including the saved SHUFFLE, switches back to
                // SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
                // toast.
                switch (mode) {
                    case OFF:
                    {
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave processed false, the two shuffle entries among them, are also passed to
        // the superclass.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String nowPlayingText = "";
                // With a loaded track the text comes from the service: the listening_to format
                // around its now-playing text unless that is empty or the no_track string,
                // followed by the uri for remote items. Otherwise the local current item goes
                // through buildListeningText, and an empty text falls back to the listening_to
                // format around the activity label.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildListeningText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            LabelResolver.getLabel(Audio217924.this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getActionStop(), null, Audio217924.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first so refreshPlaylistAdapter scrolls back to it
                // once the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat entries act only with a playlist present; otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            default:
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Example: title "S", artist "A", no album and year "Y" give "S (A, Y)"; each present field
     * joins the parentheses in artist, album, year order, and remote items get a space and the uri
     * appended. Without a title the uri alone is used, and the result is in every case wrapped in
     * the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                if (artistFound || albumFound || yearFound) {

                    nowPlayingText += " (";
                    if (artistFound) {
                        nowPlayingText += artist;
                        if (albumFound) {
                            nowPlayingText += ", " + album;
                        }
                        if (yearFound) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumFound) {
                        nowPlayingText += album;
                        if (yearFound) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearFound) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Fall back to the track's address.
                String streamTitle = audioItem.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, with unknown
     * repeat modes shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem subItem =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                sub.findItem(R.id.shuffle_mode_off) :
                                        sub.findItem(R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Now let's set the repeat menu item options.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                    {
                        subItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        subItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        subItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default:
                    {
                        subItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned or removed according to shareActionEnabled; the refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make modifications for options menu if necessary
        boolean show = shareActionEnabled;
        if (show) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        show = needRefreshAction;
        if (show) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the superclass overload with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass teardown, cancels any running track info lookup, drops the service
     * reference and stops the blink controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Any item id other than -1 is treated as a row position and routed by group; -1 goes
        // straight to the superclass.
        boolean processed = menuItem.getItemId() != -1;
        if (!processed) {
            processed = super.onContextItemSelected(menuItem);
        } else {
            final int index = menuItem.getItemId();
            switch (menuItem.getGroupId()) {
                case 1:
                {
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // With write-settings access the chain skips to the storage permission
                        // step; without it the user is first sent to the system settings screen,
                        // and the chain resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // Share the track
                    if (shareMenuEnabled) {
                        // The share intent is started only when a text could be built; a missing
                        // playlist or item shows a toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildListeningText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            LabelResolver.getLabel(Audio217924.this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    // Show the track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The item is kept so that onPrepareDialog for dialog 3 knows what to
                            // look up; the lookup starts when the progress dialog is prepared.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Cache the track and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise the request goes to AudioCacheService as an intent. Case
                            // 11 passes true for both the last download argument and
                            // AUTOPLAY, and case 12 passes false for both.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", item.uri);

                                // Start playing when done.
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Cache the track without playing it
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", item.uri);

                                // Do not start playing when done.
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen row.
                case 14:
                {
                    playTrackAt(index);
                    break;
                }
                case 15:
                {
                    playTrackAt(index);
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                {
                    // Pause the track if it is the one playing
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getActionPause(),
                                null, Audio217924.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    // Stop the track if it is the one playing
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getActionStop(),
                                null, Audio217924.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track of the active playlist the service seeks to 0 and the
                // stored progress is reset; for any other row only the stored progress is reset,
                // which needs the cache service. The list is redrawn only when one of those
                // happened.
                case 18:
                {
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean success;
                        boolean playlistIsPlaying = playlist.isSameAs(audioService
                                .getPlaylist());
                        if (playlistIsPlaying && playlist.isCurrentIndex(index)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                            success = true;
                        } else {
                            success = false;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = Audio217924.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletion goes to the bound cache service directly, or otherwise as a DELETE
                // intent to AudioCacheService.
                case 19:
                {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev614192.app679668.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass's answer directly instead of the
                    // processed flag.
                    return super.onContextItemSelected(menuItem);
            }

        }

        return processed;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved on every pause so a recreated screen can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the state of the playlist and position in the playlist
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on restart: one last expanded is expanded again, and
     * a saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio217924_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; OK and cancel both mark it as no longer showing. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the lookup and removes the dialog so
     * the next showDialog(3) builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Create the track info dialog.
                LayoutInflater inflater = LayoutInflater.from(Audio217924.this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio217924.this)
                                .setTitle(R.string.track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Create the progress dialog
                ProgressDialog progressDlg = new ProgressDialog(Audio217924.this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no lookup running, the cancel only dismisses the dialog without
                        // removing it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each text row and hides the empty ones; for
     * dialog 3 it starts a lookup for pendingTrackInfoItem, so each showing of the progress dialog
     * starts its own task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field toggles its heading, divider line and text together, so a
                // missing value removes the whole row.
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView textField =
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textField = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textField = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textField =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textField =
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out; it
                            // restores trackInfoScrollY, which is 0 for fresh info.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried with DownloadHelper by uri, assets with an
            // AssetTrackInfoTask on an opened file descriptor, and other tracks with a
            // LocalTrackInfoTask on the uri; each reports through an InfoCallback to
            // showTrackInfo.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {

                    // Only fetch the stream's metadata if its address did not give bad HTML last time.
                    if (isNewUrl(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        InfoCallback streamCallback = new InfoCallback() {

                            @Override
                            public void onTrackInfo(ExpandResult result) {
                                showTrackInfo(trackItem, result);
                            }
                        };
                        DownloadHelper streamTrackInfoTask = new DownloadHelper(streamCallback);
                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(trackItem.uri);
                    } else {
                        // A stream whose uri equals lastFailedUrl is not queried again; the dialog
                        // still opens, with only the title and description.
                        showTrackInfo(trackItem, ExpandResult.empty());
                    }
                } else {

                    // Get track info for a local track.
                    pendingTrackInfoItem = trackItem;
                    InfoCallback trackInfoCallback = new InfoCallback() {

                        @Override
                        public void onTrackInfo(ExpandResult result) {
                            showTrackInfo(trackItem, result);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetFileTrackInfoTask =
                                new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = assetFileTrackInfoTask;
                        try {
                            String assetPath = trackItem.uri;
                            // Assets are read from the playlist's asset folder when one is set:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". A dialog restored
                            // before the list has loaded again has no folder yet.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    this.getAssets().openFd(assetPath);
                            assetFileTrackInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened the dialog still opens with only the
                            // title and description; the post keeps that on the handler's thread
                            // like the other paths.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Need to run this on the UI thread
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, ExpandResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localFileTrackInfoTask =
                                new LocalTrackInfoTask(trackInfoCallback);
                        trackInfoTask = localFileTrackInfoTask;
                        localFileTrackInfoTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // Nothing to get info for, so drop the progress dialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Binds the audio service once and registers the three receivers, each only if not already
     * registered, then syncs the seek bar; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind our service if necessary
        playerType = PodcastPreferences.getStreamType(this);
        // serviceBindRequested is also set by playTrackAt, so a bind already under way is not
        // repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614192.app679668.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our audio receiver
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                registerReceiver(receiver, intentFilter);
            }
        }

        // Register the set ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register our playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614192.app679668.Audio217924.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it, cancels the
     * cache sync, unbinds the service if a bind was requested, unregisters the receivers and drops
     * cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio217924_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, matching the
        // earlier bindService call.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Keeps the track info dialog's data with its scroll offset taken from the live view, any
     * pending lookup item, the last failed stream address, the title text and the refresh and
     * expandable flags; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key "LastBad7Html" is the one onCreate reads back, so both places must change
        // together.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control strip, wires listeners, sets up the list and restores saved state, then
     * picks the playlist source. If the manager is idle, an expandable playlist is loaded from
     * storage and a fixed one is built at once from the resource arrays; if the manager is busy,
     * only the flags are set and the spinner shown, since its broadcast will deliver the playlist.
     * Volume keys, ads and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217924_activity_title);
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // The pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Pick up our recycler view
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the view is used here, in playTrackAt and in the
        // receivers without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelId(this);
        }

        // Retrieve any state information
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight or an open info dialog both mean track info has to be rebuilt
            // after recreation.
            needTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Every new screen starts with no pending refresh-to-play.
        refreshPending = false;
        if (!Audio217924_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio217924_track_types, R.array.Audio217924_track_files);

            // Load the saved playlist if the playlist can be expanded, otherwise build it from the arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being restored the load uses a maximum age of 0 instead of
                // one day.
                if (!showingTrackInfo && !needTrackInfo) {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylistIfStale(0L);
                }
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes, so the adapter has content right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217924/playlist_679668_614192_217924";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio217924_track_files, R.array.Audio217924_track_titles,
                        R.array.Audio217924_track_descriptions, R.array.Audio217924_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = getSavedShuffleMode();
                tracksExpander.repeatMode = getSavedRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag and refresh action are derived from the
                // resource arrays; after recreation the restored values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217924_track_types, R.array.Audio217924_track_files);
            }

            // If an expansion task is running, show the refresh action
            if (Audio217924_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read only if a default display is returned.
            displayRotation = display.getRotation();
        }
        // Until the toolbar swatch arrives, the controls use the theme's colors.
        applyThemeColors(-1);
    }
}
