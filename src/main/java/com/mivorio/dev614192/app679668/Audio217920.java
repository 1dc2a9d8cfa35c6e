/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play/pause, previous/next, seek, shuffle and repeat controls. The playlist comes from one
 * of two sources. One is the companion Audio217920_PlaylistManager service, which loads a saved
 * JSON file or expands resource arrays and reports back by broadcast. The other is a direct build
 * from the same resource arrays when the playlist is not expandable. Receivers registered in
 * onStart and unregistered in onStop feed playback state, position and title changes into the
 * views, and the service connection keeps the activity's playlist in step with the service's.
 * Shuffle and repeat modes persist in shared preferences and are applied to both the local and the
 * service playlist. Long-pressing a track offers track info, caching, sharing, and setting it as a
 * ringtone, notification or alarm sound behind a WRITE_SETTINGS then storage permission chain.
 */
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

public class Audio217920 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;

    /**
     * Stays -1 until onCreate resolves it through LabelResolver; the share actions then use the
     * resolved label as the fallback "listening to" text.
     */
    int labelResId = -1;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * caller in this class.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. It widens
     * to long when passed to loadPlaylist as the MAX_AGE_MILLISECS extra.
     */
    private static final int LOAD_MAX_PLAYLIST_AGE = (24 * 60 * 60 * 1000);
    /**
     * Used only with startActivityForResult for the system write-settings screen, so
     * onActivityResult can tell that screen's return apart from anything else.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Codes 1, 2 and 3 serve as both the permission request code and the choice of sound.
     * requestStoragePermission and onRequestPermissionsResult map them to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM in that order.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id carries
     * the playlist position. Each group id must therefore stay distinct from the others in this
     * list.
     */
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_CONTEXT_MENU = 2;
    private static final int ALARM_CONTEXT_MENU = 3;
    private static final int SHARE_CONTEXT_MENU = 4;
    private static final int TRACK_INFO_CONTEXT_MENU = 6;
    private static final int CACHE_PLAY_CONTEXT_MENU = 11;
    private static final int CACHE_CONTEXT_MENU = 12;
    private static final int STOP_CACHING_CONTEXT_MENU = 13;
    private static final int PLAY_CONTEXT_MENU = 14;
    private static final int RESUME_CONTEXT_MENU = 15;
    private static final int PAUSE_CONTEXT_MENU = 16;
    private static final int STOP_CONTEXT_MENU = 17;
    private static final int CLEAR_CACHE_CONTEXT_MENU = 18;
    private static final int REMOVE_FILE_CONTEXT_MENU = 19;
    /**
     * Dialog id for the indeterminate "getting track info" progress dialog. The finished track
     * info dialog uses the literal id 2 in showTrackInfo, onPrepareDialog and onCreateDialog.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * A value of -1 means no permission flow is pending. pendingPosition holds a playlist
     * position.
     */
    private int pendingRequestCode = -1;
    /**
     * Written together with pendingRequestCode at every assignment in this class, so the two
     * always describe the same pending request.
     */
    private int pendingPosition = -1;

    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared to the no_track string when playback
     * stops.
     */
    String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Created once by showToast and then reused, so quick repeated shuffle or repeat taps update
     * one toast's text instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Set only by onToolbarSwatchReady when it receives a real background color, and painted onto
     * the music controls container there.
     */
    private int toolbarColor;
    /**
     * Color for the play, pause, prev and next icons and the time and title text. applyThemeColors
     * replaces it from the toolbar theme or from the swatch icon color.
     */
    private int defaultColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state. The on states use
     * defaultColor, so color alone shows whether repeat-all is active, since it shares its icon
     * with off.
     */
    private int indicatorColor = -536870913;

    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected. shareMenuEnabled separately controls the toolbar
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each run of the blink runnable, so the current time label alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called. onStart and playTrack check both flags to avoid binding twice, and
     * onStop unbinds if either is set, even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on the thread that builds the activity. Track info callbacks post through it, so
     * their view and dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Preference file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position and playback
     * state go to getPreferences instead, which is a separate file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614192.app679668.AudioActivity";

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three receiver fields are non-null only between their registration in onStart and their
     * unregistration in onStop. The null checks there keep each registration single.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's view of the playlist. It is null until built in onCreate or delivered by the
     * playlist manager, and onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * When true, the next onServiceConnected or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    boolean resumeRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoad;
    private boolean cacheServiceBound;
    /**
     * Vertical scroll offset of the track info description. It is read from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These strings are the content of track info dialog 2. They are filled by showTrackInfo,
     * saved and restored through the bundle, and onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It must be set before
     * showDialog(GET_TRACK_INFO_DIALOG), because onPrepareDialog reads it to start the fetch. It
     * is saved as a parcelable so a pending fetch survives recreation.
     */
    AudioItem gettingTrackItem;

    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTaskBase trackInfoTask;
    /**
     * A live stream whose URI equals this value is not fetched again; isNewUrl sends it straight
     * to a title-only info view. It is saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True while info dialog 2 should be on screen. The dialog's OK and cancel handlers reset it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Chooses the playlist path: true means the manager service loads or expands the playlist,
     * false means onCreate builds it straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed; both
     * spinner helpers check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured at creation; it stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * The group id selects the action and the item id carries the playlist index, as set in
     * onCreateTrackContextMenu. Ringtone, notification and alarm first require WRITE_SETTINGS on
     * API 23 and later, then storage permission. onActivityResult continues the chain after the
     * system settings screen returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = true;
        int position = item.getItemId();
        // A position of RecyclerView.NO_POSITION (-1) cannot index the playlist, so such items go
        // straight to the base class.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case TRACK_INFO_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
							// Set before showDialog because onPrepareDialog for
							// GET_TRACK_INFO_DIALOG reads this field to choose and start the
							// fetch.
							gettingTrackItem = audioItem;

							showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case RINGTONE_CONTEXT_MENU:
                    if (ringtoneEnabled) {
                        // With settings already writable, the flow skips to the storage check.
                        // Otherwise the user first sees the write-settings screen. Example:
                        // long-press on track 5 on API 23 without the grant calls
                        // requestWriteSettingsPermission(1, 5). Then onActivityResult calls
                        // requestStoragePermission(1, 5), and a granted result calls
                        // setRingtone(5, TYPE_RINGTONE).
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, position);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, position);
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    break;
                case ALARM_CONTEXT_MENU:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;
                case SHARE_CONTEXT_MENU:
                    // The share text comes from buildNowPlayingText for the pressed item. A
                    // missing item or playlist shows a toast, and no share activity starts because
                    // shareIntent stays null.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case CACHE_PLAY_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly; otherwise the service is started with a DOWNLOAD
                        // intent. The direct call's third argument matches the AUTOPLAY extra of
                        // the intent path: true here, false for CACHE_CONTEXT_MENU.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case STOP_CACHING_CONTEXT_MENU:
                    // Stopping a download needs the bound cache service; there is no intent path,
                    // so without a binding the item is ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case CLEAR_CACHE_CONTEXT_MENU:
                    if ((audioService != null) && (playlist != null)) {
						boolean cleared;
						// If the pressed row is the service's current track in this same playlist,
						// playback is also rewound to 0 with autoplay off. Otherwise only the
						// stored progress is reset. Example: cache service unbound and a
						// non-current row gives cleared false, and the list is not redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.pendingSeekPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
							cleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
							cleared = true;
						} else
							cleared = false;

						if (cleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
                    }
                    break;
                case REMOVE_FILE_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Deletes the cached file directly through the bound cache service, or by
                        // starting the cache service with a DELETE intent that carries the URI.
                        if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
                    }
                    break;
                case PLAY_CONTEXT_MENU:
                    // PLAY and RESUME both go through playTrack, which hands the playlist to the
                    // service and asks it to play this index.
                    playTrack(position);
                    break;
                case RESUME_CONTEXT_MENU:
                    playTrack(position);
                    break;
                case PAUSE_CONTEXT_MENU:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the pressed row is the service's current
                        // track in the same playlist. A long-press on any other row does nothing.
                        boolean pausingCurrentItem = false;
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(position))
                                pausingCurrentItem = true;
                        if (pausingCurrentItem) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
				case STOP_CONTEXT_MENU:
					if ((audioService != null) && (playlist != null)) {
						boolean stoppingCurrentItem = false;
						if (playlist.isSameAs(audioService.getPlaylist()))
							if (playlist.isCurrentIndex(position))
								stoppingCurrentItem = true;
						if (stoppingCurrentItem) {
							audioService.pendingSeekPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
                default:
                    done = super.onContextItemSelected(item);
                    break;
            }
        } else
            done = super.onContextItemSelected(item);

		return done;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class MetadataCallback implements InfoCallback {
        Audio217920 activity;
        AudioItem audioItem;

        protected MetadataCallback(Audio217920 audioActivity, AudioItem item) {
            activity = audioActivity;
            audioItem = item;
        }

        @Override
        public void onTrackInfo(final ExpandResult info) {
            // The callback only routes the result. showTrackInfo posts the dialog work through the
            // activity's handler, so this method may be called from a background task.
            if (activity != null)
                activity.showTrackInfo(audioItem, info);
        }
    }

	public class HtmlCallback implements InfoCallback {
		Audio217920 activity;
		AudioItem audioItem;

		protected HtmlCallback(Audio217920 audioActivity, AudioItem item) {
			activity = audioActivity;
			audioItem = item;
		}

		@Override
		public void onTrackInfo(final ExpandResult info) {
			// Used for live streams fetched with DownloadHelper, while MetadataCallback serves
			// asset and local files. Both route to the same showTrackInfo.
			if (activity != null)
				activity.showTrackInfo(audioItem, info);
		}
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class sets up the window; this class supplies audio_main through its
        // setContentView override. The steps below then inflate the controls, wire the buttons and
        // the list, restore saved state, choose the playlist source, and apply theme colors last,
        // once all views exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217920_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to NO_ID, the inflated root keeps the id from its own
			// layout instead of one assigned by the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updateControlButtons swaps their visibility on
		// every state change; the other buttons are only wired once.
		if (playButton == null)
			playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own bounds, so it
        // skips relayout of the parent on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1)
			labelResId = LabelResolver.getLabelId(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
			// Keys here must match those written in onSaveInstanceState. Missing keys come back as
			// null, false or the given default 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was showing; it decides the load
            // age below.
            gettingTrackInfo = (gettingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text immediately, so the controls are not blank while the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            gettingTrackInfo = false;

        resumeRefresh = false;

        // When the manager is already loading or expanding, nothing new is started; its broadcast
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio217920_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217920_track_types, R.array.Audio217920_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A track info dialog being restored forces a fresh load.
                long maxAge;
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = LOAD_MAX_PLAYLIST_AGE;
                else
                    maxAge = 0l;

                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the
                // receiver answers by calling expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It uses the same path as expandPlaylist and the stored shuffle and repeat modes,
                // and the adapter gets it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio217920/playlist_679668_614192_217920";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio217920_track_files, R.array.Audio217920_track_titles, R.array.Audio217920_track_descriptions, R.array.Audio217920_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the bundle supplied no flags, so they are computed here. On
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217920_track_types, R.array.Audio217920_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the options menu does not exist yet, showRefreshProgress only records the request
            // in startProgressWhenReady.
            if (Audio217920_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentLayout);

        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = windowMgr.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take colors from the toolbar theme, because no palette
		// swatch has been delivered yet.
		applyThemeColors(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon when sharing is on, and
        // removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
			// The captured item is what showRefreshProgress and hideRefreshProgress expand and
			// collapse. Pending progress requested before the menu existed is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // The base overload takes the inflater and the filled menu; the result of this method is
        // whatever it returns.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shufffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shufffleMenuItem != null) {
			SubMenu shuffleMenu = shufffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int selectedMenuItem;

				// Any shuffle mode other than SEQUENTIAL checks the "on" entry. Example: a stored
				// PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					selectedMenuItem = R.id.shuffle_mode_off;
				else
					selectedMenuItem = R.id.shuffle_mode_on;

				MenuItem item = shuffleMenu.findItem(selectedMenuItem);

				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int selectedMenuItem;

				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Example: a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single; an
				// unmatched value falls back to repeat_mode_off.
				switch (repeatMode) {
					case OFF:
						selectedMenuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedMenuItem = R.id.repeat_mode_all;
						break;
					default:
						selectedMenuItem = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem(selectedMenuItem);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
            case R.id.share:
                // Share text priority: first the service's now-playing text when a track is loaded
                // and the text is not the no_track placeholder, with the URI appended for remote
                // items; then the playlist's current item; finally the app label. Example: title
                // "Song" on a remote item gives the listening_to text for "Song", then a space and
                // the URI.
                String msg = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                savePlaylistState(); // So we can start from same position on refresh.
                // The spinner shows at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
                // it again.
                expandPlaylist();
                break;
            case R.id.stop:
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items return false, so the base class's onOptionsItemSelected also sees
				// them. Repeat items do the same only when there is no playlist.
				done = false;
				break;
            case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
				break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    done = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    done = false;
                break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
                    done = false;
				break;
            case R.id.goto_current_track:
				// Jumping to the current track is not done here; the item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
            default:
                done = false;
                break;
        }

		return done || super.onOptionsItemSelected(item);
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef is dereferenced and cast;
            // serviceBound is set only after that succeeds.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity connects starts the time label blinking,
            // as the Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist presentPlaylist = audioService.getPlaylist();
                // An empty service is handed this playlist without autoplay. If the service
                // already holds the same playlist, the activity adopts the service's instance so
                // both share one current index and state, and the adapter is pointed at it. A
                // different playlist in the service is left untouched.
                if ((presentPlaylist == null) || (presentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(presentPlaylist)) {
                        playlist = presentPlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (audioListAdapter != null)
                            audioListAdapter.setPlaylist(presentPlaylist);
                    }
                }
                // Consumes a pending resumeRefresh by starting track 0 now that the service
                // exists.
                if (resumeRefresh) {
                    playTrack(0);
                    resumeRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is given this activity's cache file name as soon as it connects.
            audioCacheService.setPendingCache("Audio217920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending load cannot complete without the cache service, so it is dropped.
            pendingLoad = null;
        }
    };

    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217920_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio217920/playlist_679668_614192_217920";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();

        // A skeleton playlist carrying the current modes and the same path as onCreate is
        // published through the manager's static holder before the EXPAND intent starts. The four
        // array ids and the JSON file name tell the manager what to expand and where to save, and
        // SAVE_AFTER_EXPANDING is true.
        Playlist currentPlaylist = playlistExpander.build();
        Audio217920_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217920_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217920_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217920_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217920_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217920_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshProgress();
    }

    private void loadPlaylist(final long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.LOAD", null, this, Audio217920_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217920_playlist.json");
        // maxAge is in milliseconds: LOAD_MAX_PLAYLIST_AGE for a normal start, or 0 when a track
        // info dialog is being restored.
        loadPlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.SAVE", null, this, Audio217920_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", "Audio217920_playlist.json");
        // The playlist to save is published through the manager's static holder before the SAVE
        // intent starts, so the order of these two lines matters.
        Audio217920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void savePlaylistState() {
        // Save playlist position information.
        int position;

        if (layoutManager != null) {
			// Stores the first fully visible row under "listIndex", with 0 when none is fully
			// visible, and refreshAdapter scrolls back to it. The playback state name and current
			// index are stored as well when a playlist exists. commit writes synchronously.
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			// The local playlist is reshuffled and redrawn first. The service's playlist is
			// reshuffled only when its order differs from the local one. Example: after
			// onServiceConnected both share one instance, so hasSameOrder is true and the list is
			// not shuffled a second time.
			playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshAdapter();
            }
        }

        Playlist actualPlaylist;
        if (audioService != null)
        	actualPlaylist = audioService.getPlaylist();
        else
			actualPlaylist = null;

		if (actualPlaylist != null) {
			actualPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null)
					reshuffle = !actualPlaylist.hasSameOrder(playlist);
				if (reshuffle)
					actualPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The stored name is what getShuffleMode reads back. The toast is only shown for
				// the indicator button; menu items pass null.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null)
			showToast(toastMessage);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The service gets the mode through its setter and the local playlist through its field,
        // so both follow the new mode even when they are different instances.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

        if (toastMessage != null)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode()  {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

	private Playlist.RepeatMode getRepeatMode()  {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and local playlist both exist and Playlist.isSameAs matches
        // them. Most control and broadcast handling is gated on this.
        boolean playingCurrentPlaylist = false;
        if (audioService != null)
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                playingCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);
            }
        return playingCurrentPlaylist;
    }

	/**
	 * Null URLs never count as new, and a URL equal to lastFailedUrl does not either.
	 */
	private boolean isNewUrl(String url) {
		boolean changed = false;
		if ((url != null) && !url.equals(lastFailedUrl))
			changed = true;
		return changed;
	}

	private boolean hasCachedFile(String uri) {
		// Needs the bound cache service and a non-empty URI, and then checks the disk, so
		// CacheCheckTask calls it from its background thread.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
	}

	void showTrackInfo(final AudioItem audioItem, final ExpandResult info) {
		// Task state is cleared at once, so a cancel arriving after the result no longer targets
		// this fetch. The view work is posted to the handler because callers may be off the UI
		// thread.
		trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is not restored
                    // on recreation.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    if ((info == null) || (info == ExpandResult.empty())) {
                        // With no info, only the track title is shown and the empty shoutcast
                        // string hides that section. Example: track "Radio" with song title "Tune"
                        // gives "Radio", two line separators, then "Tune".
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        String status;
                        // Any non-zero status is shown as online.
                        if (info.status != 0)
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners  = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines joined by the platform separator: status, current/unique
                        // listeners, peak, max and bitrate.
                        trackInfoShoutcast = status + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
					}
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll offset resets so new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    private void showRefreshProgress() {
        // Without a menu item the request is remembered, and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even when the item is missing, so a stale request is not replayed by
        // the next menu creation.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop nulls the field. The bar is enabled only
        // while the service plays this playlist, and its max is the track duration in
        // milliseconds.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrack or onStop, so the title is refreshed
                    // from the service in that case.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int msec = audioService.getCurrentPosition();
                    // A position of -1 means none is available and shows as 0 and "0:00". While
                    // playing, progressUpdater is scheduled one second out and keeps rescheduling
                    // itself.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormat.format(msec));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code or broadcasts does not echo
                        // back to the service, and a drag seeks only when this playlist is the one
                        // playing.
                        if (fromUser)
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
							}
						}
                });

                updateControlButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    private void setCurrentTime(final String currentTime) {
        // Both time setters look up their view once and then reuse it, and they do nothing when
        // the layout lacks the view.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private BlinkController blinkHandler = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each run flips the label. Example: blinkVisible false hides the view and sets the
            // flag true, and the next run shows it again. Started when paused, stopped on
            // Preparing, Playing, Stopped and onDestroy.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updateControlButtons(boolean play) {
        boolean playing = false;
        // play=true counts as playing only when the service plays this playlist. Exactly one of
        // play and pause ends up visible.
        if (play)
            if (isPlayingCurrentPlaylist())
                playing = true;

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
	}

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // Off uses indicatorColor and both repeat-on states use defaultColor. ALL_TRACKS and
            // OFF share one icon, so color alone tells them apart, while ONE_TRACK has its own
            // icon.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle-on keeps the current drawable and only recolors it with defaultColor.
                case SHUFFLE:
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing. The chain ends
            // once playback stops or onStop nulls seekBar. A position of -1 shows as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio217920.this.progressUpdater, 1000);
                }
            }
        }
    };

    private void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the view is absent, so the text still reaches the bundle
		// and the stop-state checks.
		statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices such as NO_POSITION are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Entries are added only for valid indices. The index is the item id that
        // onContextItemSelected reads back as the position. Track info needs a non-null item, and
        // ringtone also needs telephony.
        if (playlist != null)
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(TRACK_INFO_CONTEXT_MENU, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && hasPhoneFeature())
                    contextMenu.add(RINGTONE_CONTEXT_MENU, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    contextMenu.add(NOTIFICATION_CONTEXT_MENU, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    contextMenu.add(ALARM_CONTEXT_MENU, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    contextMenu.add(SHARE_CONTEXT_MENU, index, Menu.NONE, R.string.audio_context_menu_share);
            }
    }

    private class OpenFailureRunnable implements Runnable {
        Audio217920 activity;
        AudioItem item;

        OpenFailureRunnable(Audio217920 audioActivity, AudioItem audioItem) {
            super();
            activity = audioActivity;
            item = audioItem;
        }

		@Override
		public void run() {
			// Posted when the asset cannot be opened. It removes the progress dialog and reports
			// the failure.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
    }

    private class NoTrackRunnable implements Runnable {
        Audio217920 activity;

        NoTrackRunnable(Audio217920 audioActivity) {
            super();
            activity = audioActivity;
        }

		@Override
		public void run() {
			// Posted when the progress dialog is prepared with no track set; it removes the dialog
			// and reports the failure.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
    }

    private void setRingtone(int position, int setAs) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and then telephony for TYPE_RINGTONE only. Example: a device without a phone can set a
        // notification or alarm sound but gets the wifi toast for a ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(setAs)), Toast.LENGTH_LONG).show();
                    else {
                        if ((hasPhoneFeature()) || (setAs != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService, which does the work.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_TYPE", setAs);
                            startService(setRingtoneIntent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(setAs)), Toast.LENGTH_LONG).show();
		}
    }

    private String getTypeName(int setAs) {
        String result;
        switch (setAs) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + setAs);
        }

        return result;
	}

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so it counts as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private boolean hasPhoneFeature() {
        boolean hasPhoneFeature;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone.
        if (telephonyManager != null)
            hasPhoneFeature = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        else
            hasPhoneFeature = true;
        return hasPhoneFeature;
    }

    /**
     * The request code identifies the action and pendingPosition holds the playlist position,
     * not a RingtoneManager type. An empty result, which happens when the request is interrupted,
     * or a denial does nothing. The pending values are cleared on every path, including unrelated
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void requestStoragePermission(int toRequest, int position) {
        // The pending values are stored before any branch, so the rationale dialog and
        // onRequestPermissionsResult can read them later.
        pendingRequestCode = toRequest;
        pendingPosition = position;
        // Check whether we have the WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode rather than the parameter, so the
								// request code is whatever is still pending when the user
								// confirms.
								ActivityCompat.requestPermissions(Audio217920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
            } else {
                // We don't have the permission yet; request it.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, toRequest);
            }
        } else {
            // Already granted: the action runs at once and the pending values are cleared, since
            // no permission callback will follow.
            switch (toRequest) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(int toRequest, int position) {
        // The pending values must outlive the trip to the system settings screen, because
        // onActivityResult resumes the chain from them.
        pendingRequestCode = toRequest;
        pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens this app's entry in the write-settings screen. The result returns
						// to onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
						intent.setData(Uri.parse("package:com.mivorio.dev614192.app679668"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // The grant is read from canWriteSettings, not from resultCode. The chain
                // continues only when both pending values are set, and a refusal clears them.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1))
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int position) {
        // The local index moves first, but playback needs both an adapter item at that position
        // and a connected service. Without the service nothing is sent.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (audioListAdapter != null)
            item = audioListAdapter.getItem(position);
        else
            item = null;
        if (item != null)
            if (audioService != null) {
                // The service gets this playlist with autoplay off, and the play intent carries
                // the index. trackTitleView is reset so updateSeekBar fetches the new title.
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                trackTitleView = null;
                // A service that is not bound yet gets bound now, and onServiceConnected refreshes
                // the bar; otherwise the bar is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
					bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				} else
					updateSeekBar();
			}
	}

    private void applyThemeColors(int color) {
        // -1 takes the text color of the toolbar theme and keeps the current value when the theme
        // attribute is missing. Any other value is used as is. indicatorColor is derived
        // afterwards, so it always follows the new defaultColor.
        if (color == -1) {
            int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
        } else
            defaultColor = color;

        indicatorColor = defaultColor;
		int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
			indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, id), defaultColor);

		// Controls and text take defaultColor and the two indicators take indicatorColor.
		// updateShuffleIndicator and updateRepeatIndicator may recolor the indicators later by
		// mode.
		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null)
            playImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
		if (textView != null)
            textView.setTextColor(defaultColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
            textView.setTextColor(defaultColor);
		ImageView imageView =findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		imageView =findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		imageView =findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		imageView =findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
		if (textView != null)
            textView.setTextColor(defaultColor);
    }

    /**
     * A background of -1 leaves the controls' background as it is. Text and icon colors are then
     * recomputed from iconColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(iconColor);
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217920_activity_title);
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
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
			if (viewId == R.id.play) {
                if (audioService != null) {
                    // Resumes the playlist's current index, or 0 without a playlist. Unlike
                    // playTrack, this leaves autoplay as it is and does not bind.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    int index;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    else
                        index = 0;

                	Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
                }
			} else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
                // When the service plays this playlist it rewinds or skips. Otherwise only the
                // local current index moves and the list is redrawn, so the highlighted row
                // changes without playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (repeatMode) {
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

    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Present fields go in parentheses after the title, in the order album, album artist,
            // composer. Example: title "Song", album "LP", composer "Bach" and no artist gives
            // "Song (LP, Bach)". Remote items get a space and the URI appended.
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String albumArtist = audioItem.albumArtist;
                String composer = audioItem.composer;
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0))
                    hasAlbum = true;
                boolean hasAlbumArtist = false;
                if ((albumArtist != null) && (albumArtist.length() > 0))
                    hasAlbumArtist = true;
                boolean hasComposer = false;
                if ((composer != null) && (composer.length() > 0))
                    hasComposer = true;
                if (hasAlbum || hasAlbumArtist || hasComposer) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg = msg + album;
                        if (hasAlbumArtist) {
                            msg = msg + ", " + albumArtist;
                            if (hasComposer)
                                msg = msg + ", " + composer;
                        } else {
                            if (hasComposer)
                                msg = msg + ", " + composer;
                        }
                    } else {
                        if (hasAlbumArtist) {
                            msg = msg + albumArtist;
                            if (hasComposer)
                                msg = msg + ", " + composer;
                        } else {
                            if (hasComposer)
                                msg = msg + composer;
                        }
                    }
                    msg = msg + ")";
                } else
                    msg = title;

                if (audioItem.isRemote()) {
                    if (msg.length() > 0)
                        msg = msg + " ";
                    msg = msg + audioItem.uri;
                }
            } else {
                // Without a title, the URI stands alone. An item with neither leaves an empty
                // string.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    msg = audioItem.uri;
            }
        }

        // Every path, including a null item, is wrapped in the listening_to format.
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    final class CacheCheckTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * Must be assigned before execute; doInBackground reads every field through it.
         */
        Audio217920 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean changed;

            // Reconciles cache records with the disk and the current playback. It returns whether
            // any record changed, and false when the playlist or the cache service is missing.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumePartiallyDownloaded = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingCurrentPlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    int playlistEntries = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int playlistIndex = 0; (playlistIndex < playlistEntries) && !isCancelled(); ++playlistIndex) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String from = item.uri;
                            boolean playingHere = item.isSameTrack(playingItem);

                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // file exists. Example: a cached file deleted outside the app
                                // becomes not downloaded and sets changed.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.hasCachedFile(from))) {
                                    activity.audioCacheService.setDownloaded(from, false);
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items restart downloading when auto download is on. A
                                // PLAYING or STREAMING mark on any track that is not the one now
                                // playing here is reset to STOPPED.
                                if (resumePartiallyDownloaded && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
								} else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!playingCurrentPlaylist || !playingHere)) {
									activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

                            // The track now playing is marked STREAMING or PLAYING by how the
                            // service plays it, or PAUSED.
                            if (playingCurrentPlaylist && playingHere) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled.
                    int playlistEntries = activity.playlist.size();
                    changed = false;
                    for (int playlistIndex = 0; (playlistIndex < playlistEntries) && !isCancelled(); ++playlistIndex) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasItem(from) && activity.audioCacheService.getItem(from).downloaded
                                    && !(cachingEnabled && activity.hasCachedFile(from))) {
                                activity.audioCacheService.setDownloaded(from, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
			}

			return changed;
		}

        @Override
        protected void onPostExecute(final Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created the first time, and later calls only swap its playlist. The
            // scroll then goes to the saved "listIndex", or 0 when none was saved.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217920));
			else {
				PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (audioListAdapter != null)
					audioListAdapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int position = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}
			if (resumeRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending resumeRefresh starts track 0 only if the service is stopped, or paused
                // on another playlist. Example: paused on this same playlist is left paused. The
                // flag clears either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                resumeRefresh = false;
            }
        }
    }

    private void syncServicePlaylist(Playlist savedPlaylist) {
        if ((audioService != null) && (savedPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// The callers assign playlist = savedPlaylist first, so the identity check
				// compares the service's playlist with the new one. A service playlist unrelated
				// to the saved one returns early, and the service is left untouched.
				Playlist.prepare();
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(savedPlaylist))
						return;
					int savedTrack = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept if its item still matches the playing item.
					// Otherwise the playing item is searched for in the saved list, first by item
					// and then by URI. Example: index 4 no longer matching while the playing item
					// sits at 7 gives index 7.
					if ((savedTrack == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(savedTrack), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							savedTrack = savedPlaylist.indexOf(trackItem);
							if (savedTrack == -1)
								savedTrack = savedPlaylist.indexOfUri(trackItem.uri);
						} else
							savedTrack = -1;
					}
					if (savedPlaylist.isValidIndex(savedTrack))
						savedPlaylist.setCurrentIndex(savedTrack);
				}
				// The new playlist takes the service's playback state, and the service then
				// receives it with the seek position reset.
				savedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(savedPlaylist);
			audioService.pendingSeekPosition = 0;
		}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist. The state string is
            // parsed with valueOf, so it must name an AudioService.PlaybackState constant.
            if (isPlayingCurrentPlaylist())
                if ("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updateControlButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
							setCurrentTime("0:00");
                            break;
						case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updateControlButtons(false);
                            if (blinkHandler != null)
                                blinkHandler.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
                            updateControlButtons(false);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
							// On stop, the title is cleared unless it already shows the no_track
							// text.
							if (statusText != null)
								if (!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev614192.app679668.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the service is stopped, other
					// text is blanked unless no_track is already shown.
					if ((title == null) || (title.length() == 0))
						title = getString(R.string.no_track);
					else {
						if (audioService != null)
							if (audioService.getState() == AudioService.PlaybackState.Stopped)
								if (statusText != null)
									if (!statusText.equals(getString(R.string.no_track)))
										title = "";
					}
					setTrackTitle(title);
				} else if (!"com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev614192.app679668.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field is
                // replaced: yes when it has none or holds the old local one.
                boolean updateServicePlaylist = false;
				if (audioService != null)
					if (audioService.getPlaylist() == null)
						updateServicePlaylist = true;
					else if (audioService.getPlaylist().isSameAs(playlist))
						updateServicePlaylist = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio217920_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The manager's playlist is adopted with the stored modes, synced and shown,
                    // then saved back, and handed to the service when decided above. audioService
                    // is non-null whenever updateServicePlaylist is true.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                }
            } else if ("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
				if (audioService != null)
					if (audioService.getPlaylist() == null)
						updateServicePlaylist = true;
					else if (audioService.getPlaylist().isSameAs(playlist))
						updateServicePlaylist = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio217920_PlaylistManager.getCurrentPlaylist();
                // Same adoption as the loaded case, but without saving, since the EXPAND intent
                // asked the manager to save. The spinner is hidden even when no playlist came
                // back.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast whose status is ERROR_EXPANDING has an effect, and that
				// effect is hiding the spinner.
				String value = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument. Back or
		// outside-touch dismissal goes to cancelListener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();

        // The list position is saved on every pause, so refreshAdapter can return to it.
        retainingInstance = false;
        savePlaylistState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a manager that last expanded triggers another expansion. A saved playlist is
        // reloaded with the one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio217920_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(LOAD_MAX_PLAYLIST_AGE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not already saving or expanding.
        if (playlistExpandable)
            if (!Audio217920_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds when bound, or while a bind is still in progress, and clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver registered in onStart is unregistered here, and its field is nulled so
        // onStart registers a fresh one.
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

        // View references are dropped so the next updateSeekBar and setTrackTitle look them up
        // again; this also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar  = null;

        hideRefreshProgress();
	}

	@Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The connection callback
        // then syncs the playlists and controls.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev614192.app679668.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614192.app679668.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

        // The service may not be connected yet, in which case the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading, divider
        // and text are shown together, or hidden together when the value is null or empty.
        if ((id == 2) && showingTrackInfo && (trackInfoView != null)) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length()> 0)) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would have no content height to use.
						scrollView.post(new Runnable(){
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
				// Live streams fetch HTML through DownloadHelper. Non-stream assets open through
				// an AssetFileDescriptor, and other tracks read local metadata by URI. All three
				// report to showTrackInfo.
				if (audioItem.trackType.isLiveStream()) {
					// A stream is fetched only when its URI is non-null and differs from
					// lastFailedUrl. Otherwise it goes straight to a title-only info view.
					if (isNewUrl(audioItem.uri)) {
						gettingTrackItem = audioItem;
						HtmlCallback callback = new HtmlCallback(this, audioItem);
						DownloadHelper htmlTask = new DownloadHelper(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(audioItem.uri);
					} else
						showTrackInfo(audioItem, ExpandResult.empty());
				} else {
					gettingTrackItem = audioItem;
					MetadataCallback callback = new MetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = audioItem.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", while an empty or null
							// folder opens "a.mp3", as does a dialog restored before the list.
							String dir = playlist != null ? playlist.folder : null;
							if ((dir != null) && !"".equals(dir))
								path = dir + "/" + path;
							// An asset that cannot be opened clears the fetch state and posts
							// OpenFailureRunnable, which removes the progress dialog.
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new OpenFailureRunnable(this, audioItem));
						}
					} else {
						LocalTrackInfoTask metaTask = new LocalTrackInfoTask(callback);
						trackInfoTask = metaTask;
						metaTask.execute(audioItem.uri);
					}
				}
            } else {
                // Without a track there is nothing to fetch, so the progress dialog is removed
                // through the handler.
                if (handler != null)
                    handler.post(new NoTrackRunnable(this));
            }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress until the next onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only when a fetch is pending, and the scroll offset only
        // while the info dialog is showing. The other keys are always written and must match those
        // read in onCreate.
        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The OK and cancel handlers clear showingTrackInfo, so a closed dialog is not
                // refilled or restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
					}).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so it is not restored. With
                // no task running, cancel leaves the fields as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
							gettingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled. The service reference is dropped and the blink
        // stopped, so nothing touches this activity's views afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        blinkHandler.stop();
    }
}
