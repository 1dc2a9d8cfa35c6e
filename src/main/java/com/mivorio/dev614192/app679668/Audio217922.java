/*
 * Shows a list of audio tracks, drives a bound AudioService from it, and offers per-track actions
 * such as setting a ringtone, notification or alarm sound, sharing, showing track info and
 * managing cached downloads. In onCreate the list is either built at once from resource arrays or
 * requested from the Audio217922_PlaylistManager service, which loads or expands a JSON file and
 * answers through broadcasts handled by PlaylistManagerReceiver. Each new list is passed to the
 * playback service by syncServicePlaylist, while AudioServiceReceiver broadcasts and the
 * progressUpdater poll keep the seek bar, time labels and play/pause buttons current. Shuffle and
 * repeat choices live in SharedPreferences and are read back by getShuffleMode and getRepeatMode
 * each time they are needed. onStart binds the service and registers three receivers, and onStop
 * saves the list, unbinds and unregisters them, so the two must stay paired.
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
import java.lang.ref.WeakReference;

/**
 * Besides button clicks, this receives PlaylistAdapter's row-click and context-menu callbacks, so
 * taps on list rows reach playTrack and onCreateTrackContextMenu.
 */
public class Audio217922 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; here it is only consulted by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means no label has been resolved yet; onCreate fills it from LabelResolver, and both
	 * share paths use it to build fallback text when a track yields none.
	 */
	int labelCode = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) of an action waiting for the write-settings
	 * screen or a permission answer; -1 means none is pending, and every outcome resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position that goes with pendingRequestCode; it is kept across the system settings
	 * screen and the permission dialog, and is -1 when nothing waits.
	 */
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private StreamType playerType = StreamType.STREAM;
	private int barColor;
	/**
	 * Tint for the play, pause, prev and next buttons and the title and time text, and also for an
	 * active shuffle or repeat indicator; applyThemeColors replaces this starting value.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat indicators in their inactive state; applyThemeColors takes it
	 * from the toolbar theme's indicator colour, falling back to themeColor.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop unbinds when this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * These menu flags start true and gate both adding the context-menu items and acting on them
	 * in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned to the action bar with an icon; when false it is removed
	 * from the options menu.
	 */
	private boolean shareOnActionBar = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
	 * and survives recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for the track arrays: true means the list is loaded or
	 * expanded by the manager service, saved in onStop and reloaded in onRestart, while false
	 * means it is built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a showRefresh call made before the options menu existed, so onCreateOptionsMenu can
	 * replay it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private AudioService playbackService;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Connection to AudioService: once bound it reconciles the service's list with this activity's
	 * list and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference, so the service itself is fetched
			// from it instead of through a method call.
			playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The seek bar needs playbackService to read duration and position, so it is refreshed
			// here, once the service is known.
			updateSeekBar();
			// A paused service starts the blinking of the current-time label, as the Paused
			// broadcast does in AudioServiceReceiver.
			if (playbackService.getState() == AudioService.PlaybackState.Paused) {
				if (blink != null) {
					blink.start();
				}
			}
			if (playlist != null && playbackService != null) {
				Playlist servicePlaylist = playbackService.getPlaylist();
				// An empty service takes this list without starting playback, positioned at the
				// start of the track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playbackService.setPlaylist(playlist);
					playbackService.pendingSeekPosition = 0;
					playbackService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is rebound to it.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						playbackService.pendingSeekPosition = 0;
						playbackService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending refresh starts the first track once, after the service's list has been
				// settled above, then clears the flag.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which may differ from what the
			// service reported.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; playbackService still refers to the old service until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Each run toggles the current-time label between visible and invisible, so repeated runs by
	 * BlinkController make the time flash while playback is paused.
	 */
	private BlinkController blink = new BlinkController(new Runnable() {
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
	/**
	 * Flips on every blink run, so the label is shown on one run and hidden on the next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Pushes the service's position into the seek bar and time label, then reposts itself on the
	 * seek bar every 1000 ms only while the service reports playing, so polling ends by itself
	 * once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackService != null) {
				if (seekBar != null) {
					int currentPosition = playbackService.getCurrentPosition();
					// A position of -1 is passed on to the seek bar unchanged while the label
					// shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Created while the activity is constructed, so it posts onto the thread that built the
	 * activity; the track-info callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded in onCreate from the default display.
	 */
	private int lastRotation = -1;
	/**
	 * When set, the first track is started once the service connects or the list is refreshed;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared against
	 * the no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask syncTask;
	/**
	 * Connection to AudioCacheService: the context-menu cache actions call it directly while it is
	 * set and fall back to intents otherwise.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setPendingCache("Audio217922_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// playlistLoader is dropped together with the cache connection.
			playlistLoader = null;
		}
	};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
	 * branches leave the screen unchanged.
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

	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The seek bar is looked up again on each call because onStop clears the cached field. It is
	 * enabled only while the service plays this activity's list; then its maximum, position, both
	 * time labels, the drag listener and the play/pause buttons are set, and polling starts if
	 * audio is playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playbackService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (playbackService.isTrackLoaded()) {
					seekBar.setMax(playbackService.getDuration());
					// titleView is null after onStop or playTrack, so only then is the title
					// rewritten from the service's now-playing text.
					if (titleView == null) {
						setTrackTitle(playbackService.getNowPlayingText());
					}
					int currentPosition = playbackService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = playbackService.getDuration();
					// A duration of -1 shows 0:00 as the total instead of a formatted value.
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the old one on each call; drags seek the service only
				// while it still plays this list, yet the time label follows the thumb whenever a
				// service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (playbackService != null) {
								if (isPlayingPlaylist()) {
									playbackService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(playbackService.isPlaying());
			} else {
				// With no service or a different list in the service, the bar is shown but cannot
				// be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The label is looked up once and cached; onStop does not clear this one, unlike titleView and
	 * seekBar.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * A colour of -1 means none was supplied, so the text colour of the toolbar theme attribute is
	 * used instead, and themeColor keeps its value if that attribute is absent. Called with -1
	 * from onCreate and with the swatch text colour from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int color) {
		if (color != -1) {
			this.themeColor = color;
		} else {
			int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
			}
		}
		// iconColor starts as themeColor and is replaced by the theme's indicator colour when the
		// toolbar theme exists.
		this.iconColor = themeColor;
		int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			iconColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, id), themeColor);
		}
		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		img = findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	/**
	 * Asks the manager service to rebuild the list from the track resource arrays: the expander
	 * seeded with the current modes is left in the manager's static slot, the intent carries the
	 * array ids and the JSON file name, and the manager answers with PLAYLIST_EXPANDED or ERROR,
	 * both of which end the spinner started by showRefresh.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217922_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio217922" + "/" + "playlist_679668_614192_217922";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio217922_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217922_track_files);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217922_track_titles);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217922_track_descriptions);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217922_track_types);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
				"Audio217922_playlist.json");
		// The manager is asked to write the expanded list to the JSON file itself, which is why
		// the EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	/**
	 * Only SHUFFLE is tinted with themeColor and keeps whatever drawable is set; every other mode
	 * restores the plain shuffle icon in iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both lists, redraws the indicator, stores the mode name under
	 * PLAYLIST_MODE for getShuffleMode, and shows the toast text when one is given. Choosing
	 * SHUFFLE reorders the activity's list and refreshes the rows.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshList();
			}
		}
		Playlist servicePlaylist = null;
		if (playbackService != null) {
			servicePlaylist = playbackService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reordered only when its order no longer matches this
				// activity's list, or when the activity has none, so a list already shuffled above
				// is not shuffled a second time.
				boolean shouldShuffle = false;
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						shouldShuffle = true;
					}
				} else {
					shouldShuffle = true;
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev614192.app679668.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		// Menu selections pass null, so only the indicator button shows a toast.
		if (toastText != null && toastText.length() > 0) {
			showToastTitle(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in iconColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the activity's list independently, redraws the indicator,
	 * and stores the mode name under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (playbackService != null) {
			playbackService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev614192.app679668.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToastTitle(toastText);
		}
	}

	/**
	 * statusText is updated even if the view is missing, so the text survives recreation through
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * With a title, album, artist and year are appended in parentheses, skipping empty parts:
	 * title "Song", album "A" and year "1999" give "Song (A, 1999)". Remote items then get a space
	 * and their uri. Without a title the uri alone is used, or "" if it is empty, and the result
	 * is always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String result;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Hands one track to SetRingtoneService after checking, in order, that external storage is
	 * mounted, a list exists, the index holds an item, the item is not a live stream, and, for
	 * TYPE_RINGTONE only, that the device has a phone radio. Each failed check shows a long toast
	 * instead.
	 */
	private void setRingtone(int index, int type) {
		String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					if (track.trackType.isLiveStream()) {
						Toast.makeText(
								Audio217922.this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
										Toast.LENGTH_LONG).show();
					} else {
						boolean hasCellular = hasCellular();
						if (!hasCellular && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio217922.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the list's folder and the type; its
							// result comes back as a broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(Audio217922.this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_ITEM",
									track);
							intent.putExtra(
									"com.mivorio.dev614192.app679668.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio217922.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio217922.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio217922.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playback is active
	 * and the service plays this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean startEnabled) {
		boolean playerEnabled = startEnabled && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused so that rapid taps replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToastTitle(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio217922.this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	private Toast toast = null;

	/**
	 * Asks the manager service to read the list from the JSON file, passing the maximum age it
	 * should accept; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.LOAD", null,
				this, Audio217922_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
				"Audio217922_playlist.json");
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.SAVE", null,
				this, Audio217922_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME",
				"Audio217922_playlist.json");
		// The list travels through the manager's static slot, so it must be stored there before
		// the service is started.
		Audio217922_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (playbackService != null && newPlaylist != null) {
			Playlist servicePlaylist = playbackService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different object, it only takes the new list if that
				// list is equivalent to the service's; otherwise the method returns and the
				// service keeps playing its own list.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept only if the item at it is still the item
					// the service is playing; otherwise the playing item is searched in the new
					// list, first as an item and then by uri.
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(pos),
									playbackService.getCurrentItem())) {
						AudioItem serviceCurrentItem = playbackService.getCurrentItem();
						if (serviceCurrentItem != null) {
							pos = newPlaylist.indexOf(serviceCurrentItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Copying the service's playback state keeps row state and savePreferences
				// consistent with what is actually playing.
				newPlaylist.playbackState = playbackService.getState();
			}
			// Reached when the service had no list, held this very list object, or held an
			// equivalent one; in each case the new list replaces it, positioned at the start of
			// the track.
			playbackService.setPlaylist(newPlaylist);
			playbackService.pendingSeekPosition = 0;
		}
	}

	/**
	 * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
	 * broadcasts, it installs each newly produced list and stops the refresh spinner where the
	 * work ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old list.
				boolean updateCurrentTrackPosition = playbackService != null &&
						(playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences, so the user's stored choice overrides whatever
				// modes the loaded file carried.
				Playlist.RepeatMode inRepeatMode = getRepeatMode();
				Playlist.ShuffleMode inShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio217922_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = inRepeatMode;
					playlist.shuffleMode = inShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A list that came from the file is written back through the manager after it
					// has been synchronised.
					savePlaylist();
					// When the service had no list or one equivalent to the old list, the new list
					// is handed over again so the service follows it even if syncServicePlaylist
					// returned early.
					if (updateCurrentTrackPosition) {
						playbackService.setPlaylist(playlist);
						playbackService.pendingSeekPosition = 0;
					}
					updateSeekBar();
					if (playbackService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = playbackService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blink != null) {
								blink.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable file means the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateCurrentTrackPosition = playbackService != null &&
						(playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode inRepeatMode = getRepeatMode();
				Playlist.ShuffleMode inShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio217922_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = inRepeatMode;
					playlist.shuffleMode = inShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateCurrentTrackPosition) {
						playbackService.setPlaylist(playlist);
						playbackService.pendingSeekPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefresh();
			} else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only a failed expansion stops the spinner; other error statuses change
					// nothing here.
					case ERROR_EXPANDING:
						hideRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private Playlist.PlaylistLoader playlistLoader;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the service's state, position, text, track and error broadcasts;
	 * all of them are ignored unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
					// valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Playing:
						// Refreshing the seek bar also restarts the one-second polling that
						// stopped while playback was paused.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blink != null && currentTimeView != null) {
							blink.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blink != null) {
							blink.start();
						}
						break;
					case Preparing:
						// A new track is being prepared, so the title is taken from the service
						// and the bar and time restart from zero.
						if (playbackService != null) {
							setTrackTitle(playbackService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blink != null && currentTimeView != null) {
							blink.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blink != null && currentTimeView != null) {
							blink.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are rebuilt after every state change so each row can show the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Positions without the extra are treated as 0.
						int position = intent.getIntExtra("com.mivorio.dev614192.app679668.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while the service is stopped, other text is
					// blanked unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (playbackService != null
							&& playbackService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev614192.app679668.broadcast.ERROR".equals(action)) {
					String extra = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
					if (extra != null) {
						setTrackTitle(extra);
					}
				}
			}
		}
	}
	/**
	 * Receives the result of a live-stream lookup through a weak reference, so a pending download
	 * does not keep a destroyed activity alive. A failure records the url in lastFailedUrl, which
	 * makes isNewUrl skip that url next time, and both outcomes end in showTrackInfo.
	 */
	static class DownloadCallback implements DownloadHelper.CompletionListener {
		AudioItem item;
		WeakReference<Audio217922> activityRef;
		public DownloadCallback(Audio217922 activity, AudioItem item) {
			this.activityRef = new WeakReference<Audio217922>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfo(ExpandResult result) {
			onDownloadComplete(true, item.uri, result);
		}

		@Override
		public void onError(String url, int errorCode) {
			// A failed lookup still opens the info dialog, using ExpandResult.empty() so only the
			// item's own title and description appear.
			onDownloadComplete(false, url, ExpandResult.empty());
		}

		public void onDownloadComplete(boolean success, String url, ExpandResult result) {
			Audio217922 activity = activityRef.get();
			if (activity != null) {
				if (!success) {
					activity.lastFailedUrl = url;
				}
				activity.showTrackInfo(item, result);
			}
		}
	}
	/**
	 * Written by DownloadCallback and read by isNewUrl; it is stored in the instance state so a
	 * failed url stays skipped after recreation.
	 */
	volatile String lastFailedUrl;
	/**
	 * Posted when an asset cannot be opened; it removes the progress dialog (id 3) so the next
	 * request builds a fresh one.
	 */
	static class AssetFailureRunnable implements Runnable {
		WeakReference<Audio217922> ref;
		AudioItem item;
		public AssetFailureRunnable(Audio217922 activity, AudioItem item) {
			ref = new WeakReference<Audio217922>(activity);
			this.item = item;
		}
		public void run() {
			Audio217922 activity = ref.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}
	/**
	 * dismissDialog throws IllegalArgumentException for a dialog that was never shown, so that
	 * case is caught and ignored.
	 */
	static class DismissRunnable implements Runnable {
		WeakReference<Audio217922> activityRef;
		public DismissRunnable(Audio217922 activity) {
			activityRef = new WeakReference<Audio217922>(activity);
		}
		public void run() {
			Audio217922 activity = activityRef.get();
			if (activity != null) {
				try {
					activity.dismissDialog(3);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}
	/**
	 * Receives local and asset lookups; a null result dismisses the progress dialog instead of
	 * showing an empty info dialog.
	 */
	static class InfoCallback implements com.mivorio.dev614192.app679668.InfoCallback {
		AudioItem item;
		WeakReference<Audio217922> activityRef;
		public InfoCallback(Audio217922 activity, AudioItem item) {
			this.activityRef = new WeakReference<Audio217922>(activity);
			this.item = item;
		}
		@Override
		public void onTrackInfo(ExpandResult result) {
			Audio217922 activity = activityRef.get();
			if (activity != null) {
				if (result != null) {
					activity.showTrackInfo(item, result);
				} else {
					activity.handler.post(new DismissRunnable(activity));
				}
			}
		}
	}
	/**
	 * Null urls and the url whose last lookup failed both count as not new, so the info dialog is
	 * shown without downloading again.
	 */
	private boolean isNewUrl(String url) {
		boolean newUrl = false;
		if (url != null && !url.equals(lastFailedUrl)) {
			newUrl = true;
		}
		return newUrl;
	}

	/**
	 * The expanded refresh action view serves as the progress indicator; before the menu exists
	 * the request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu created later does not start the spinner.
	 */
	void hideRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Creates the adapter on first use and otherwise rebinds it to the current list, then scrolls
	 * to the row saved by savePreferences under listIndex. With a pending refresh, the first track
	 * starts when the service is stopped, or paused on a different list.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio217922);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && playbackService != null) {
				boolean servicePlaylistMatches = playlist.isSameAs(
						playbackService.getPlaylist());
				boolean shouldStart = playbackService.isStopped() ||
						(playbackService.isPaused() && !servicePlaylistMatches);
				if (shouldStart) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Marks the row as current, hands the list to the service with autoplay off, and sends the
	 * play action with the row's index. The item comes from the adapter, so nothing happens before
	 * the adapter exists or without a bound service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		AudioService service = playbackService;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.pendingSeekPosition = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getActionPlay(), null,
					this, service.getClass());
			intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar rewrite the title for
			// the new track.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// The same play intent is used to bind, so a click before the connection arrives
				// still ends up bound.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	/**
	 * The stored name, defaulting to OFF, normally decides the mode; the list, the service and
	 * finally OFF are used only when no preferences object is returned. A stored name that is not
	 * a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev614192.app679668.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (playbackService != null) {
					mode = playbackService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order of sources as getRepeatMode, with SEQUENTIAL as the default name and the final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev614192.app679668.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (playbackService != null) {
					mode = playbackService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	/**
	 * Stores the first fully visible row under listIndex for refreshList, and with a list also its
	 * playback state name and current index; nothing is stored before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives RecyclerView.NO_POSITION, which is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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
	protected void onRestart() {
		super.onRestart();
		// Lists built directly from resource arrays in onCreate are not reloaded when the activity
		// returns.
		if (playlistExpandable) {
			AdLoader.refresh();
			// EXPANDED re-expands. SAVED reloads the file with a one-day MAX_AGE (DateUtils.DAY_IN_MILLIS).
			// Any other status does nothing.
			PlaylistStatus status = Audio217922_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Scroll position and playback state are saved on every pause, so refreshList can restore the
	 * row after any return to this screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * The flag marks that the activity is being kept across a configuration change; onPause clears
	 * it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each item's id is the row position and its group id selects the action in
	 * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
	 * item needs a phone radio, and positions outside the list produce no items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellular()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is expected to have set the layout, since the views below are looked up
		// right after this call.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio217922_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own root id instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so an empty control bar is not
			// shown.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton button = findViewById(R.id.prev);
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
		// The recycler is required: the calls below do not check it for null.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelCode == -1) {
			labelCode = LabelResolver.getLabelId(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup that was running, or a dialog that was open, marks track info as
			// pending so the list is not loaded with the usual one-day age limit.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			} else {
				trackInfoPending = showingTrackInfo;
			}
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A fresh creation never auto-starts a track through the refresh path.
		refreshPending = false;
		// When the manager is not already working, the list is either requested from it
		// (expandable tracks) or built here from the resource arrays.
		if (!Audio217922_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217922_track_types,
					R.array.Audio217922_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// DateUtils.DAY_IN_MILLIS = 24 × 60 × 60 × 1000 ms, one day.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio217922" + "/" + "playlist_679668_614192_217922";
				// A non-expandable list is built synchronously, so the rows appear without any
				// broadcast round trip.
				Playlist.PlaylistExpander finalExpander = expander.fromResources(this,
						R.array.Audio217922_track_files,
						R.array.Audio217922_track_titles,
						R.array.Audio217922_track_descriptions,
						R.array.Audio217922_track_types);
				finalExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				finalExpander.shuffleMode = getShuffleMode();
				finalExpander.repeatMode = getRepeatMode();
				finalExpander.activityClassName = getClass().getName();
				playlist = finalExpander.build();
				refreshList();
			}
		} else {
			// While the manager is already loading, a fresh start recomputes the flags, whereas a
			// recreated activity keeps the values restored from the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio217922_track_types,
						R.array.Audio217922_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio217922_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}
		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colours are applied with -1 so they come from the toolbar theme until a toolbar
		// swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in an inflated layout kept in trackInfoView for onPrepareDialog,
	 * and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
	 * cancelling it aborts the lookup and removes the dialog so a later showDialog(3) builds a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareOnActionBar set, the share item is pinned as an icon; without it the item is
		// removed.
		if (shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when a refresh is possible, and a spinner requested before the
		// menu existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Checks the radio items from the stored modes each time the menu opens, so they match changes
	 * made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reports true when no TelephonyManager is available; only a phone type of PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasCellular() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Binds the playback service once and registers the three receivers, each guarded by a null
	 * check so that repeated starts do not register twice; onStop reverses all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614192.app679668.audio.action.START",
					null, this,
					AudioService.class);
			// A player type of 0 is sent with the start action, the same value onClick sends with
			// play.
			intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614192.app679668.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614192.app679668.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614192.app679668.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Called here as well as on connection, because the service may already be bound from an
		// earlier start.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written back unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio217922_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also covers a bind that was requested but never connected.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are cleared so the next onStart and updateSeekBar look them up again.
		titleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Play hands the list to the service and plays from its current index (0 with no list); prev
	 * and next go to the service only while it plays this list, otherwise they only move the
	 * list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				AudioService service = playbackService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.pendingSeekPosition = 0;
					Intent intent = new Intent(service.getActionPlay(),
							null, this, service.getClass());
					// getCurrentIndex can return -1 when no track is current, and that value is
					// sent unchanged.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev614192.app679668.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev614192.app679668.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				AudioService service = playbackService;
				if (service != null) {
					Intent intent = new Intent(service.getActionPause(),
							null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				AudioService service = playbackService;
				if (service != null) {
					Intent intent = new Intent(service.getActionStop(),
							null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				AudioService service = playbackService;
				// isPlayingPlaylist guarantees a bound service, so service is not null inside this
				// branch.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(service.getActionRewind(),
							null, this, service.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio217922.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				AudioService service = playbackService;
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(service.getActionSkip(),
							null, this, service.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio217922.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The item id carries the row position and the group id picks the action; an id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean result = false;
		if (index != -1) {
			result = true;
			switch (item.getGroupId()) {
			case 1: 
				if (ringtoneMenuEnabled) {
					// Sound actions first need permission to write system settings; without it the
					// user is sent to the settings screen and the action resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						checkPermission(1, index);
					} else {
						checkWriteSettings(1, index);
					}
				}
				break;
			case 2: 
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermission(2, index);
					} else {
						checkWriteSettings(2, index);
					}
				}
				break;
			case 3: 
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermission(3, index);
					} else {
						checkWriteSettings(3, index);
					}
				}
				break;
			case 4: 
				if (shareMenuEnabled) {
					// The share text falls back to the app label only when buildNowPlayingText
					// returns an empty string.
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String text = buildNowPlayingText(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										LabelResolver.getLabel(
												Audio217922.this,
												labelCode));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio217922.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio217922.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: 
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
						// trackInfoItem.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 both download a downloadable, non-live track, 11 with true and 12
			// with false for the last call argument and the AUTOPLAY extra; without a bound cache
			// service an intent is used.
			case 11: 
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI",
											track.uri);
									intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 12: 
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13: 
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			case 14: 
				playTrack(index);
				break;
			case 15: 
				playTrack(index);
				break;
			// Groups 16 and 17 pause or stop only when the row is the current track of the list
			// the service is playing.
			case 16: 
				if (playbackService != null && playlist != null) {
					if (playlist.isSameAs(playbackService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							AudioService service = playbackService;
							service.pendingSeekPosition = 0;
							service.setAutoPlay(false);
							Intent intent = new Intent(service.getActionPause(), null,
									Audio217922.this, service.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17: 
				if (playbackService != null && playlist != null) {
					if (playlist.isSameAs(playbackService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							AudioService service = playbackService;
							service.pendingSeekPosition = 0;
							service.setAutoPlay(false);
							Intent intent = new Intent(service.getActionStop(), null,
									Audio217922.this, service.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18: 
				if (playbackService != null && playlist != null) {
					boolean updateList = false;
					// Resetting a row's progress to 0 also seeks the service to 0 when that row is
					// the track now playing; other rows are reset only through the cache service.
					if (playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						AudioService service = playbackService;
						service.pendingSeekPosition = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(index), 0);
						}
						updateList = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(index), 0);
							updateList = true;
						}
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, through the bound cache service or, without it, through a
			// DELETE intent.
			case 19: 
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614192.app679668.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	/**
	 * Share builds its text from the service's now-playing text plus the remote uri when a track
	 * is loaded, from the list's current item otherwise, and from the app label as a last resort.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			handled = true;
			String text = "";
			if (playbackService != null && playbackService.isTrackLoaded()) {
				String name = playbackService.getNowPlayingText();
				if (name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, name);
				}
				AudioItem trackItem = playbackService.getCurrentItem();
				if (trackItem != null) {
					if (trackItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += trackItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, LabelResolver.getLabel(
						Audio217922.this, labelCode));
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(i);
		} else if (itemId == R.id.stop) {
			handled = true;
			AudioService service = playbackService;
			if (service != null) {
				Intent intent = new Intent(service.getActionStop(), null,	Audio217922.this, service.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.refresh) {
			handled = true;
			savePreferences();
			expandPlaylist();
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are applied only once a list exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(Audio217922.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code checkWriteSettings uses for the system settings screen; the
		// permission is checked again on return, because the screen's result code is not used.
		if (requestCode == 50) {
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the action and row, then explains the request; OK opens the system screen for this
	 * package with request code 50, while Cancel or dismissal clears the pending action.
	 */
	private void checkWriteSettings(final int writeRequestCode, final int position) {
		pendingRequestCode = writeRequestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614192.app679668"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}
	/**
	 * The menu group doubles as the permission request code, so onRequestPermissionsResult can map
	 * 1, 2 and 3 to the right sound type. With storage permission already granted the sound is set
	 * at once; otherwise a rationale dialog is shown first when the system asks for one.
	 */
	private void checkPermission(final int permissionRequestCode, final int position) {
		pendingRequestCode = permissionRequestCode;
		pendingPosition = position;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(Audio217922.this, permissions,
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
			}
		} else {
			switch (permissionRequestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Clears the running lookup and posts the dialog work to the handler, since lookup callbacks
	 * may arrive off that thread.
	 */
	void showTrackInfo(final AudioItem item, final ExpandResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String br = System.getProperty("line.separator");
					// ExpandResult.empty() is compared by reference, so only that exact object
					// counts as no result.
					if (result != null && result != ExpandResult.empty()) {
						if (result.getSongTitle().length() > 0) {
							// A stream's current song is added below the item title, separated by
							// two line breaks.
							trackInfoTitle = item.title + br + br + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text; listener counts, peak,
						// maximum and bitrate follow on separate lines.
						trackInfoShoutcast = (result.status != 0 ?
								getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) + br + 
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br + 
									getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
									getString(R.string.metadata_max_listeners, result.maxListeners) + br +
									getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for lookups made here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			};
			handler.post(r);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no bar colour, so the control bar keeps its background and only the text colour
		// is applied.
		if (color != -1) {
			this.barColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(textColor);
	}
	/**
	 * True only when a service is bound, a list exists and the service's list is equivalent to it;
	 * most playback UI updates depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return
				playbackService != null && playlist != null &&
				playlist.isSameAs(playbackService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Reconciles cache entries with the list off the main thread: stale downloaded flags are
	 * cleared, streams that are not current are stopped, queued items are downloaded when
	 * auto-download is on, and the current item's state is recorded. The activity field must be
	 * set before execute, since doInBackground uses it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio217922 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cachingEnabled = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playbackService != null) {
					boolean servicePlaylistMatches = activity.playlist.isSameAs(
							activity.playbackService.getPlaylist());
					// When the service plays another list, an empty item stands in for its current
					// track, so no row is treated as the current one.
					AudioItem currentServiceItem = servicePlaylistMatches ?
							activity.playbackService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int j = 0; j < size; j++) {
						// Cancellation is checked before each row and ends the loop at once.
						if (!isCancelled()) {
							AudioItem trackItem = activity.playlist.getItem(j);
							if (trackItem != null) {
								String uri = trackItem.uri;
								boolean isCurrentServiceItem = trackItem.isSameTrack(currentServiceItem);
								if (activity.cacheService.hasItem(uri)) {
									CacheItem item = activity.cacheService.getItem(uri);
									if (item.downloaded) {
										// The downloaded flag is cleared when isCachingEnabled
										// is false, when the uri is null or empty, or when no file
										// exists at getPath(uri).
										if (!cachingEnabled || activity.cacheService == null ||
												uri == null || uri.length() <= 0 ||
												!(new File(activity.cacheService.getPath(uri))).exists() ) {
											activity.cacheService.setDownloaded(uri, false);
											needUpdate = true;
										}
									}
									CacheItem.CacheState state = item.state;
									// A QUEUED entry with auto-download on is downloaded; any
									// other entry in a PLAYING or STREAMING state is stopped
									// unless it is the service's current track.
									if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
										if (state == CacheItem.CacheState.PLAYING ||
												state == CacheItem.CacheState.STREAMING) {
											if (!servicePlaylistMatches || !isCurrentServiceItem) {
												activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
												needUpdate = true;
											}
										}
									} else {
										if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
											activity.cacheService.download(trackItem.uri, false, false);
										}
									}
								}
								// The service's current track is marked STREAMING, PLAYING or
								// PAUSED to match the service.
								if (servicePlaylistMatches && isCurrentServiceItem) {
									if (activity.playbackService.isPlaying()) {
										if (activity.playbackService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											needUpdate = true;
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											needUpdate = true;
										}
									} else if (activity.playbackService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										needUpdate = true;
									}
								}
							}
						} else {
							break;
						}
					}
				} else {
					// Without a bound player only the downloaded flags are checked.
					int size = activity.playlist.size();
					for (int j = 0; j < size; j++) {
						if (!isCancelled()) {
							AudioItem trackItem = activity.playlist.getItem(j);
							if (trackItem != null) {
								String uri = trackItem.uri;
								if (activity.cacheService.hasItem(uri)) {
									CacheItem item = activity.cacheService.getItem(uri);
									if (item.downloaded) {
										if (!cachingEnabled || activity.cacheService == null ||
												uri == null || uri.length() <= 0 ||
												!(new File(activity.cacheService.getPath(uri))).exists() ) {
											activity.cacheService.setDownloaded(uri, false);
											needUpdate = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
			return Boolean.valueOf(needUpdate);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		playbackService = null;
		// blink is created with the activity, so it is stopped here without a null check.
		blink.stop();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217922_activity_title);
	}
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are the ones onCreate reads back, so any rename must change both
	 * places.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// previous value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides the heading, line and text
	 * of every empty one. Dialog 3 starts the lookup that matches the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are downloaded through DownloadHelper unless the same url failed
				// before, in which case the dialog opens at once with an empty result.
				if (item.trackType.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						DownloadCallback callback = new DownloadCallback(this, item);
						DownloadHelper downloader = new DownloadHelper(callback);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					} else {
						showTrackInfo(item, ExpandResult.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback callback = new InfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under playlist.folder when it is set. For example,
							// folder "music" with uri "intro.mp3" opens "music/intro.mp3". A null
							// or empty folder, or no list yet after a restore, opens the uri
							// directly.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws IOException for a missing asset, which clears the
							// lookup and posts the removal of the progress dialog.
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetFailureRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read by
						// LocalTrackInfoTask from their uri.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, for example after a cancel, the progress dialog is
				// dismissed.
				if (handler != null) {
					handler.post(new DismissRunnable(this));
				}
			}
		}
	}
/**
 * The running lookup; cancelling dialog 3 or destroying the activity cancels it.
 */
TrackInfoTaskBase trackInfoTask;

/**
 * Codes 1 to 3 come from checkPermission and set the matching sound type for the pending row when
 * the first result is a grant.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	case 1:
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case 2:
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case 3:
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	// The pending action is cleared after every result, including codes passed on to the
	// superclass.
	pendingRequestCode = -1;
	pendingPosition = -1;
}
}
