/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * process-wide current playlist in a static field and recording progress as a status name in
 * private SharedPreferences. onHandleIntent runs each LOAD, EXPAND or SAVE request in turn.
 * Loading and saving go through Playlist.PlaylistLoader, and expansion goes through
 * Playlist.PlaylistExpander, fed from string-array resources. Outcomes go out as broadcasts:
 * loaded, not loaded, expanded, saved, or a generic error that carries the status name. CANCEL is
 * acted on in onStartCommand on the main thread, through the volatile flag and the current loader
 * or expander, which the worker checks after each step.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Custom playlist manager service.  Runs tasks on background thread.
 * Broadcasts results of tasks as intents.
 */
public class Audio204261_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance for as long as the process lives; successful
     * load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread by setStatus and read on the main thread in onStartCommand and
     * onDestroy, hence volatile; it mirrors the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save, so the cancel paths only ever reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio204261_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio204261_PlaylistManager");
    }

    // Property accessors for use by clients of this service

    static PlaylistStatus readStatus(ContextWrapper context) {
        // initialize default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // fetch current status from private preferences
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager", MODE_PRIVATE);
        // Without the STATUS key, UNKNOWN is returned; the stored string is parsed with valueOf,
        // so it must be a constant name, which is what setStatus writes.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expand
        // both helpers return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while a
        // queued task is still running instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                
                // As in onDestroy, a loader that is saving is left to finish its write.
                if (this.loader != null && this.status != PlaylistStatus.SAVING) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // Ending the service triggers onDestroy, which repeats the cancellation for
                // anything still pending or running.
                this.stopSelf();
            }
        }     
    
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a loader or expander that is pending or running is marked cancelled; a finished one
        // keeps its state.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the read starts, so readStatus reports it while the
                // disk work runs.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, the disk copy must be at most DAY_IN_MILLIS (24 hours) old.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename skips loading and ends as ERROR_LOADING; the error
                // broadcast then omits FILENAME if it was null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // The expander check can refer to one left from an earlier expand in this
                    // instance. If any check fails, a playlist that did load is discarded and
                    // never becomes current.
                    if (!this.cancelled && 
                        (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast new playlist now in memory
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one; the status
                            // stays FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        } else {
                            // broadcast new playlist could not be loaded (do not overwrite existing playlist, if any)
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local snapshot, so a setCurrentPlaylist call during expansion does
                // not change what is expanded.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    final String unexpandedId = unexpanded.id;
                    Playlist expanded = null;
                    Resources res = null;

                    // Each ID must name a string-array resource; the four arrays are passed to
                    // expand together.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String preferredFilename = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME");
                    
                    // A null or empty filename turns saving off.
                    boolean saveAfterExpanding = preferredFilename != null && !"".equals(preferredFilename) && intent.getBooleanExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                	if (!this.cancelled) {
	                    res = this.getResources();
	                    if (res != null) {
	            			// run expand task
	                        this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
	                        if (this.expander != null) {
        	                	String[] files = res.getStringArray(filesResId);
        	                	String[] titles = res.getStringArray(titlesResId);
        	                	String[] descriptions = res.getStringArray(descriptionsResId);
        	                	String[] trackTypes = res.getStringArray(trackTypesResId);
        	                	this.expander.description = unexpanded.description;
        	                	this.expander.artwork = unexpanded.artwork;
        	                	this.expander.author = unexpanded.author;
        	                	this.expander.category = unexpanded.category;
        	                	// expand fills the tracks from the arrays and build produces a new
        	                	// Playlist; the unexpanded one is not modified here.
        	                	expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
                    }
                    // The && binds tighter than ||, so this reads: the flag is set, or an expander
                    // exists and reports itself cancelled.
                    if (this.cancelled || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast,
                        // just as a loaded playlist does.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(broadcastIntent);
                        // Saving runs after the expanded broadcast, and savePlaylist moves the
                        // status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(expanded, preferredFilename);
    					}
                    } else {
                        // Reached when getResources returned null, so nothing was expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, unexpandedId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the save so a concurrent cancel or onDestroy sees it and
                // leaves the loader alone.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME");

                // If no playlist is current, savePlaylist rejects the call and reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from disk persistent storage.  Only handles creation of PlaylistLoader
     * instance, with exception handling - most work is done in the playlistLoader.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // Held in the field so the cancel paths on the main thread can mark it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Load Playlist from disk - but decide whether the disk copy is fresh enough
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	                // The time is read before loading, so the load's own duration never counts
	                // toward age. Example: a maximum of 86,400,000 ms and a timestamp 90,000,000
	                // ms old gives a delta above the limit, so the status is STALE and null is
	                // returned. A timestamp later than now makes delta negative, which is also
	                // STALE. A maximum of zero or less accepts any age.
	                long delta = now - this.loader.timestamp;
	                // discard playlist only if presented with an explicit interval for determining
	                // age suitability
	                if (maxAgeInMilliSecs <= 0 || (delta >= 0 && delta <= maxAgeInMilliSecs)) {
	                	playlist = this.loader.toPlaylist(this);
	                	this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; because the status is already SAVING, the cancel paths
            // will not mark this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    
                    // Save complete!
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    // failed to save
                    ioe.printStackTrace();
                }
            }
        }

        // SAVED is reached only when save returns normally. Every other path, including rejected
        // arguments, ends here.
        if (this.status != PlaylistStatus.SAVED) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        // Same preferences file and STATUS key that readStatus reads.
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edits = preferences.edit();
            if (edits != null) {
                edits.putString("STATUS", status.name());
                // commit writes synchronously before returning; since every broadcast follows its
                // setStatus call, a receiver calling readStatus sees the new value.
                edits.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614192.app679668.Audio204261.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred, for example NOT_FOUND versus
        // CANCELLED_LOADING; filename and id are added only when not null.
        broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev614192.app679668.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
}
