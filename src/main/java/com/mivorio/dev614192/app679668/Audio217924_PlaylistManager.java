/*
 * Loads a playlist from a file, builds an expanded playlist from four string-array resources, and
 * saves it, reporting each outcome by broadcast. The last loaded or expanded playlist lives in a
 * static field that EXPAND and SAVE read, so EXPAND needs a prior successful load or a
 * setCurrentPlaylist call. Each status change goes both to a volatile field and to private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. onHandleIntent
 * works through requests one at a time on the IntentService worker thread. onStartCommand runs on
 * the main thread and handles ACTION_CANCEL by setting a flag and marking the active loader or
 * expander cancelled.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217924_PlaylistManager extends IntentService
{
	public Audio217924_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super("Audio217924_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio217924_PlaylistManager.currentPlaylist;
	}

	/**
	 * Static, so it outlives a service instance as long as the process lives. It is written on the
	 * worker thread without synchronization.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Never reset, so once a cancel arrives, any later LOAD or EXPAND handled by the same instance
	 * also reports cancellation.
	 */
	private volatile boolean cancelled = false;
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev614192.app679668.Audio217924.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String INTENT_CLASS = "com.mivorio.dev614192.app679668.Audio217924.PlaylistManager";
	/**
	 * Extras use their own prefix rather than INTENT_CLASS, so senders must use these constants
	 * and not rebuild the keys.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev614192.app679668.PlaylistManager.extra.";
	/**
	 * Action names chain from INTENT_CLASS, for example ACTION_LOAD is INTENT_CLASS followed by
	 * ".action.LOAD".
	 */
	public static final String ACTION_PREFIX = INTENT_CLASS + ".action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PREFIX = INTENT_CLASS + ".broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXTRA_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String PLAYLIST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String PLAYLIST_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Returns null when the file is stale, missing or unreadable; status is then STALE, NOT_FOUND
	 * or ERROR_LOADING. If the loader reports cancelled, it also returns null but leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// A fresh loader replaces the field on each call, so cancellation always reaches the
		// loader that is working now.
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist result;
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load starts, so the file's age is measured from
				// when the request began.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms before currentTime, fileAge exceeds the limit and the result
					// is STALE. A timestamp in the future gives a negative age and is also stale.
					// A maxAgeMillis of zero or less turns the check off.
					final long fileAge = currentTime - playlistLoader.timestamp;
					if ((maxAgeMillis > 0) &&
						((fileAge < 0) || (fileAge > maxAgeMillis)))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					result = null;
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Reads the persisted value, so it works without a running service and reflects the last
	 * status written, even after the service has stopped. An absent key yields UNKNOWN. valueOf
	 * accepts the stored string because setStatus writes it with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus results = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				results = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return results;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename))
		{
			// SAVING is set before the loader exists, so onDestroy and onStartCommand leave this
			// write alone.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error path below, which is reached by null or empty
					// arguments and by a failed write.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows, and receivers calling getStatus see it.
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the status before calling this, as every
		// call site does.
		broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_EXTRA_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so its write can finish. Only a loading loader
		// is stopped, by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any background task
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() ||
					playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() ||
				playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so a cancel takes effect while the worker is
		// still busy. The cancel intent still goes to super and later reaches onHandleIntent,
		// where it does nothing.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				// As in onDestroy, a loader that is saving is left to finish its write.
				if ((playlistLoader != null) && (status != PlaylistStatus.SAVING))
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) &&
					!"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load never replaces
					// currentPlaylist, even when a playlist was read. An expander left cancelled
					// by an earlier EXPAND in this instance also counts here.
					if (cancelled ||
						((playlistLoader != null) &&
						 playlistLoader.isCancelled()) ||
						((playlistExpander != null) &&
						playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename fails straight away without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the expansion on one playlist, even if setCurrentPlaylist
				// runs on another thread in the meantime.
				final Playlist targetPlaylist = currentPlaylist;

				if (targetPlaylist != null)
				{
					final String playlistId = targetPlaylist.id;
					// Each resource ID extra is required. A missing one yields 0, and
					// getStringArray throws Resources.NotFoundException for an ID it can't
					// resolve.
					final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = (filename != null) && !"".equals(filename) &&
													   intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied so the expanded
								// playlist keeps it.
								playlistExpander.lastModified = targetPlaylist.lastModified;
								playlistExpander.author = targetPlaylist.author;
								playlistExpander.description = targetPlaylist.description;
								playlistExpander.sourceFile = targetPlaylist.sourceFile;
								final Playlist.PlaylistExpander finishedExpander = playlistExpander.expand(
										 files,
										 titles,
										 descriptions,
										 trackTypes);
								// The expanded playlist is a new object built from the expander;
								// the target playlist is not modified.
								expandedPlaylist = finishedExpander.build();
							}
						}
					}

					// Because && binds tighter than ||, this reads as cancelled || (expander
					// exists && expander cancelled).
					if (cancelled || (playlistExpander != null) &&
						playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is stored and broadcast before the optional save. Saving then
						// moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_EXTRA_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}
}
