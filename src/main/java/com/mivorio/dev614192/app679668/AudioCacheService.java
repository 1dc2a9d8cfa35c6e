/*
 * Keeps an in-memory map of audio cache items and runs the slow work in other started services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader
 * reads one back. Requests arrive as start intents or direct calls, and results come back as
 * broadcasts to three receivers registered in onCreate. The receivers update the map and
 * rebroadcast under AudioCache actions. savingFile and loadingFile pair each result with the
 * request that started it. pendingFile lets a switch to another cache file wait until the current
 * one has been saved. Each status change in the map is broadcast and then passed to the bound
 * listener.
 */
package com.mivorio.dev614192.app679668;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev614192.app679668.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding to the map held in cache, so callers can use the service
 * wherever a CacheLoader is expected.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Receives each status change after it has been broadcast; it is set through setListener and
	 * survives replacement of the map.
	 */
	private CacheLoader.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Set when a save starts and cleared on any saver result; savingFile holds the name whose
	 * result is awaited, and it is empty while no save is running.
	 */
	private boolean saving;
	private String savingFile;

	/**
	 * Same pairing as saving and savingFile, but for AudioCacheLoader requests.
	 */
	private boolean loading;
	private String loadingFile;

	/**
	 * Name of the file the current map was loaded from; it stays empty until a load completes, and
	 * then setPendingCache and onDestroy save back to it.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save ends; it is empty when no switch is waiting.
	 */
	private String pendingFile = ""; 
	
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks it.
	 */
	private CacheLoader cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
    /**
     * Hands a parcelled copy of the map to AudioCacheSaver. A request for the file already being
     * saved is skipped. A request for a different file still proceeds and takes over savingFile,
     * so only the newest save's result is matched by AudioCacheSaverReceiver. The cast requires
     * the map to be an AudioCacheMap.
     */
    private void saveCache(String filename)
    {
    	if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
    	{
	    	Intent i = new Intent(this, AudioCacheSaver.class);
	        i.putExtra("com.mivorio.dev614192.app679668.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	        i.putExtra("com.mivorio.dev614192.app679668.extra.FILENAME", filename);
	        saving = true;
	        savingFile = filename;
	        startService(i);
    	}
    }
    
	/**
	 * This and the other CacheLoader methods forward to the map; when the map is null they return
	 * a neutral value (an empty item, an empty string, false or NONE), and the setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}
	@Override
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getCacheDirectory();
		return "";
	}
	@Override
	public final void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}
	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheState status)
	{
		if (cache != null)
			cache.setProgressAndStatus(uri, progress, status);
	}
	@Override
	public final void setStatus(String uri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}
	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			cache.setPath(uri, path);
	}
	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}
	/**
	 * Returns true when an existing file is reused or a download is queued. Returns false for a
	 * null or empty uri, a null map, or unavailable storage. With overwrite true the reuse check
	 * is skipped and a fresh path is generated.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			if (!overwrite && cache.isDownloaded(uri))
			{
				// Already downloaded: reuse the cached file if it still exists
				String fileName = cache.getPath(uri);
			
				// The item can be marked downloaded while its file is gone; in that case control
				// falls through and the file is downloaded again.
				if (new File(fileName).exists())
				{
					cache.setStatus(uri, CacheState.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.mivorio.dev614192.app679668.extra.TO_PATH", fileName);
					broadcastIntent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					return true;
				}
			}
			if (CacheSettings.isStorageAvailable())
			{
				// QUEUED is set before the downloader starts; it stays until FileDownloader
				// reports DOWNLOADING, and cancelDownload relies on that.
				cache.setStatus(uri, CacheState.QUEUED);
				// Make sure the directory exists
				new File(cache.getCacheDirectory()).mkdirs();
				// Determine the output filename
				String fileName = cache.generatePath(uri);
				// Set the path for downloads to use
				cache.setPath(uri, fileName);
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
				// Reads the path back from the map, so the downloader gets exactly what setPath
				// stored.
				downloader.putExtra("com.mivorio.dev614192.app679668.extra.TO_PATH", cache.getPath(uri));
				downloader.putExtra("com.mivorio.dev614192.app679668.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the reuse check above runs.
				downloader.putExtra("com.mivorio.dev614192.app679668.extra.OVERWRITE", false);
	    		// text/html is listed as an unacceptable type for the downloader, so a page served
	    		// in place of audio is not accepted as the file.
	    		ArrayList<String> unacceptableTypes = new ArrayList<String>();
	    		unacceptableTypes.add("text/html");
	    		downloader.putStringArrayListExtra("com.mivorio.dev614192.app679668.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloader);
				return true;
			}
		}
		return false;
	}
    /**
     * Generic error broadcast with an empty FILE extra, used when no message is available.
     */
    final void broadcastError()
    {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614192.app679668.extra.FILE", "");
		sendBroadcast(i);
    }
    /**
     * Sends the state by its enum name, so a receiver can rebuild it with CacheState.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheState state)
    {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614192.app679668.extra.STATUS", state.name());
		i.putExtra("com.mivorio.dev614192.app679668.extra.FILE", uri);
		sendBroadcast(i);
    }
	@Override
	public final boolean hasItem(String uri)
	{
		if (cache != null)
			return cache.hasItem(uri);
		return false;
	}
	@Override
	public final boolean isDownloaded(String uri)
	{
		if (cache != null)
			return cache.isDownloaded(uri);
		return false;
	}
	@Override
	public final CacheState getStatus(String uri)
	{
		if (cache != null)
			return cache.getStatus(uri);
		return CacheState.NONE;
	}
	@Override
	public final String getPath(String uri)
	{
		if (cache != null)
			return cache.getPath(uri);
		return "";
	}
	@Override
	public final String getTempPath(String uri)
	{
		if (cache != null)
			return cache.getTempPath(uri);
		return "";
	}
	@Override
	public final String generatePath(String uri)
	{
		if (cache != null)
			return cache.generatePath(uri);
		return "";
	}

    /**
     * Starts AudioCacheLoader. The map itself arrives later in AudioCacheLoaderReceiver, and it is
     * accepted only if its file name still equals loadingFile. A repeat request for the file
     * already loading is skipped. A matching pendingFile is cleared so the file is not loaded a
     * second time after a save. This method does not wait for a running save.
     */
    final void loadCache(String fileName)
    {
    	if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile))
    	{
	    	Intent i = new Intent(this, AudioCacheLoader.class);
	        i.putExtra("com.mivorio.dev614192.app679668.extra.FILENAME", fileName);
	        loading = true;
	        loadingFile = fileName;
	        startService(i);
	        if (fileName.equals(pendingFile))
	        	pendingFile = "";
    	}
    }
    /**
     * The name must not be null, and an empty name is ignored. With nothing loaded yet, the file
     * loads at once. For example, with currentFile "a.dat" and a call for "b.dat", pendingFile
     * becomes "b.dat" and "a.dat" is saved; when AudioCacheSaverReceiver gets the result for
     * "a.dat", it loads "b.dat". A call for the current file cancels any waiting switch.
     */
    public final void setPendingCache(String fileName)
    {
    	if (fileName.length() > 0)
    	{
	    	if (currentFile == null || currentFile.length() == 0)
	    	{
	    		loadCache(fileName);
	    	}
	    	else
	    	{
		    	if (!fileName.equals(currentFile))
		    	{
		    		// Save the current cache first; the pending one is loaded once saving finishes
		    		pendingFile = fileName;
		    		saveCache(currentFile);
		    	}
		    	else
		    	{
		    		pendingFile = "";
		    	}
	    	}
    	}
    }
	/**
	 * Only a download in progress gets a CANCEL intent. Queued and other states are left alone,
	 * and the status changes only when FileDownloader later broadcasts CANCELLED.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheState status = cache.getStatus(uri);
			if (status == CacheState.QUEUED)
			{
				// Not downloading yet, nothing to cancel
			}
			else if (status == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.mivorio.dev614192.app679668.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}
    /**
     * Shared by the loader and saver receivers, and carries the file name of the cancelled
     * operation.
     */
    final void broadcastCancelled(String fileName)
    {
    	Intent cancel = new Intent();
    	cancel.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.CANCELLED");
    	cancel.addCategory(Intent.CATEGORY_DEFAULT);
    	cancel.putExtra("com.mivorio.dev614192.app679668.extra.FILENAME", fileName);
    	sendBroadcast(cancel);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return new ServiceBinder<AudioCacheService>(this);
    }

	/**
	 * A null map or the EMPTY instance is replaced with a fresh map. Each receiver is registered
	 * once, guarded by its null field. Registering the loader and saver receivers also resets
	 * their in-progress state, so no stale name blocks the first request.
	 */
	@Override
    public void onCreate() {
    	if (cache == null || cache == AudioCacheMap.EMPTY)
    		cache = new AudioCacheMap();
    	
    	// Each status change from the map is broadcast first and then given to the listener, if
    	// one is set.
    	cache.setListener(new CacheLoader.StatusListener() {
			
			@Override
			public void onStatusChanged(String uri, CacheState state) {
				broadcastStatusChange(uri, state);
				if (listener != null)
					listener.onStatusChanged(uri, state);
			}
		});
    	if (downloaderReceiver == null)
    	{
	    	// Create an IntentFilter that watches for broadcasts from FileDownloader
	       	IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev614192.app679668.FileDownloader.broadcast.DOWNLOADED");
	       	downloaderFilter.addAction("com.mivorio.dev614192.app679668.FileDownloader.broadcast.DOWNLOADING");
	       	downloaderFilter.addAction("com.mivorio.dev614192.app679668.FileDownloader.broadcast.CANCELLED");
	       	downloaderFilter.addAction("com.mivorio.dev614192.app679668.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Instantiates the broadcast receiver
	        downloaderReceiver = new FileDownloaderReceiver();
	        
	        // Registers the receiver so that your service will listen for broadcasts
	        if (downloaderReceiver != null)
	            registerReceiver(downloaderReceiver, downloaderFilter);
    	}
    	if (saverReceiver == null)
    	{
	    	// Create an IntentFilter that watches for broadcasts from AudioCacheSaver
	       	IntentFilter saverFilter = new IntentFilter("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.SAVED");
	       	saverFilter.addAction("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.CANCELLED");
	       	saverFilter.addAction("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.ERROR");
	       	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Instantiates the broadcast receiver
	       	saverReceiver = new AudioCacheSaverReceiver();
	        
	        // Registers the receiver so that your service will listen for broadcasts
	        if (saverReceiver != null) 
	        {
	            registerReceiver(saverReceiver, saverFilter);
	            saving = false;
	            savingFile = "";
	        }
    	}
    	if (loaderReceiver == null)
    	{
	    	// Create an IntentFilter that watches for broadcasts from AudioCacheLoader
	       	IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.LOADED");
	       	loaderFilter.addAction("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.CANCELLED");
	       	loaderFilter.addAction("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.ERROR");
	       	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Instantiates the broadcast receiver
	       	loaderReceiver = new AudioCacheLoaderReceiver();
	        
	        // Registers the receiver so that your service will listen for broadcasts
	        if (loaderReceiver != null) 
	        {
	            registerReceiver(loaderReceiver, loaderFilter);
	            loading = false;
	            loadingFile = "";
	        }
    	}
    }
	/**
	 * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
	 * SAVE_CACHE and LOAD_CACHE fall back to a default file name when none is given.
	 * START_NOT_STICKY means the system does not restart the service for this command after
	 * killing it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	String action = intent.getAction();
    	if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.START"))
    	{
    	}
    	else if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.SAVE_CACHE"))
    	{
 	       	String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
	       	if (fileName == null || fileName.length() == 0)
	       		fileName = "com.mivorio.dev614192.app679668_cache.dat";
	    	// Save the cache in its own service so we don't block
	        saveCache(fileName);
    	}
    	else if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.LOAD_CACHE"))
    	{
	       	String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
	       	if (fileName == null || fileName.length() == 0)
	       		fileName = "com.mivorio.dev614192.app679668_cache.dat";
	       	// Load cache in its own service so we don't block
	       	loadCache(fileName);
    	}
    	else if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.SET_ITEM"))
    	{
    	}
    	else if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.DOWNLOAD"))
    	{
	       	String fromUri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
	       	boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614192.app679668.extra.OVERWRITE", false);
	       	boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
	       	download(fromUri, overwrite, autoPlay);
    	}
    	else if (action.equals("com.mivorio.dev614192.app679668.AudioCache.action.DELETE"))
    	{
	       	String fromUri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
	       	deleteCachedFile(fromUri);
    	}

    	return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true makes the system call onRebind, rather than onBind, when a client binds
    	// again.
    	return true;
    }
    /**
     * The receivers are unregistered first, so no saver result is handled after this point.
     * savingFile was cleared just above, so the final save of currentFile is not skipped as a
     * duplicate; an empty currentFile means nothing is saved. After the map is set to null,
     * delegating calls return their defaults.
     */
    @Override
    public void onDestroy()
    {
    	if (downloaderReceiver != null)
    	{
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
            saving = false;
            savingFile = "";
    	}
    	if (loaderReceiver != null)
    	{
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
            loading = false;
            loadingFile = "";
    	}
    	saveCache(currentFile);
    	if (cache != null)
    		cache.setListener(null);
    	cache = null;
    }
    /**
     * Turns FileDownloader broadcasts into map states and AudioCache broadcasts. Reports for URIs
     * that are not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Sets DOWNLOADING and rebroadcasts the URI together with the target path the
			// downloader reported.
			if ("com.mivorio.dev614192.app679668.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					final String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.mivorio.dev614192.app679668.extra.TO_PATH", fileName);
			        sendBroadcast(downloadingIntent);				
				}
			}
			if ("com.mivorio.dev614192.app679668.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					final String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.TO_PATH");
					// Marks the item downloaded and sets DOWNLOADED, then passes the autoplay flag
					// on so a listener can start playback.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", false);
					Intent completeIntent = new Intent();
					completeIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.DOWNLOADED");
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completeIntent.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
					completeIntent.putExtra("com.mivorio.dev614192.app679668.extra.TO_PATH", fileName);
			        completeIntent.putExtra("com.mivorio.dev614192.app679668.extra.AUTOPLAY", autoPlay);
			        sendBroadcast(completeIntent);
				}
			}
			else if ("com.mivorio.dev614192.app679668.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					// A cancelled download only changes the item's status; no AudioCache broadcast
					// is sent.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.dev614192.app679668.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					// The downloader's message, if present, is forwarded in the FILE extra;
					// otherwise the generic error with an empty FILE is sent.
					cache.setStatus(uri, CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
				    	Intent errorIntent = new Intent();
				    	errorIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.ERROR");
				    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	errorIntent.putExtra("com.mivorio.dev614192.app679668.extra.FILE", errorMessage);
				    	sendBroadcast(errorIntent);
					}
					else
						broadcastError();
				}
			}

		}
    	
    }
    /**
     * Returns true once the item is known to be downloaded and storage is available, even if the
     * path is empty or the delete later fails. The real outcome arrives as a DELETED or ERROR
     * broadcast. Returns false for a null map, an empty uri, unavailable storage or an item not
     * marked downloaded.
     */
    public final boolean deleteCachedFile(final String uri)
    {
    	if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isDownloaded(uri))
    	{
    		final String path = cache.getPath(uri);
    		if (path != null && path.length() > 0)
    		{
    			// The callback runs after the delete and updates whatever cache the service holds at
    			// that time, none once the service is destroyed.
    			if (new File(path).exists())
    			{
		    		// FileDeleteTask runs the delete and then calls back with its result. Success
		    		// marks the item not downloaded and READY; failure only broadcasts an error.
		    		FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						
						@Override
						public void onDeleteResult(boolean result) {
							if (result)
							{
								setDownloaded(uri, false);
								setStatus(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							}
							else
								broadcastDeleteFailed(uri, path);
						}
					});
		    		// Delete on a separate task thread
		    		task.execute(path);
    			}
    			else
    			{
    				// File is already gone, only reset the item
    				cache.setDownloaded(uri, false);
    				cache.setStatus(uri, CacheState.READY);
    			}
    		}
    		return true;
    	}
    	return false;
    }
    final void broadcastDeleted(String uri, String path)
    {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614192.app679668.extra.FROM_URI", uri);
		i.putExtra("com.mivorio.dev614192.app679668.extra.TO_PATH", path);
		sendBroadcast(i);
    }    
    /**
     * Unlike the downloader error path, the text goes in ERROR_MESSAGE and FILE carries the URI.
     */
    final void broadcastDeleteFailed(String uri, String path)
    {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
		i.putExtra("com.mivorio.dev614192.app679668.extra.FILE", uri);
		sendBroadcast(i);
    }    
    /**
     * Accepts a result only for the file named in loadingFile, so a late result for an earlier
     * request is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
				{
		    		currentFile = fileName;
		    		// The parcelled map replaces the current one entirely, so the listener wiring
		    		// from onCreate is set up again on the new instance.
		    		cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev614192.app679668.extra.AUDIO_CACHE");
		    		if (fileName.equals(pendingFile))
		    			pendingFile = "";
		            cache.setListener(new CacheLoader.StatusListener() {
						
						@Override
						public void onStatusChanged(String uri, CacheState state) {
							broadcastStatusChange(uri, state);
							if (listener != null)
								listener.onStatusChanged(uri, state);
						}
					});
			    	Intent loadIntent = new Intent();
			    	loadIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.LOADED");
			    	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	loadIntent.putExtra("com.mivorio.dev614192.app679668.extra.FILENAME", fileName);
			        sendBroadcast(loadIntent);
					// The in-progress state is cleared only after LOADED has been sent.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
			    {
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
		    	}
			}
			else if ("com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
			    {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
			
		}
    }
    /**
     * Any result for the file in savingFile (saved, cancelled or failed) ends the save and starts
     * the waiting load. This completes the switch that setPendingCache began.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
			    	Intent completeIntent = new Intent();
			    	completeIntent.setAction("com.mivorio.dev614192.app679668.AudioCache.broadcast.SAVED");
			    	completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	completeIntent.putExtra("com.mivorio.dev614192.app679668.extra.FILENAME", fileName);
			        sendBroadcast(completeIntent);
					saving = false;
					savingFile = "";
		            if (pendingFile != null && pendingFile.length() > 0)
		            {
		            	loadCache(pendingFile);
		            	// loadCache clears pendingFile only when it starts a load, so pendingFile
		            	// is cleared here as well, in case that load was skipped because the same
		            	// file was already loading.
		            	pendingFile = "";
		            }
				}
			}
			else if ("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
			    {
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
		            if (pendingFile != null && pendingFile.length() > 0)
		            {
		            	loadCache(pendingFile);
		            	pendingFile = "";
		            }
		    	}
			}
			else if ("com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
			    {
					broadcastError();
					saving = false;
					savingFile = "";
		            if (pendingFile != null && pendingFile.length() > 0)
		            {
		            	loadCache(pendingFile);
		            	pendingFile = "";
		            }
				}
			}
		}
    }
}
