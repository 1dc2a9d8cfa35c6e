/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService with intents, keeping the seek bar, title, times and play/pause buttons in step
 * with the service's broadcasts. Expandable playlists are loaded, expanded and saved by
 * Audio217932_PlaylistManager and arrive through PlaylistManagerReceiver; fixed ones are built
 * from resource arrays in onCreate. Row context menus set sounds through SetRingtoneService after
 * a write-settings then storage permission sequence, open a track info dialog filled by background
 * tasks, and drive AudioCacheService. onStart binds and registers receivers, onStop reverses it,
 * and shuffle and repeat modes persist in shared preferences.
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
 * The activity is the click listener for the bottom controls and the track listener for the rows;
 * refreshList hands this activity to PlaylistAdapter, so row taps arrive in onTrackClick and long
 * presses in onCreateTrackContextMenu, whose entries come back through onContextItemSelected.
 */
public class Audio217932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean sFirstStart = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it, with the key "material",
     * whether the parent screen can be navigated to.
     */
    private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Set in onServiceConnected from the binder and set to null only in onDestroy. Most commands
     * null-check it and then send intents to the service class, while playlist, seek and mode
     * changes are made by calling it directly.
     */
    private AudioService audioService;
    /**
     * Together with pendingItemIndex, this remembers a set-as-sound request across the
     * write-settings screen and the storage permission prompt. -1 means no request; types 1, 2 and
     * 3 stand for ringtone, notification and alarm, and the type also serves as the permission
     * request code so onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheServiceConnection; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheObserver;

    /**
     * Background pass that reconciles cache records with files and playback state; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;

    // Translucent white until a theme or toolbar colour is applied
    private int activeTintColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyTheme derives it from
     * the toolbar theme and falls back to activeTintColor.
     */
    private int inactiveTintColor = 0xdfffffff;

    // Service binding
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; it keeps onStart from binding a second time while the
     * connection callback is still outstanding, and lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean bindPending = false;

    private MenuItem refreshMenuItem;
    /**
     * When true, the next refreshList with a bound service, or the next service connection, starts
     * playback at index 0 and clears the flag. onCreate resets it on every creation.
     */
    private boolean refreshPending;

    /**
     * These flags gate both which context-menu entries are added and whether the matching actions
     * run when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Records that the refresh progress should be shown while the menu item did not exist yet;
     * onCreateOptionsMenu replays the request. Saved across rotation.
     */
    private boolean showProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    private int toolbarColor;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track resources describe a playlist that Audio217932_PlaylistManager must load
     * or expand; false means onCreate builds the list from resources itself. It also decides
     * whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * State of the track info dialog, held in fields so onSaveInstanceState can carry it across
     * rotation. trackInfoItem is non-null only while a fetch is running; trackInfoTask is that
     * fetch, cancelled from the progress dialog or in onDestroy.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTaskBase trackInfoTask;
    /**
     * Live-stream URL whose metadata fetch last failed; isNewUrl compares against it so asking
     * again for the same stream skips the network and shows the item's own details. Written from
     * the fetch's error callback, hence volatile.
     */
    volatile String lastFailedUrl;

    // These are set when the track info dialog is shown
    private View trackInfoView;
    /**
     * Texts shown in the info dialog; a null or empty one hides its section in onPrepareDialog,
     * except the title, which shows a placeholder.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Last text passed to setTitleText, saved so the bottom title can be restored after rotation.
     */
    String statusText;

    /**
     * Resource id of the label used in share text when nothing better is known; -1 until onCreate
     * resolves it once through LabelResolver.
     */
    int fallbackTitleId = -1;

    /**
     * Display rotation captured at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        // Installs the layout onCreate relies on: it holds the music_controls stub and the
        // recycler view, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen, then takes one of three playlist routes: wait for a load or expansion
     * already running in the manager, ask the manager to load the saved expandable playlist, or
     * build a fixed playlist from resource arrays and show it at once. Saved dialog and title
     * state is read before the route is chosen because showingTrackInfo and a pending info fetch
     * change the age limit of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217932_activity_title);

        // The stub is replaced by the music controls; NO_ID lets the inflated layout keep its own
        // root id, and a null result from inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and every control is optional in the
        // layout.
        if (playButton == null) {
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

        // Unlike the controls, the recycler view is used without a null check, so the layout must
        // contain it. Fixed size lets adapter changes skip remeasuring the view itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1) {
            fallbackTitleId = LabelResolver.getLabelId(this);
        }

        boolean loadCurrentTrack = false;

        if (savedInstanceState != null) {
            // Dialog boxes and loader state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a metadata fetch was interrupted; loadCurrentTrack then
            // removes the age limit from the playlist load below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadCurrentTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // On screen state
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is written back; otherwise the view keeps its layout
            // text.
            if (statusText != null) {
                setTitleText(statusText);
            }
            showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // A running load or expansion will broadcast its result, so no new request is sent. Only a
        // fresh start needs the expandable flag computed here, since after rotation it came from
        // the bundle.
        if (Audio217932_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217932_track_types,
                        R.array.Audio217932_track_files
                );
            }

            // While the manager is expanding, the refresh progress is requested; before the menu
            // exists this only sets showProgressOnReady.
            if (Audio217932_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217932_track_types,
                    R.array.Audio217932_track_files
            );

            // Expandable playlists come from the manager service and arrive later through
            // PlaylistManagerReceiver; until then playlist stays null and the list shows nothing.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; no age limit while track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !loadCurrentTrack
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // Fixed playlist: the four parallel resource arrays (files, titles, descriptions,
                // types) are read directly, the stored shuffle and repeat modes applied, and the
                // list shown at once. The activity class name is recorded on the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217932/playlist_679668_614192_217932";

                expander = expander.fromResources(this,
                        R.array.Audio217932_track_files,
                        R.array.Audio217932_track_titles,
                        R.array.Audio217932_track_descriptions,
                        R.array.Audio217932_track_types
                );

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the tint from the toolbar theme; onToolbarSwatchReady may
        // call it again later with a muted colour.
        applyTheme(-1);
    }

    /**
     * Second half of the write-settings step: request code 50 is the system settings screen opened
     * from requestWriteSettingsAndSet. The result code is ignored and the permission checked
     * again; if it is now granted and a request is pending, the flow moves on to the storage
     * permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Two managed dialogs: id 2 shows the track info and id 3 is the indeterminate progress dialog
     * shown while that info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            // Both closing paths clear showingTrackInfo, so onSaveInstanceState stops saving the
            // dialog's scroll offset and a recreated activity does not expect the dialog.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            // The inflated view is kept in a field because onPrepareDialog fills its children each
            // time the dialog is shown and onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.dialog_ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
            break;

        case 3:
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling stops the fetch, clears trackInfoItem so a saved state will not resume
            // it, and removes the dialog so the next showDialog(3) builds a fresh one and runs
            // onPrepareDialog again. With no task running, cancelling only closes the dialog.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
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
     * Runs each time a managed dialog is shown. For id 2 it copies the stored texts into the info
     * view; for id 3 it starts the fetch that will later replace this dialog with id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Fill in the track info views, hiding the empty ones
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the placeholder string rather than hiding the
                    // row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each show or hide heading,
                // divider and text together, so an empty string hides a section just as null does.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a freshly fetched result and the saved offset
                        // after rotation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            // Start the task that fetches the track info; it shows the info dialog when done.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams: metadata is downloaded only for a URL that did not fail last time.
                // On error the URL is remembered and an empty result shown, so the next request
                // for the same URL goes straight to the item's own title and description.
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        DownloadHelper.CompletionListener listener = new DownloadHelper.CompletionListener() {
                            @Override
                            public void onTrackInfo(ExpandResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                lastFailedUrl = item.uri;
                                showTrackInfo(item, ExpandResult.empty());
                            }
                        };

                        DownloadHelper task = new DownloadHelper(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ExpandResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // File tracks: tag values from the result fill the dialog. A missing or empty
                    // song title falls back to the item title; the local description starts null,
                    // so the item's description is used. The stream status section is blanked.
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(ExpandResult info) {
                            ExpandResult tags = info != null ? info : ExpandResult.empty();
                            String title = tags.getSongTitle(), album = tags.album, artist = tags.artist, year = tags.year, description = null;
                            trackInfoTask = null;
                            trackInfoItem = null;

                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoDescription = description != null && description.length() > 0
                                    ? description : item.description;

                            if (handler != null) {
                                // The UI work is posted to the main-thread handler because the
                                // callback may run off it; the progress dialog is removed before
                                // the info dialog opens, and the scroll offset resets to the top.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors; openFd throws IOException for a
                    // missing path, and then the dialog still opens with the item's title and
                    // description and blank tags.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. An empty or null
                            // folder, or no list yet after a restore, means the asset root.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read from its URI by LocalTrackInfoTask.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch, for example after the fetch was cancelled or has already
                // finished: only the progress dialog is taken away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Stops the fetch and the blink timer so neither touches views after destruction; the service
     * reference is dropped, while unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService and registers the three receivers; onStop undoes each step. The bind
     * intent carries the START action and player type 0. updateSeekBar runs now with whatever
     * service reference is held and runs again from onServiceConnected once the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev614192.app679668.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver drops all of them unless this playlist is the one playing.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the load, save and expand requests sent to Audio217932_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Only expandable playlists react when the activity comes back from stopped: the manager's
     * status picks whether to expand again or reload the saved file with a one-day age limit, and
     * any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio217932_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being handed across a configuration change; the returned value
     * comes from the superclass unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back; the keys here must match
     * the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save this if a lengthy operation is in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        // Save this if the dialog's showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The texts are saved even when no dialog is showing, so a restored dialog has its content
        // whichever way it is reopened.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the maximum acceptable
     * age. PlaylistManagerReceiver takes the manager's playlist on PLAYLIST_LOADED and starts an
     * expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.LOAD", null,
                this, Audio217932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
                "Audio217932_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setter rather than the intent, so it must
     * be set before the service is started; the PLAYLIST_SAVED broadcast is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.SAVE", null,
                this, Audio217932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
                "Audio217932_playlist.json");
        Audio217932_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A configured but unexpanded
     * playlist is stored in the manager first, then the resource ids for files, titles,
     * descriptions and types are sent with SAVE_AFTER_EXPANDING and the same file name. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217932_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217932/playlist_679668_614192_217932";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio217932_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217932_track_files);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217932_track_titles);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217932_track_descriptions);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217932_track_types);
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
                "Audio217932_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls back to the
     * row savePosition stored. With refreshPending set and a service present, playback starts at
     * track 0 when the service is stopped, or when it is paused on a different playlist; paused on
     * this same playlist leaves it alone.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217932));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always restarts at track 0 and a
                // paused one only when its playlist differs.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playItem(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION (no completely visible row) is stored as 0. commit writes synchronously before
            // the activity pauses.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding. Cached title and seek bar views are dropped so they are looked
     * up again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio217932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is unbound too, since bindService was already called for
        // it.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Syncs the bottom controls with the service. The seek bar is enabled only when the service
     * plays this playlist; its range is the track duration, a position or duration of -1 shows
     * 0:00, and while playing, progressUpdater is scheduled one second later to keep the bar
     * moving. A change listener that seeks on user drags is installed on each call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, as
                    // after onStop or playItem cleared it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; progress set by code or
                        // by service broadcasts never seeks back.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress sign; when the menu is not built yet,
     * the request is parked in showProgressOnReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressOnReady = false;
        } else {
            showProgressOnReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgressOnReady = false;
    }

    /**
     * Records the text in statusText for saving and writes it to the title view, looking the view
     * up lazily and skipping the write when the layout lacks it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows exactly one of play and pause when both exist. The flag is narrowed by
     * isPlayingThisPlaylist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is held and its playlist isSameAs the one shown; the receiver, the
     * seek bar and the buttons all filter service state through it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds share text: the title, then in parentheses the non-empty album, composer and artist
     * in that order, then the URI for remote items. For title "Song", empty album, composer "C"
     * and artist "A" the text is "Song (C, A)". Without a title the URI alone is used, or an empty
     * string. The result is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String composer = item.composer;
                String artist = item.artist;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addComposer = composer != null && composer.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;

                if (addAlbum || addComposer || addArtist) {
                    s += " (";

                    if (addAlbum) {
                        s += album;

                        if (addComposer) {
                            s += ", " + composer;
                        }

                        if (addArtist) {
                            s += ", " + artist;
                        }
                    } else if (addComposer) {
                        s += composer;

                        if (addArtist) {
                            s += ", " + artist;
                        }
                    } else if (addArtist) {
                        s += artist;
                    }

                    s += ")";
                }

                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if (s == null || s.length() == 0) {
                    s = "";
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Assumes a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as present. Used to hide and refuse the ringtone option on devices without a phone.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephonyPresent = false;
        }

        return telephonyPresent;
    }

    /**
     * False for null, so an item without a URI is treated as already tried and gets no download.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Maps the URI to its cache file path through the cache service and checks that the file
     * exists; false when the service is not connected or the path is empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * A vibrant colour of -1 means none was found, so the controls' background is left as it is;
     * the muted colour goes to applyTheme, where -1 likewise means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(mutedColor);
    }

    /**
     * Chooses the active tint from the given colour or, for -1, the toolbar theme's text colour,
     * and the inactive tint from the theme's indicator colour, defaulting to the active one. The
     * active tint goes to play, pause, prev, next, the title and both times; shuffle and repeat
     * start inactive until their update methods recolour them by mode.
     */
    private void applyTheme(int deviceAccentColor) {
        if (deviceAccentColor == -1) {
            // Take the tint colour from the toolbar theme, if one is defined.
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            activeTintColor = deviceAccentColor;
        }

        inactiveTintColor = activeTintColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, themeId), activeTintColor);
        }

        // Bottom music controls
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }

        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }
    }

    /**
     * One Toast is created and then reused, its text replaced on each call; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Share is shown as an always-visible action or removed, following shareActionEnabled. The
     * refresh item is kept only when needRefreshAction is set; its reference is stored for
     * showRefreshAction, and a progress request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text in order of preference: the service's now-playing text, unless it is
     * the no-track placeholder, plus the URI for remote items; else the playlist's current track
     * through describeTrack; else the app label. Repeat entries need a playlist; refresh saves the
     * scroll position before expanding so the list returns to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
        case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.isTrackLoaded()) {
                // Share the current track playing in the service.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the current track from the playlist.
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, fallbackTitleId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // This entry answers with a toast every time; no scrolling is done.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Sends the service's stop action whenever a service is held, whichever playlist it is
        // playing.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.refresh:
            savePosition();
            expandPlaylist();
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the radio entry matching the stored shuffle mode and the one matching the stored
     * repeat mode; any repeat mode other than ALL_TRACKS or ONE_TRACK ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument;
     * back or an outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound on Android M and later: the pending type and index are stored,
     * and OK opens the system write-settings page for this package with request code 50, which
     * onActivityResult picks up. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsAndSet(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev614192.app679668"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        int messageId = R.string.write_settings_permission_request;

        showChoiceDialog(getString(messageId), clickListener, cancelListener);
    }

    /**
     * Second step: makes sure storage permission is held before setting the sound. With a
     * rationale to show, a choice dialog asks first; otherwise the system prompt opens directly.
     * The type doubles as the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to
     * ringtone, notification and alarm. When already granted, the sound is set at once and the
     * pending request cleared.
     */
    private void requestSetAsSound(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        int messageId = R.string.file_save_permission_request;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType still holds the type stored on entry, so the
                            // request code matches the direct path.
                            ActivityCompat.requestPermissions(Audio217932.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showChoiceDialog(getString(messageId), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { perm }, type);
            }

        } else {
            // Permission already granted
            switch (type) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks each precondition in turn and toasts on the first failure: storage must be mounted, a
     * playlist and a valid item must exist, live streams cannot be used, and ringtones need
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and answers through SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types used by the set-as-sound paths are named; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestSetAsSound; on a grant the stored
     * pendingItemIndex picks the track. The pending request is cleared afterwards whatever the
     * outcome, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Menu entries carry the track index as item id and the action as group id. Groups 1 to 3 set
     * a sound, 4 shares, 6 shows info, 11 and 12 download with or without autoplay, 13 cancels a
     * download, 14 and 15 play, 16 and 17 pause or stop the current track, 18 resets its saved
     * position and 19 deletes its cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int type = item.getGroupId();
            switch (type) {
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission the settings screen comes first, and the
                    // storage step follows from onActivityResult.
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(1, itemIndex);
                    } else {
                        requestSetAsSound(1, itemIndex);
                    }
                }
                handled = true;
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(2, itemIndex);
                    } else {
                        requestSetAsSound(2, itemIndex);
                    }
                }
                handled = true;
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(3, itemIndex);
                    } else {
                        requestSetAsSound(3, itemIndex);
                    }
                }
                handled = true;
                break;

            // Shares describeTrack's text for the chosen row; toasts report a missing playlist or
            // item instead.
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // A connected cache service is called directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the URI and
                        // the autoplay flag. Live streams and items that cannot be downloaded are
                        // skipped without a message.
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case 12: // Download only
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            // Cancelling needs the connected cache service; there is no intent fallback for it.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                handled = true;
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playItem(itemIndex);
                handled = true;
                break;

            case 15:
                playItem(itemIndex);
                handled = true;
                break;

            // Acts only when the service holds this playlist and the chosen row is its current
            // track; autoplay is turned off and the seek target reset before the pause action is
            // sent.
            case 16: // Pause, if this is the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case 17: // Stop, if this is the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            // For the current track of this playlist, the service seeks to 0 and, with a cache
            // service, the cached progress is reset; for any other track only the cached progress
            // is reset, which needs the cache service. The list is redrawn when anything changed.
            case 18: // Reset play position
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        needUpdate = true;

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // Deletes through the connected cache service or, without one, a DELETE intent to
            // AudioCacheService.
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a list
        // identical to the one shown, index matching is skipped; when its list is not the same as
        // the new one, the method returns without handing the new list over. Otherwise the new
        // list takes the service's playback state, replaces the service's playlist and the pending
        // seek is reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it points, in the new list,
                    // at the item the service is playing. Otherwise the playing item is looked up
                    // in the new list, first as an object and then by path. If neither match is
                    // found, the index becomes -1 and the new list keeps its own selection.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same playing,
                // paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks every playlist item off the main thread, correcting cache records: a downloaded flag
     * is cleared when caching is off or the file is gone, queued downloads restart when
     * auto-download is on, stale playing or streaming marks become STOPPED, and the item the
     * service plays gets STREAMING, PLAYING or PAUSED. Returns whether any record changed; the
     * loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio217932 activityRef;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            Audio217932 activity = activityRef;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioService audioService = activity.audioService;
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no row counts as the playing item.
                    AudioItem playingItem = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int max = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Clear the downloaded flag if the file is missing
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(path))) {
                                    activity.cacheService.setDownloaded(path, false);
                                    updated = true;
                                }

                                CacheItem.CacheState lastStatus = cacheItem.state;

                                // With autoDownloadEnabled on, a QUEUED item restarts its download,
                                // but only for downloadable items that are not live streams.
                                if (autoDownloadEnabled && lastStatus == CacheItem.CacheState.QUEUED) {
                                    // Resume a queued download.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((lastStatus == CacheItem.CacheState.PLAYING || lastStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's mark follows the service: streaming or local
                            // playback, or paused; a stopped service leaves the mark as the checks
                            // above set it.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int max = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path) && activity.cacheService.getItem(path).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            Audio217932 activity = activityRef;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the shown one, keeps
     * the stored shuffle and repeat modes, is synced with the service and redrawn; a not-loaded
     * reply starts an expansion; an ERROR with status ERROR_EXPANDING collapses the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reset the list and current track to the loaded playlist
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Reset our shuffle and repeat modes before we error check and use playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // playingThisPlaylist was computed against the old playlist before the swap; a
                // service with no playlist also counts, so in that case the new list is handed
                // over too.
                Playlist loadedPlaylist = Audio217932_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Show the current shuffle and repeat mode
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        // Pass the newly loaded playlist to the player.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updateSeekBar();

                    // Blink the current time while paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState status = audioService.getState();
                        if (status == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded, so it is rebuilt from resources with a save requested
                // afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reset the list and current track to the expanded playlist
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );

                // Reset our shuffle and repeat modes before we error check and use playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Handled like a load, except that no save is requested here, since the expansion
                // was started with SAVE_AFTER_EXPANDING, and the refresh progress is collapsed
                // even when no playlist came back.
                Playlist expandedPlaylist = Audio217932_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Show the current shuffle and repeat mode
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingThisPlaylist) {
                        // Pass the newly expanded playlist to the player.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be an exact PlaylistStatus name, since valueOf throws
                    // for anything else; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the set-sound results; both outcomes are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR".equals(action)) {
                // NOP
            }
        }
    }

    /**
     * Mirrors service events into the bottom controls and the list. Every broadcast is dropped
     * unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
                // The state extra must be a PlaybackState name. Preparing and Playing show the
                // pause button and stop the blink; Paused shows play and blinks the time; Stopped
                // resets bar and time and blanks the title unless it already shows the no-track
                // text. The list is redrawn after each state change so rows show the new state.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updateSeekBar();

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; a missing extra counts
                // as 0.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev614192.app679668.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormat.format(value));
                }
            } else if ("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no-track string. Non-empty text that arrives
                // while stopped is blanked unless the title already shows the no-track string,
                // matching what Stopped does to the title.
                String data = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.NOW_PLAYING_TEXT");
                if (data != null && data.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        data = "";
                    }
                } else {
                    data = getString(R.string.no_track);
                }

                setTitleText(data);
            } else if ("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev614192.app679668.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Bottom control clicks. Play hands this playlist to the service and plays its current index,
     * or 0 without a playlist. Prev and next send rewind or skip when the service plays this
     * playlist; otherwise they only move the selection locally and redraw. Shuffle toggles; repeat
     * cycles Off, One, All and back to Off, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * Called by the live-stream path: the task references are cleared at once and the UI work is
     * posted to the handler. The progress dialog is removed and the info dialog opened with the
     * stream details, while artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ExpandResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // The check compares references with what ExpandResult.empty() returns. A
                    // non-empty song title is put under the item title after a blank line: "Radio"
                    // and "Tune" give "Radio", an empty line, then "Tune".
                    if (result != null && result != ExpandResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast =
                                (result.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(final int itemIndex) {
        if (itemIndex >= 0) {
            playItem(itemIndex);
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the track index and its
     * group id the action onContextItemSelected runs. Track info appears only when the item
     * exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, final int itemIndex) {
        // Don't show anything if the playlist is null or the index is unavailable
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            // Header title is the track name or the generic menu title.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Track info
                contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the index in the playlist, then asks the adapter for the item there. With an item
     * and a service, it hands over this playlist, turns autoplay off, resets the seek target and
     * starts the play action for the index. titleView is cleared so the next updateSeekBar reloads
     * the title; if the service is not bound, the same intent binds it, else the controls refresh
     * at once.
     */
    private void playItem(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(selectedIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    /**
     * Moves the seek bar and time once a second while the service is playing and stops
     * rescheduling itself once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * Shuffle on keeps the current drawable and uses the active tint; sequential, or any other
     * mode, restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; the stored
     * text must be a ShuffleMode name, since valueOf throws otherwise. The playlist, service and
     * SEQUENTIAL fallbacks apply only if no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the shown playlist, shuffling and redrawing it when turned on, then to
     * the service's playlist, which is shuffled separately only when its order differs from the
     * shown one. The mode is committed to preferences and the toast shown when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshList();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same pattern as loadShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the service and the shown playlist, updates the indicator, commits it under
     * REPEAT_MODE and shows the toast when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * On connect the service instance is taken from the binder's reference and the controls are
     * synced. A service with no or an empty playlist gets this one; a service already holding a
     * matching playlist has its object adopted here and in the adapter, so both sides share one
     * current index and state. A pending refresh then starts track 0, and the indicators show the
     * stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (refreshPending) {
                    playItem(0);
                    refreshPending = false;
                }
            }

            // Show the current shuffle and repeat mode
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service loads this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio217932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the current time between visible and invisible, producing the paused blink;
     * the receiver sets the view visible again after stopping the timer.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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

}
