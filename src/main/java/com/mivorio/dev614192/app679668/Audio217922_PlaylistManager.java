/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, and reports each
 * step through a PlaylistStatus kept in SharedPreferences and through broadcast intents. LOAD
 * reads a file through PlaylistLoader and rejects it as STALE when it is older than a maximum age.
 * EXPAND builds a new playlist from the current playlist's metadata plus four string-array
 * resources through PlaylistExpander, and can then save it. SAVE writes the current playlist. The
 * loaded or expanded playlist lives in a static field that getPlaylist exposes. A CANCEL intent is
 * caught in onStartCommand on the main thread; it sets flags that the worker checks after each
 * step, then stops the service.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217922_PlaylistManager
	extends IntentService {

	/**
	 * Static, so it is shared by every instance and outlives a stopped service while the process
	 * lives. It is replaced only by a successful load or expand, or by setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * In-memory copy of the status; setStatus also persists it so the static queries can read it
	 * without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; the worker checks it after a load and around an expand.
	 */
	private volatile boolean cancelled = false;

	public Audio217922_PlaylistManager() {
		super("Audio217922_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for stale, failed, missing or cancelled loads. For example, with the default
	 * one-day limit of 86400000 ms, a timestamp two days old gives an age of 172800000, so the
	 * result is STALE and null. A timestamp in the future also counts as stale, and a maxAgeMillis
	 * of zero or less turns the check off. A cancelled load sets no status here; the caller
	 * reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before load so that CANCEL or onDestroy can reach the running
		// loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so the time the load takes does not add to the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.mivorio.dev614192.app679668.Audio217922.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			if(sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename is reported as ERROR_SAVING with no write attempted.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// While the status is SAVING, CANCEL and onDestroy leave this loader running so the write
		// can complete.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.mivorio.dev614192.app679668.Audio217922.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (sharedPreferences != null)
			editor = sharedPreferences.edit();

		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled unless the status is SAVING; a running
		// expander is cancelled in every case.
		if (status !=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename =
					intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME");
				// The default is one day: 24*60*60*1000 = 86400000 ms, which fits in an int before
				// it widens to long.
				long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and overrides any result,
					// including a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so a concurrent setPlaylist cannot change the template partway
				// through.
				Playlist template = currentPlaylist;

				String playlistId = null;
				if (template != null)
					playlistId = template.id;

				if (template != null) {
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;

					filesResId = intent.getIntExtra(
						"com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID",
						0);
					titlesResId = intent.getIntExtra(
						"com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID",
						0);
					descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					filename =
						intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename.
					saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(
						"com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (!cancelled) {

						Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(template.id, template.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata comes from the template; the tracks come from the four
								// resource arrays.
								expander.author = template.author;
								expander.artwork = template.artwork;
								expander.description = template.description;
								expander.info = template.info;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand or onDestroy while
					// expand runs. That cancellation wins over a built playlist.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and the optional save, so both see the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						sendBroadcast(broadcastIntent);
						// savePlaylist then moves the status on from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist changes this to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614192.app679668.Audio217922.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// As in onDestroy, a loader that is saving is left to finish its write.
				if (loader != null && status != PlaylistStatus.SAVING)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation of the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
