/*
 * Loads, expands and saves a playlist, one queued intent at a time on the IntentService worker
 * thread. A finished load or expansion is stored in a static field that other code reads through
 * getPlaylist, and that field is also the input to expand and save. Each phase's status goes into
 * a volatile field and into SharedPreferences, so the static status queries can read it through
 * any context. Results go out as broadcasts: loaded, not loaded, expanded, saved, or error, with
 * the status name attached. Cancel intents are handled in onStartCommand on the main thread,
 * because the worker would reach a queued cancel only after the running work had ended.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217932_PlaylistManager extends IntentService 
{
	/**
	 * Shared across instances and written only after a load or expansion succeeds; EXPAND and SAVE
	 * read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; once set it stays true
	 * for this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for EXTRA_STATUS, and
	 * cancellation reads it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader used by the latest load or save, kept so a cancel request can mark it CANCELLED
	 * while it works.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	public Audio217932_PlaylistManager()
	{
		super("Audio217932_PlaylistManager");
	}

	//Static helper functions
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist; 
	}
	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN when nothing is stored yet; the
	 * preference file name must match the one in setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS") )
		{
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf( statusName );
		}
		
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* Service override methods */
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs for every startService call before the intent is queued, so a cancel takes effect
		// while onHandleIntent is still busy; the cancel intent is still passed on and later
		// reaches an empty branch.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				// As in onDestroy, a running save is left to finish its write.
				if (playlistStore != null && status != PlaylistStatus.SAVING)
				{
					// The state is written directly; after load returns, onHandleIntent sees
					// isCancelled() and reports CANCELLED_LOADING.
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
	public void onDestroy() 
	{
		// Repeats the cancel steps for work that is still pending or running, again skipping the
		// loader while a save is in progress.
		if ( status != PlaylistStatus.SAVING && 
			 playlistStore != null &&
			 (playlistStore.isPending() || playlistStore.isRunning()) )
		{
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && 
		    (playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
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
                final String optFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); 
                // A missing or empty file name goes straight to ERROR_LOADING, and the error
                // broadcast then has no file name extra.
                if (optFilename != null && !"".equals(optFilename))
                {
	                Playlist playlist = loadPlaylist(optFilename, maxAge);
					// Checked before the null test because loadPlaylist also returns null when
					// cancelled; this separates a cancel from NOT_FOUND or STALE.
					if ( cancelled || 
						(  playlistStore  != null && playlistStore.isCancelled() ) ||
						(  playlistExpander != null && playlistExpander.isCancelled() ) )
					{
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(optFilename, null);
					}
					else if (playlist != null) 
					{
						Intent loadedIntent = new Intent(); 
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can fetch it through
						// getPlaylist; the status stays FRESH as set by loadPlaylist.
						Audio217932_PlaylistManager.setPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, optFilename);
						sendBroadcast(loadedIntent);
					}
					else
					{
						Intent notLoadedIntent = new Intent(); 
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, optFilename);
						sendBroadcast(notLoadedIntent);
					}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(optFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	boolean shouldSave = false;
                // Copied to a local so the expansion keeps its input even if setPlaylist runs
                // during the work.
                final Playlist optPlaylist = currentPlaylist;
                String expandPlaylistId = null; 
                if (optPlaylist != null) 
                {
                	expandPlaylistId = optPlaylist.id;
	                // Each resource id defaults to 0 when its extra is absent, which is not a
	                // valid resource id, so callers supply all four.
	                final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
	                final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
	                final int descriptionsResid  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResid  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String optFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null or empty file name turns off saving.
	                shouldSave = optFilename != null && !"".equals(optFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if ( !cancelled )
	                {
		                Resources res = getResources();
		                if (res != null)
		                {
							playlistExpander = new Playlist.PlaylistExpander(optPlaylist.id, optPlaylist.name);
			    			if (playlistExpander != null)
				    		{
								Playlist.PlaylistExpander expander = playlistExpander; 
								String[] files = res.getStringArray(filesResid);
								String[] titles = res.getStringArray(titlesResid); 
								String[] descriptions = res.getStringArray(descriptionsResid); 
								String[] trackTypes = res.getStringArray(trackTypesResid); 
								//Copy playlist settings from loaded playlist to expanded playlist.
								expander.shuffleMode = optPlaylist.shuffleMode;
								expander.repeatMode = optPlaylist.repeatMode;
								expander.continuous = optPlaylist.continuous;
								expander.autoplay = optPlaylist.autoplay;
								// build() makes a new playlist that replaces the current one only
								// if the expansion is not cancelled.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
	                }
					// && binds tighter than ||, so this reads as cancelled || (playlistExpander !=
					// null && playlistExpander.isCancelled()).
					if ( cancelled || playlistExpander != null && playlistExpander.isCancelled() )
					{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, expandPlaylistId);
					}
					else if (playlist != null)
					{
			        	// EXPANDED is broadcast first; a save that follows moves the status on to
			        	// SAVING and then SAVED or ERROR_SAVING.
			        	setStatus(PlaylistStatus.EXPANDED);
						Intent expandedIntent = new Intent(); 
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio217932_PlaylistManager.setPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(expandedIntent);
						if (shouldSave)
						{
							savePlaylist(playlist, optFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, expandPlaylistId);
	                }
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
                final Playlist optPlaylist = currentPlaylist;
                final String optFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or an empty file name, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(optPlaylist, optFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
				// Cancellation is handled in onStartCommand.
			}
       }
	}

	/**
	 * The field is set first because broadcastError reads it; commit() writes synchronously on the
	 * worker thread, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614192.app679668.Audio217932.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		sendBroadcast(broadcastIntent);
	}
	/* Load and save helpers */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if ( playlistStore != null)
		{
			try 
			{
				// Read before the load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if ( playlistStore.isCancelled() || playlistStore.hasFailed() )
				{
					//cancelled or failed - no playlist is returned.
					if ( playlistStore.hasFailed() )
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else 
				{
					long age = now - playlistStore.timestamp;
					if ( maxAge > 0 && 
						( age < 0 ||  age > maxAge) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
            	// Caught before IOException because FileNotFoundException is a subclass of it; a
            	// missing file reports NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Only a successful write returns early with SAVED and a saved broadcast. Invalid input and
	 * IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String optFilename)
	{
		if ( playlist != null && optFilename != null && ! "".equals(optFilename) )
		{
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader from any earlier load, so a cancel during SAVING finds this one
        	// and leaves it to finish.
        	playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try 
			{
				playlistStore.save(this, optFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent(); 
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, optFilename);
				sendBroadcast(savedIntent);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(optFilename, null);
	}
	
	/* action strings */
	/** Action to load the playlist. */
	private static final String ACTION_LOAD  = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.LOAD";
	/** Action to expand the tracks. */
	private static final String ACTION_EXPAND  = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.EXPAND";
	/** Action to save the playlist to a file. */
	private static final String ACTION_SAVE  = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.SAVE";
	/** Action to cancel the running work. */
	private static final String ACTION_CANCEL  = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.action.CANCEL";

	/** Notification action that the playlist has been loaded. */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Notification action that the playlist could not be loaded. */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Notification action that the playlist has been expanded into tracks. */
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Notification action that the playlist has been saved. */
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent for every failure or cancel with EXTRA_STATUS, plus EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID when they are known.
	 */
	static final String ACTION_ERROR = "com.mivorio.dev614192.app679668.Audio217932.PlaylistManager.broadcast.ERROR";

	/* Extra fields */
	static final String EXTRA_STATUS =  "com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS";
	/**
	 * Used both in request intents and in outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME";	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID";	

	/**
	 * Int extras naming the string-array resources that give the files, titles, descriptions and
	 * track types for expansion.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID";	
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * A long in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * A boolean read with a default of false, and ignored unless a non-empty file name is also
	 * given.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
