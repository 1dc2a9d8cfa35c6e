/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The current playlist lives in a static field: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so EXPAND needs an earlier
 * successful LOAD or setCurrentPlaylist call. Every status change is committed to private
 * SharedPreferences, so other components can ask about progress through the static getStatus
 * helpers without a service instance. A CANCEL intent is handled in onStartCommand on the main
 * thread, which sets flags that the worker checks after its load or expansion returns.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217920_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these four actions; CANCEL does its work in onStartCommand
	 * before it is queued, so onHandleIntent ignores it.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry EXTRA_STATUS with
	 * the name of the status at the time of sending.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file and key hold the status name, so the static queries below read the
	 * persisted value rather than any instance field.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev614192.app679668.Audio217920.PlaylistManager";
	static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * LOAD uses this when its intent has no max-age extra; a max age of zero or less turns off the
	 * staleness check in loadPlaylist.
	 */
	static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours
	/**
	 * Static, so it outlives each service instance. Only a successful LOAD, a successful EXPAND or
	 * setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The in-memory copy that broadcastError and the NOT_LOADED broadcast report, and that
	 * onStartCommand and onDestroy read on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// volatile fields used by onDestroy() thread:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;

	public Audio217920_PlaylistManager() {
		super("Audio217920_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. Status is set
	 * here only for STALE, FRESH, NOT_FOUND and ERROR_LOADING; a cancelled open leaves the
	 * caller's status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from the moment the
				// load started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: timestamp 1000 and currentTime 86,402,000 give elapsed 86,401,000,
					// which exceeds 86,400,000, so the status is STALE and null is returned. A
					// timestamp later than now makes elapsed negative and is also STALE.
					long elapsed = currentTime - loader.timestamp;
					if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS_PREFERENCE)) {
			String statusName = sp.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename fails with ERROR_SAVING before any write is
		// tried.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field while status is SAVING, so onDestroy and onStartCommand
			// leave this write running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// SAVED is persisted before the broadcast, so a receiver that queries getStatus
				// sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the new status is stored by the time
	 * any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the failure status first and then call this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so its write can finish; only a pending or running
		// load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result. A cancelled load leaves status at
					// LOADING inside loadPlaylist, and this branch replaces it with
					// CANCELLED_LOADING.
					if (cancelled || (loader != null) && loader.isCancelled()
							|| (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loaded);
					} else {
						// The status sent here is whichever of STALE, NOT_FOUND or ERROR_LOADING
						// loadPlaylist set.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once, so a replacement during expansion does not
				// change the base.
				Playlist base = currentPlaylist;
				Playlist result = null;
				if (base != null) {
					String baseId = base.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only if the flag is set and the filename is neither null nor empty.
					boolean save = (filename != null) && !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips the expansion, and the check
					// below then reports CANCELLED_EXPANDING.
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							// The field is assigned before expand() runs, so a CANCEL arriving
							// mid-expansion can reach it. The base playlist's author, artwork,
							// album and category are copied onto the expander.
							expander = new Playlist.PlaylistExpander(
									base.id,
									base.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = base.author;
								expander.artwork = base.artwork;
								expander.defaultAlbum = base.defaultAlbum;
								expander.category = base.category;
								result = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a built result, so a cancelled expansion
					// is not published even if build() returned a playlist.
					if (cancelled || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(expanded);
						// The save runs after the EXPANDED broadcast and moves the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					// Without a base playlist there is no id to report, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches work already in progress. It is not held back until that work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// As in onDestroy, a loader that is saving is left to finish its write.
			if ((loader != null) && (status != PlaylistStatus.SAVING)) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation for a pending or running
			// loader or expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
