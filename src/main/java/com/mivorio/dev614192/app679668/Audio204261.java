/*
 * Shows a playlist in a RecyclerView and drives a running AudioService with startService intents,
 * while AudioServiceReceiver turns the service's broadcasts into seek bar, time, title and button
 * updates. Lists from the resource arrays are built directly or, when expandable, loaded, expanded
 * and saved by Audio204261_PlaylistManager through intents and broadcasts that reconcilePlaylist
 * merges with the service. Shuffle and repeat modes live in shared preferences and are copied to
 * both the activity's list and the service's. Setting a sound runs write-settings and storage
 * permission steps before SetRingtoneService starts, and track details are fetched behind a
 * progress dialog. onStart binds and registers; onStop saves, unbinds and unregisters.
 */
package com.mivorio.dev614192.app679668;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the player buttons and as PlaylistAdapter's track-click and
 * track-menu listener; refreshAdapter passes this activity to the adapter three times. A row tap
 * arrives in onTrackClick and a row menu is built in onCreateTrackContextMenu.
 */
public class Audio204261 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean isFirstRun = true;

    /**
     * Ids for the managed dialogs of showDialog. DLG_GET_TRACK_INFO is a progress dialog whose
     * onPrepareDialog starts the info fetch, and DLG_TRACK_INFO shows the fields once
     * showTrackInfoAsync has filled them.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings page opened by requestSettingsPermission;
     * onActivityResult matches it and checks canWriteSettings again. It is kept apart from the
     * PERM_SET_* codes 1 to 3, which come back through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_APP_PERMISSION_SETTING = 50;

    /**
     * Read only by onCreateOptionsMenu. True keeps the share item and forces it onto the toolbar
     * with the share icon; false removes it from the menu.
     */
    private boolean shareMenuShown = true;

    /**
     * Gates for the per-track menu. Each flag decides both whether onCreateTrackContextMenu adds
     * the entry and whether onContextItemSelected acts on it, and the ringtone entry also needs
     * hasTelephonyNetwork.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;


    /**
     * Group ids matched by onContextItemSelected, which switches on the group id and reads the
     * track position from the item id; CTX_PLAY and CTX_ADD_NEXT both end in playTrackAt.
     */
    private static final int CTX_PLAY = 14;
    private static final int CTX_ADD_NEXT = 15;
    private static final int CTX_PAUSE_NEXT = 16;
    private static final int CTX_STOP_NEXT = 17;
    private static final int CTX_RESTART_NEXT = 18;
    private static final int CTX_DOWNLOAD_NOW = 11;
    private static final int CTX_DOWNLOAD_BACKGROUND = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_FILE_DELETE = 19;
    /**
     * Context-menu groups for setting a sound. onContextItemSelected hands each on as the matching
     * PERM_SET_* value, which doubles as the runtime permission request code.
     */
    private static final int CTX_SET_RINGTONE = 1;
    private static final int CTX_SET_NOTIFICATION = 2;
    private static final int CTX_SET_ALARM = 3;
    private static final int CTX_SHARE = 4;
    /**
     * Group id of the track-info entry, which onCreateTrackContextMenu adds only when the row's
     * item is not null.
     */
    private static final int CTX_TRACK_INFO = 6;

    /**
     * Runtime permission request codes. requestStoragePermissionForSet hands them to
     * ActivityCompat.requestPermissions and keeps them in pendingPermissionRequest, and
     * onRequestPermissionsResult maps 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERM_SET_RINGTONE = 1;
    private static final int PERM_SET_NOTIFICATION = 2;
    private static final int PERM_SET_ALARM = 3;

    /**
     * Created and registered in onStart for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService, and unregistered in onStop, so it hears them only while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded list replaces playlist, takes
     * the preference modes, is reconciled with the service and redrawn; PLAYLIST_NOT_LOADED starts
     * an expansion, and ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the service should follow the restored list is decided here, before playlist
            // is replaced. It is true when the service has no list or holds one isSameAs the old
            // playlist, and false when the service is unbound or busy with another list.
            if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A saved playlist has been loaded.
                boolean playbackFromSavedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Get current repeat and shuffle modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // getCurrentPlaylist reads the manager's static slot; when it is null nothing is
                // replaced, and the old list and its adapter stay as they were.
                Playlist restoredPlaylist = Audio204261_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    // The restored list's own modes are overwritten with the preference values, so
                    // a list saved while shuffled comes back SEQUENTIAL if that is what the
                    // preferences now hold.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // By now playlist and the argument are one object. reconcilePlaylist moves the
                    // service's current track into it, or leaves alone a service that plays an
                    // unrelated list.
                    reconcilePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    // Writes the restored list, now carrying the current modes and track index,
                    // back through the manager's SAVE action; savePlaylistFile first puts playlist
                    // into the manager's static slot.
                    savePlaylistFile();

                    // Uses the flag taken before the swap. This covers the case reconcilePlaylist
                    // leaves alone: a service still holding the old list that is not isSameAs the
                    // new one gets the new list here.
                    if (playbackFromSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by resetting
                        // pendingSeekPosition to 0.
                        audioService.pendingSeekPosition = 0;
                    }

                    // Re-reads duration and position from the service and enables the bar only
                    // when the service is playing this list.
                    updateSeekBar();

                    // A paused service on this list keeps the time label blinking after the swap;
                    // other states are left to later STATE_CHANGED broadcasts.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand the playlist resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flag as in the loaded branch, taken before playlist is replaced. This
                // branch does not save, because the expand intent asked the manager to save after
                // expanding.
                boolean playbackFromCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Get current repeat and shuffle modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio204261_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    reconcilePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();
                    // Gives the service the expanded list when it was idle or on the old list,
                    // including the case where the old and new lists are not isSameAs each other
                    // and reconcilePlaylist returned early.
                    if (playbackFromCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                // Runs whether or not a list came back, so the refresh action opened by
                // startPlaylistExpand is collapsed after every expansion reply.
                hideRefreshAction();
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum constant's name; a broadcast without it is
                // ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Only a failed expansion collapses the refresh action; any other error
                        // status leaves the menu as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless isPlayingCurrentPlaylist holds, so playback of a list that
     * is not isSameAs this one does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                    switch (playbackState) {
                        // Preparing: the title is taken from the service, the pause button shows,
                        // blinking stops, and the bar and label go back to zero before the new
                        // track's position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: the bar and label are reset, the play button shows, and the
                        // title is cleared unless it already reads the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing: updateSeekBar sets the max from the new duration and schedules
                        // progressUpdater to keep the bar moving.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: the play button returns and the time label starts blinking until
                        // another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // After every state change all rows are redrawn, so rows that reflect playback
                    // follow the service. recyclerView is read without a null check; onCreate sets
                    // it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is absent and is written
                        // straight into the bar, whose max updateSeekBar took from getDuration, so
                        // both use the service's units.
                        int position = intent.getIntExtra("com.mivorio.dev614192.app679668.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.NOW_PLAYING_TEXT");

                    // An empty or absent text becomes the no_track text. A stopped service blanks
                    // any other title, matching what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev614192.app679668.broadcast.ERROR".equals(action)) {
                    // Shows the service's error text in the title slot; a broadcast without a
                    // message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy. It stays
     * set after onServiceDisconnected, so callers test it only for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean	cacheServiceBound;
    /**
     * Cache service from cacheConnection. While it is null, isCachedFile returns false and the
     * download and delete menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation and compared with the no_track text to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    // Refresh the currently displayed list.
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the framework calls when the
     * activity is recreated for a configuration change, until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction held at menu creation; it is null
     * before the menu exists and after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved so a rotation during an expansion reopens the refresh action.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * lists, or restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays go through the playlist manager; onStop then saves the list and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Track-info dialog state. All of it is saved in onSaveInstanceState and read back in
     * onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is read from the live view when state is
     * saved and reapplied after layout in onPrepareDialog; showTrackInfoAsync resets it to 0 for a
     * new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is non-null from the menu choice until
     * showTrackInfoAsync or a cancel clears it, and onCreate treats a restored value as pending
     * track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; it is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTaskBase trackInfoTask;

    /**
     * Content view of the DLG_TRACK_INFO dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's list it can be the
     * very object the service holds, and then a change to one is a change to both.
     */
    private Playlist playlist;
    /**
     * Nulled when the cache service disconnects.
     */
    private CacheLoader pendingCacheSession;
    /**
     * Stream type read from PodcastPreferences on every onStart.
     */
    private StreamType streamMode = StreamType.STREAM;

    // Views
    private SeekBar seekBar;
    /**
     * View caches filled on first use by the setters. onStop nulls trackTitleView and seekBar, and
     * playTrackAt nulls trackTitleView so that updateSeekBar rewrites the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Triggers blinking of the text view displaying
    // current playback time
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label. blinkVisible starts false, so the first tick hides the
            // label and the second shows it again; without a time view a tick does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies; stopBlinking shows the label but does not reset this
     * flag.
     */
    private boolean blinkVisible = false;

    // Tasks
    private CacheStatusTask cacheStatusTask;

    // Toolbar stuff
    int themeId = -1;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Starting colors until applyThemeColors replaces them, either from the toolbar theme, as
     * onCreate asks with -1, or from the swatch callback.
     */
    private int defaultIconColor = -536870913;
    private int accentColor = -536870913;


    /**
     * Created with the activity, so runnables posted to it run on the main thread even when the
     * fetch result came from a background task.
     */
    private final Handler handler = new Handler();

    // For determining if the screen has been rotated.
    private int displayRotation = -1;

    /**
     * Marks the recreation and returns the base class's result unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves our list's cursor to index. Then, if the adapter has an item there and the service is
     * bound, the service gets this list and a PLAY intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without a bound service only the cursor moves; nothing starts playing and the title
        // stays as it was.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            // Auto-play and pendingSeekPosition are set before the PLAY intent is sent, so the
            // service already has them when it handles TRACK_INDEX.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, Audio204261.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", index);
            startService(intent);

            // Force indicator update upon next broadcast
            // since track is now playing.
            trackTitleView = null;

            // If the binding was dropped, the same PLAY intent is used to bind again.
            // serviceBinding stops onStart from binding a second time, and onServiceConnected
            // later calls updateSeekBar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the bar is refreshed now, and because trackTitleView was just
                // nulled, updateSeekBar also rewrites the title once the track is loaded.
                updateSeekBar();
            }
        }
    }

    // Creates an informational text to display when a track is selected.
    private String buildNowPlayingText(AudioItem selectedItem) {
        // Builds "title (artist, album, year)" and leaves out empty parts. For example, title
        // Intro with no artist, album Live and year 1999 gives "Intro (Live, 1999)", and a title
        // alone gives "Intro". A null item, or an empty title and uri, leave the text empty before
        // it is wrapped.
        String nowPlayingText = "";

        if (selectedItem != null) {
            String trackTitle = selectedItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = selectedItem.artist;
                String trackAlbum = selectedItem.album;
                String trackYear = selectedItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(trackTitle);

                    sb.append(" (");

                    if (hasArtist) {
                        // Show artist first, then album and year.
                        sb.append(trackArtist);

                        if (hasAlbum) {
                            sb.append(", ").append(trackAlbum);
                        }

                        if (hasYear) {
                            sb.append(", ").append(trackYear);
                        }
                    } else if (hasAlbum) {
                        // Show album first, then year.
                        sb.append(trackAlbum);

                        if (hasYear) {
                            sb.append(", ").append(trackYear);
                        }
                    } else if (hasYear) {
                        // Show only the year.
                        sb.append(trackYear);
                    }

                    sb.append(")");

                    nowPlayingText = sb.toString();
                } else {
                    // No artist, album or year available. Show title alone.
                    nowPlayingText = trackTitle;
                }
                // Remote items with a title also carry their uri after a space, as in "Intro
                // (Live)" followed by the uri; a title-less item shows just its uri.
                if (selectedItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += selectedItem.uri;
                }
            } else {
                String itemUrl = selectedItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }

        // The text always goes through the listening_to format, so the result is that formatted
        // string even when nowPlayingText is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Determine whether a track is being played on the
    // currently active playlist.
    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or there is no list. isSameAs decides sameness, not
        // object identity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the view up only once; if the layout has no such view, the text is dropped without
     * error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored first, so it is saved and compared even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service maps the uri to; the file's contents are not checked.
     */
    private boolean isCachedFile(String uri) {
        boolean isCached = false;

        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String filePath = audioCacheService.getPath(uri);
            File cachedFile = new File(filePath);
            isCached = cachedFile.exists();
        }

        return isCached;
    }

    /**
     * Saved and restored across recreation. isNewUrl compares against it to decide whether a live
     * stream's details are fetched again.
     */
    volatile String lastFailedUrl;

    /**
     * True for any non-null string other than lastFailedUrl; null gives false.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastFailedUrl)) {
            isNew = true;
        }
        return isNew;
    }
    /*
     * ServiceConnection that binds a Service
     * to an AudioService object.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart and playTrackAt do not bind twice
     * while a connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * Connection for AudioService. Its binder is a ServiceBinder whose serviceRef yields the
     * service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Get service
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // The bar is refreshed before the list check, so a service already playing this list
            // shows its position at once.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Merges the lists. A service list that isSameAs ours replaces our object, so both
            // share one list, while an empty or absent service list is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service list that is not isSameAs ours is left alone; the screen
                    // shows its own list, and updateSeekBar keeps the bar disabled.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(needsSave());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so it gets ours.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(needsSave());
                }

                // A refresh that was asked for before the service bound is carried out now by
                // starting track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The shuffle and repeat icons come from the preferences, not from the service's list.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * ServiceConnection that binds a Service
     * to an AudioCacheService object.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            // setPendingCache gives the service the cache file name right after binding.
            cacheServiceBound = true;
            audioCacheService.setPendingCache("Audio204261_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheSession = null;
        }
    };

    /*
     * Instance of a helper class
     * used to determine whether this
     * is the parent activity of a given class.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Asks the manager to rebuild the list from the four track arrays. A list built by the
     * expander without resources, carrying path, modes and class name, goes into the manager's
     * static slot first; then the EXPAND intent is sent, and the reply arrives in
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.EXPAND", null, Audio204261.this.getApplicationContext(), Audio204261_PlaylistManager.class);
        // Put the current playlist state into the playlist manager
        // so it will be available to the expand method.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio204261.this);
        // Must match the path used when onCreate builds the list directly, so both paths
        // name the same stored list.
        expander.path = "Audio204261/playlist_679668_614192_204261";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio204261_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204261_track_files);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204261_track_titles);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204261_track_descriptions);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204261_track_types);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio204261_playlist.json");
        // The same file name is used by load, expand and save, so the next startPlaylistLoad can
        // read what this expansion saves.
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Opens the refresh action now or, before the menu exists, marks it for
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Saves in the background: the static slot is set to playlist and the manager writes it to
     * Audio204261_playlist.json. onStop skips this call while the manager reports a save still
     * running.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.SAVE", null, Audio204261.this, Audio204261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio204261_playlist.json");
        // Put the current playlist in the playlist manager
        // so it will be available to the save method.
        Audio204261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list. Then it scrolls to
     * the saved position and, if refreshPending is set, starts track 0.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204261));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The scroll position comes from this activity's own preferences file, written by
            // savePlaylistState, not from the shared mode preferences; it is 0 when nothing was
            // saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 only when the service is stopped, or paused on a different list; a
            // service playing, or paused on this list, is not interrupted. The flag is cleared
            // either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean serviceIsPlayingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingThis)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The argument is sent as the maximum age in milliseconds. onCreate and onRestart pass
     * DAY_IN_MILLIS (24 h); onCreate passes 0 when track info was pending. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        // Reads from Audio204261_playlist.json, the same file that startPlaylistExpand and
        // savePlaylistFile have written.
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.LOAD", null, Audio204261.this, Audio204261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio204261_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Checks in order: mounted external storage, a list, a valid position, a track that is not a
     * live stream, and telephony for the ringtone type. Each failure shows a toast and stops, and
     * only an item that passes all of them reaches SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // getRingtoneTypeName throws for any type other than the three RingtoneManager types, so
        // callers pass only those.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    Audio204261.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // An out-of-range position leaves item null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(
                            Audio204261.this,
                            getString (R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasTelephonyNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    Toast.makeText(
                            Audio204261.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    // The service gets the item, the list's folder and the type;
                    // SetRingtoneService broadcasts its outcome under the actions
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(Audio204261.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(
                        Audio204261.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio204261.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Wires up the views and restores saved state. It then either waits on a load already running,
     * starts a load of the saved list, or builds the list straight from resources; the service is
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio204261_activity_title);

        // Inflate the music controls stub.
        ViewStub controlStub = findViewById(R.id.music_controls);

        // The control layout is inflated into the stub before any control is looked up, because
        // the buttons below live in music_controls.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id given in its own layout instead of one set
            // on the stub.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Connect playback buttons.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
            // their visibility on every state change.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next and the two mode indicators share onClick, which dispatches on the view id.
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in the receivers, so the layout must
        // provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because savePlaylistState reads the first visible
        // row from it and refreshAdapter scrolls it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is resolved once and later supplies the label for the share text fallback.
        if (themeId == -1) {
            themeId = LabelResolver.getLabelId(this);
        }

        // True when track info was being shown or fetched before recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastFailedUrl is restored so that isNewUrl gives the same answer after recreation as
            // before it.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch item, or a dialog that was showing, counts as pending track info,
            // which changes the load's max age below.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once; a null saved value leaves the view
            // untouched.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-action flags are restored so onCreateOptionsMenu rebuilds the menu the
            // way it was.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // refreshPending starts false on each creation; when it is true, refreshAdapter or
        // onServiceConnected start track 0 and clear it.
        refreshPending = false;

        // Check for a list that is already being loaded.
        if (Audio204261_PlaylistManager.isLoading(Audio204261.this)) {
            // A load already running continues and no new one starts; its reply reaches the
            // receiver registered in onStart. On a fresh start the refresh flags are worked out
            // again from the resource arrays; otherwise the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(Audio204261.this, R.array.Audio204261_track_types, R.array.Audio204261_track_files);
                playlistExpandable = needRefreshAction;
            }

            // During an expansion the refresh action is reopened at once, or deferred until the
            // menu exists.
            if (Audio204261_PlaylistManager.isExpanding(Audio204261.this)) {
                showRefreshAction();
            }
        } else {
            // No load is running, so the track types and files decide whether the list goes
            // through the manager.
            playlistExpandable = Playlist.isExpandable(Audio204261.this, R.array.Audio204261_track_types, R.array.Audio204261_track_files);

            // Attempt to load a saved playlist.
            if (playlistExpandable) {
                // Expandable lists always get the refresh menu item.
                needRefreshAction = true;
                // DAY_IN_MILLIS is 24 hours. 0 is passed when track info was showing or being
                // fetched.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                // showingTrackInfo is already part of trackInfoPending, so the test comes down to
                // !trackInfoPending; a fresh start, with trackInfoPending false, asks for a saved
                // list at most a day old.
                startPlaylistLoad(maxAge);
            } else {
                // Lists that are not expandable are built at once from the four arrays, with the
                // same path as startPlaylistExpand, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio204261/playlist_679668_614192_204261";
                expander = expander.fromResources(Audio204261.this, R.array.Audio204261_track_files, R.array.Audio204261_track_titles, R.array.Audio204261_track_descriptions, R.array.Audio204261_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // refreshPending is false here, so refreshAdapter only shows the list;
                // onServiceConnected hands it to the service once bound.
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Set output to the music stream since
        // we will be controlling playback from this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon color from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Builds the menu from audio_list_options_menu, removes the share and refresh items that are
     * not wanted, and replays a refresh action that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                // refreshMenuItem was set just above, so showRefreshAction expands it now and
                // clears progressStartPending.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument onCreateOptionsMenu, passing the same inflater
        // and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries from the preference modes each time the menu opens, so a
        // change made with the indicator buttons shows up here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL ticks shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Both shuffle cases return false, so the base class also
     * receives those items, and a repeat item chosen with no list also falls through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's loaded track: its now-playing text unless that
                // is the no_track text, plus the uri for a remote item. With no loaded track, our
                // list's current item goes through buildNowPlayingText.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the theme label, for example when the
                // loaded track's title is the no_track text and the track is not remote.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, LabelResolver.getLabel(this, themeId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and cursor are stored before the list is expanded again.
                savePlaylistState();
                startPlaylistExpand();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Always shows the no_current_track toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets defaultIconColor and accentColor, then tints the player: the buttons, title and time
     * labels get the default color, and the two mode indicators get the accent color.
     */
    private void applyThemeColors(int iconColor) {
        // A value of -1 means the icon color comes from the toolbar theme.
        if (iconColor == -1) {
            // With -1, defaultIconColor becomes the text color of the theme named by
            // toolbar_theme; if that attribute resolves to 0, the previous value stays.
            int iconThemeAttribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (iconThemeAttribute != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, iconThemeAttribute));
            }
        } else {
            defaultIconColor = iconColor;
        }

        // accentColor starts equal to the default color and stays so unless the toolbar theme
        // supplies an indicator color.
        accentColor = defaultIconColor;

        int toolbarThemeAttribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0) {
            accentColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, toolbarThemeAttribute), defaultIconColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get accentColor here, but updateRepeatIndicator and
        // updateShuffleIndicator retint them according to the current mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Audio";
    }

    /**
     * Always returns false, so setAutoPlay(needsSave()) passes false.
     */
    private static boolean needsSave() {
        return false;
    }

    /**
     * Applies the mode to the service, to our list, to the icon and to the shared preferences, in
     * that order, then shows msg if there is one; menu selections pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // The modes live in one named preferences file shared with getRepeatMode and the shuffle
        // methods, separate from the per-activity file that holds the scroll position; commit
        // writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored name decides, with OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        // The list, the service and then OFF are consulted only when no mode came from the
        // preferences.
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
     * Sets the mode on our list, shuffling and redrawing it for SHUFFLE, then on the service's
     * list, then updates the icon and stores the mode. Switching to SEQUENTIAL only changes the
     * mode field and reorders neither list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshAdapter();
            }
        }

        Playlist listFromService = null;
        if (audioService != null) {
            listFromService = audioService.getPlaylist();
        }
        if (listFromService != null) {
            listFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // Skipped when hasSameOrder reports that the service list matches the
                    // activity's list, which has just been shuffled.
                    shouldShuffle = !listFromService.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    listFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * Counterpart of getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL when nothing is
     * stored and the same valueOf rule for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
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
     * A single Toast is reused, so each new message replaces the text of the last one instead of
     * queuing another toast.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OFF, and any other value, show the plain repeat icon in the accent color; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both ending in the default icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE changes only the tint, to the
     * default color, and keeps whatever icon the button shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service, then redraws the list if any record changed. activity must be assigned before
     * execute, because doInBackground and onPostExecute read it directly.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio204261 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            boolean needsRefresh;

            // Without a list or a bound cache service there is nothing to check, and the task
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Holds isCachingEnabled(). A downloaded record is cleared when this is false
                // or when the cached file is missing.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                // When auto-download is on, records still QUEUED are started as background
                // downloads below.
                boolean prequeueFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, activityIsSameAsService is false, so
                    // every PLAYING or STREAMING record in ours is set to STOPPED and no play
                    // state is written.
                    boolean activityIsSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activityIsSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalCount = activity.playlist.size();
                    needsRefresh = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < totalCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isLastPlayedTrack = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

                                // Clear download records whose file is no longer valid.
                                if (cacheItem.downloaded && (!cachingEnabled || !activity.isCachedFile(fileUri))) {
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState cachedTrackState = cacheItem.state;
                                // A QUEUED record is downloaded only for a downloadable item that
                                // is not a live stream; the two false arguments match the
                                // background download used by the context menu.
                                if (prequeueFiles && cachedTrackState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cachedTrackState == CacheItem.CacheState.PLAYING || cachedTrackState == CacheItem.CacheState.STREAMING)
                                        && (!activityIsSameAsService || !isLastPlayedTrack)) {
                                    // The track is marked as playing but the service is playing something else.
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED
                            // whatever its record said; a stopped service leaves it unchanged.
                            if (activityIsSameAsService && isLastPlayedTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not available.
                    // Check only for downloaded cache records.
                    int totalCount = activity.playlist.size();
                    // Without the service only the downloaded records are checked; play states are
                    // left as they are.
                    needsRefresh = false;
                    for (int i = 0; i < totalCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.audioCacheService.hasItem(fileUri)
                                    && activity.audioCacheService.getItem(fileUri).downloaded
                                    && (!cachingEnabled || !activity.isCachedFile(fileUri))) {
                                activity.audioCacheService.setDownloaded(fileUri, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                needsRefresh = false;
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task, or a pass that changed no record, redraws nothing.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the track position;
        // onContextItemSelected reads both back and matches the groups by their CTX_* cases.
        if (playlist != null && playlist.isValidIndex(position)) {
            // The header shows the item's title and the track-info entry is added only for a
            // non-null item; a null item still gets the other entries under the generic title.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Show track title as context menu header.
                menu.setHeaderTitle(item.title);
                menu.add(CTX_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone network; notification, alarm and
            // share depend on their flags alone.
            if (ringtoneAllowed && hasTelephonyNetwork()) {
                menu.add(CTX_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CTX_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CTX_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CTX_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephonyNetwork() {
        TelephonyManager tm = (TelephonyManager) Audio204261.this.getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns the localized name used in the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Below Android M no runtime check is made and the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /*
     * Used by context menu to
     * represent the requested type
     * and track index when the settings
     * permission request generates ActivityResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both fields means no request is pending. pendingPermissionRequest holds a PERM_SET_*
     * type and pendingSetPosition holds the track position.
     */
    private int pendingSetPosition = -1;

    /**
     * Both buttons share one listener, which tells them apart by which; dismissing the dialog with
     * back or an outside touch goes to onCancelHandler instead.
     */
    private void showPermissionRationale (
        final String rationale,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelHandler
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio204261.this);
        builder.setMessage(rationale);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * page and the answer comes back in onActivityResult, while Cancel or a dismiss clears the
     * pending request.
     */
    private void requestSettingsPermission(int requestType, int position) {
        // Assign state to retain while waiting for the response.
        pendingPermissionRequest = requestType;
        pendingSetPosition = position;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingSetPosition = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev614192.app679668"));
                        startActivityForResult(intent, REQUEST_APP_PERMISSION_SETTING);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingSetPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingSetPosition = -1;
            }
        };

        showPermissionRationale(rationale, listener, cancelListener);
    }

    /**
     * Second step of setting a sound. With storage permission already granted, the sound is set at
     * once and the pending values are cleared. Otherwise the system request is made, after a
     * rationale dialog when the platform asks for one, and the answer comes back in
     * onRequestPermissionsResult under setType.
     */
    private void requestStoragePermissionForSet(final int setType, int position) {
        // Assign state to retain while waiting for the response.
        pendingPermissionRequest = setType;
        pendingSetPosition = position;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSetPosition = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // Permission has been explained.
                                // Show the system dialog and wait.
                                ActivityCompat.requestPermissions(Audio204261.this, new String[]{permission}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingSetPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSetPosition = -1;
                    }
                };

                showPermissionRationale(rationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio204261.this, new String[]{permission}, setType);
            }
        } else {
            // Compared with the PERM_SET_* constants.
            switch (setType) {
                case PERM_SET_RINGTONE:
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_SET_NOTIFICATION:
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_SET_ALARM:
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSetPosition = -1;
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set in
     * onCreateTrackContextMenu; an item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            handled = true;
            int type = item.getGroupId();

            switch (type) {
                case CTX_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Example, alarm on row 5 without write-settings access:
                        // requestSettingsPermission(3, 5) stores 3 and 5, the settings page
                        // returns, onActivityResult calls requestStoragePermissionForSet(3, 5),
                        // and once storage is granted setRingtoneFromItem(5, TYPE_ALARM) runs.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERM_SET_RINGTONE, index);
                        } else {
                            requestSettingsPermission(PERM_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CTX_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERM_SET_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(PERM_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CTX_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERM_SET_ALARM, index);
                        } else {
                            requestSettingsPermission(PERM_SET_ALARM, index);
                        }
                    }
                    break;
                // Shares the row's buildNowPlayingText through a plain-text ACTION_SEND; with no
                // list or no item a toast is shown instead and nothing is sent.
                case CTX_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                        Audio204261.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio204261.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case CTX_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;

                            showDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // With the cache service bound, the download starts directly with the last flag
                // true; otherwise a DOWNLOAD intent with AUTOPLAY true starts the service. Live
                // streams and items that are not downloadable are skipped.
                case CTX_DOWNLOAD_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, Audio204261.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as download-now, but with the last flag and AUTOPLAY false.
                case CTX_DOWNLOAD_BACKGROUND:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Tell the cache service to background-download the media file.
                                Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, Audio204261.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case CTX_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CTX_PLAY:
                    playTrackAt(index);
                    break;
                case CTX_ADD_NEXT:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case CTX_PAUSE_NEXT:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getActionPause(), null, Audio204261.this, audioService.getClass()));
                        }
                    }
                    break;
                case CTX_STOP_NEXT:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getActionStop(), null, Audio204261.this, audioService.getClass()));
                        }
                    }
                    break;
                // Restart seeks the service to 0 when the row is its current track. With the cache
                // service bound, the stored progress for the row's key is reset to 0 as well, and
                // the rows are redrawn only when something changed.
                case CTX_RESTART_NEXT:
                    if (audioService != null && playlist != null) {
                        boolean needsUiUpdate;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            needsUiUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            needsUiUpdate = true;
                        } else {
                            needsUiUpdate = false;
                        }
                        if (needsUiUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, when it is unbound, to
                // AudioCacheService as a DELETE intent carrying the item's uri.
                case CTX_FILE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DELETE", null, Audio204261.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    // Handles the result of a request for a permission
    // that has required the user to grant approval from
    // the device settings page.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings page result is handled. If access is now granted, the pending
        // set continues with the storage step; otherwise the pending values are dropped.
        // canWriteSettings decides, not resultCode.
        boolean canContinue;

        switch (requestCode) {
            case REQUEST_APP_PERMISSION_SETTING:
                canContinue = canWriteSettings();
                if (canContinue) {
                    // User has enabled the permission. Try again.
                    if (pendingPermissionRequest != -1 && pendingSetPosition != -1) {
                        requestStoragePermissionForSet(pendingPermissionRequest, pendingSetPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingSetPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a sound type and sets it from pendingSetPosition if the first
     * result is granted; an empty result array, as after an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted;

        switch (requestCode) {
            case PERM_SET_RINGTONE:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_SET_NOTIFICATION:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_SET_ALARM:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    setRingtoneFromItem(pendingSetPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared whatever the outcome, including for codes passed on to
        // the base class.
        pendingPermissionRequest = -1;
        pendingSetPosition = -1;

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 keeps the current background of the controls; the icon colors are applied
     * either way, and an iconColor of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Saves the scroll position, playback state and current index to this activity's preferences
     * on every pause.
     */
    @Override
	protected void onPause() {
	    super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Writes the track-info fields and flags that onCreate reads back. GettingTrackInfo is written
     * only while a fetch is pending, and the scroll offset only while the dialog is showing and
     * its view exists, so onCreate otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Cancels any running info fetch and stops blinking; the service reference is dropped here,
     * and the unbinding was already done in onStop.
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

    /**
     * Undoes onStart: it saves an expandable list unless a save is running, cancels the cache
     * task, unbinds, unregisters the three receivers and forgets cached views.
     */
    @Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio204261_PlaylistManager.isSaving(Audio204261.this)) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

		// Unbinds even when the connection is still pending, so a binding started in onStart never
		// outlives the stop.
		if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after a restart, and a null trackTitleView lets
        // updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and drops any deferred request to open it.
        hideRefreshAction();
	}

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Writes listIndex always, and playerState and currentTrack only when a list exists, to this
     * activity's own preferences; refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Store the first visible item.
            // This will preserve the scroll position when the app is closed and reopened.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, so 0
            // is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returning to a stopped screen refreshes an expandable list from the manager's last status:
     * EXPANDED expands again, SAVED asks for the saved file with a one-day max age, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio204261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	/**
	 * Binds the playback service with a START intent and registers the service, ringtone and
	 * playlist receivers once each, then refreshes the seek bar, which stays disabled while no
	 * service is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        streamMode = PodcastPreferences.getStreamType(Audio204261.this);

        // Bind the background service.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev614192.app679668.audio.action.START", null, Audio204261.this, AudioService.class);
            // Tell service that we are playing music.
            startIntent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
            // setup.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register local tone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register local playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // On a first start the service is not connected yet, so the bar is disabled here;
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
	}

    /**
     * Copies the service position into the bar and label, then reposts itself one second later
     * while the service is playing; once playback stops the chain ends until updateSeekBar posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up again and enables it only for the list the service is playing. It then sets
     * the max from the duration, shows the position and total time, and installs a seek listener;
     * when the service is on another list the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The max is the service's duration, so progress values and seekTo use the
                    // service's position units directly.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int playbackDuration = audioService.getDuration();
                    if (playbackDuration != -1) {
                        setTotalTimeText(TimeFormat.format(playbackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // list is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Playing shows the pause button; any other state shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Points the service at a newly loaded or expanded list without losing its place. If the
     * service already holds a list that is neither this activity's list nor the same list as
     * source, it is left alone and never receives source. Otherwise the service always ends up
     * with source and pendingSeekPosition 0.
     */
    private void reconcilePlaylist (Playlist source) {
        // Nothing happens without a service or a list; a service with no list simply receives
        // source below.
        if (audioService != null && source != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();

                // At both receiver call sites playlist has already been set to source, so this
                // compares the service's list with the new list itself; an identical list skips
                // the track search.
                if (!activePlaylist.isIdenticalTo(playlist)) {
                    if (!activePlaylist.isSameAs(source)) {
                        // The active playlist belongs to the service only.
                        return;
                    }

                    // Find the service's current track in the new list.
                    int currentTrackIndex = activePlaylist.getCurrentIndex();
                    // If the service's list has a valid current index whose item is the service's
                    // current item, that index is used in source; otherwise the track is looked up
                    // in source by item, then by uri. For example, b.mp3 found at index 2 of
                    // source gives 2.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        currentTrackIndex = -1;
                        if (currentTrack != null) {
                            currentTrackIndex = source.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = source.indexOfUri(currentTrack.uri);
                            }
                        }
                    }

                    // A track that is not found leaves -1, and source keeps its own cursor.
                    if (source.isValidIndex(currentTrackIndex)) {
                        source.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copy the service state either way.
                source.playbackState = audioService.getState();
            }

            audioService.setPlaylist(source);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Unlike updateSeekBar, this keeps a cached bar and changes neither its max nor its enabled
     * state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Called when playback pauses: the time label blinks from then on, as in the other screens.
    private void startBlinking () {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    // Called in every other state: the blinking ends and the time label shows.
    private void stopBlinking () {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows the pause button only while the current playlist is playing.
    private void updatePlayPauseButtons(boolean shouldShowPause) {
        // A request to show pause is honoured only for the list the service is playing, so
        // playback of another list leaves the play button showing here.
        boolean showPause = shouldShowPause && isPlayingCurrentPlaylist();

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
     * With the refresh item present, its action view opens and any deferred request is cleared;
     * before the menu exists, the request waits in progressStartPending.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Start animation when the next onCreateOptions is called.
            progressStartPending = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Play hands our list to the service and plays its current index; pause and stop go to the
     * service. Prev and next step the service when it plays this list and otherwise only move our
     * cursor, and the indicators cycle the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;

                    Intent intent = new Intent(audioService.getActionPlay(), null, Audio204261.this, audioService.getClass());
                    // With no list the index sent is 0; a list with no current index sends its -1
                    // to the service as is.
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev steps the service only when it plays this list; otherwise our cursor moves
                // back and the rows are redrawn with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio204261.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        Audio204261.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, two taps
                // starting from OFF end on ALL_TRACKS.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates each managed dialog once; its contents are filled each time it is shown, by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_GET_TRACK_INFO:
                ProgressDialog infoProgress = new ProgressDialog(Audio204261.this);
                dialog = infoProgress;
                infoProgress.setMessage(getString(R.string.getting_track_info));
                infoProgress.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and removes the dialog, so the next
                // showDialog builds and prepares a new one.
                infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DLG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = LayoutInflater.from(Audio204261.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio204261.this);
                builder.setTitle(R.string.track_info);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is not recorded as
                // showing at the next save.
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the dialog fields from the item and any stream result. The title gains the stream's
     * song title, and a status block lists online state, current, peak and maximum listeners, and
     * bitrate; without a result only the item's title and description remain.
     */
    private void populateTrackInfo (AudioItem item, ExpandResult result) {
        if (result != null && result != ExpandResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Append the stream title to the item's title.
            if (result.getSongTitle().length() > 0) {
                // Example: item title Radio and song title Tune give "Radio", two line separators,
                // then "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();

            // Any non-zero status reads as online.
            if (result.status != 0) {
                sb.append(getString(R.string.metadata_status_online));
            } else {
                sb.append(getString(R.string.metadata_status_offline));
            }
            sb.append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callback. It clears the task state at once, then, on the handler's
     * thread, swaps the progress dialog for the info dialog.
     */
    void showTrackInfoAsync (final AudioItem item, final ExpandResult result) {
        // Done with the task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GET_TRACK_INFO);
                    populateTrackInfo(item, result);

                    // A new result starts the description at the top. showingTrackInfo must be
                    // true before showDialog, because onPrepareDialog fills nothing otherwise.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Runs each time a managed dialog is shown: DLG_TRACK_INFO copies the stored fields into the
     * view, and DLG_GET_TRACK_INFO starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO:
                // Each section, with its heading and divider, is shown only when its text is
                // non-empty; an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView;
                    View headerLine;
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    headerLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }


                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Restore the saved scroll position.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GET_TRACK_INFO:
                // The item is captured in a final local for the callbacks, which may run after
                // pendingTrackInfoItem has been cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream is queried only when its URL differs from lastFailedUrl.
                        // Otherwise the dialog shows the item's own details.
                        if (isNewUrl(item.uri)) {
                            // DownloadHelper is executed with the stream's uri; a uri equal to
                            // lastFailedUrl, or a null uri, skips it and shows the item's own
                            // details at once.
                            pendingTrackInfoItem = item;

                            InfoCallback taskListener = new InfoCallback() {
                                @Override
                                public void onTrackInfo(ExpandResult result) {
                                    showTrackInfoAsync(item, result);
                                }
                            };

                            DownloadHelper shoutcastTask = new DownloadHelper(taskListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfoAsync(item, ExpandResult.empty());
                        }
                    } else {
                        // Launch info task.
                        pendingTrackInfoItem = item;

                        InfoCallback taskListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(ExpandResult result) {
                                showTrackInfoAsync(item, result);
                            }
                        };

                        // Assets are opened under the playlist folder when one is set; for
                        // example, folder audio and url a.mp3 give audio/a.mp3. A dialog restored
                        // before an expandable list has loaded again has no folder yet.
                        if (item.isAsset()) {
                            // Asset items are opened with AssetManager.openFd. A failure is
                            // reported by posting an empty result, so the progress dialog is still
                            // replaced.
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
                            trackInfoTask = assetTask;
                            try {
                                String resolvedPath = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    resolvedPath = folderPath + "/" + resolvedPath;
                                }
                                assetTask.execute(getAssets().openFd(resolvedPath));
                            } catch (IOException e) {
                                // The task fields are cleared here, before the posted call, and
                                // showTrackInfoAsync clears them again.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Show the item's own details without metadata.
                                            showTrackInfoAsync(item, ExpandResult.empty());
                                        }
                                    });

                                }
                            }
                        } else {
                            // Other items are handed to LocalTrackInfoTask by their uri.
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(taskListener);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a posted call removes the
                    // progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DLG_GET_TRACK_INFO);
                            }
                        });

                    }
                }
                break;
            default:
                break;
        }
    }
}
