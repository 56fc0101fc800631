/*
 * An Android service that keeps a map from audio URIs to cached files, their status and play
 * position, and starts separate services to download audio and to save or load that map. The
 * AudioCacheStore calls delegate to the current map in `cache`. Three nested receivers turn the
 * replies from the downloader, saver and loader back into map updates and into this service's own
 * broadcasts. `loadingFile` and `savingFile` name the one load and the one save in flight, and the
 * receivers drop replies for any other filename. `pendingSave` and `pendingLoad` order a switch
 * between cache files so that the current map is saved before another one is loaded.
 */
package com.norratia.katakancintabmbp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	CacheListener listener;
	private final Handler handler = new Handler();
	
	// saving and loading:
	String pendingSave = "", pendingLoad = "";
	/**
	 * Set true when a save or load service is started, and reset to false by the matching
	 * receiver, by onCreate and by onDestroy.
	 */
	boolean saving, loading;
	
	/**
	 * Filename of the load or save currently in flight, or empty when none is; a matching name
	 * stops a second start, and a mismatch makes the receivers ignore a reply.
	 */
	String loadingFile, savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver; 
	/**
	 * The map every store call delegates to. The loader receiver replaces it whole on LOADED, and
	 * onDestroy sets it to null, after which the getters return empty values and the setters do
	 * nothing.
	 */
	AudioCacheStore cache = new AudioCacheMap(); 
	
 	/**
 	 * Starts AudioCacheSaver with the current map and the target name. The cast on the put means
 	 * `cache` must be an AudioCacheMap at this point.
 	 */
 	private void saveCache(String filename)
	{
 		if((filename == null) || (filename.length() <= 0) || (cache == null))
 			return;
 		
 		// don't want to re-issue a save command that has been issued before and which might not have finished yet.
 		if(filename.equals(savingFile))
 			return;
 		
 		Intent save = new Intent(this, AudioCacheSaver.class);
 		save.putExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		save.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
		// savingFile is set before startService, so the saver's reply can be matched against it
		// even if it arrives quickly.
		saving = true;
		savingFile = filename;
		startService(save);
	}
 	
 	 /**
 	  * Starts AudioCacheLoader with only the filename; the loaded map comes back later in the
 	  * LOADED broadcast handled by AudioCacheLoaderReceiver.
 	  */
 	 final void loadCache(String filename)
	{
 		if((filename == null) || (filename.length() <= 0) || (cache == null))
 			return;

 		// don't want to re-issue a load command that has been issued before and which might not have finished yet. 
 		if(filename.equals(loadingFile))
 			return;

		// prepare and start the loader service.
		Intent load = new Intent(this, AudioCacheLoader.class); 
		// Unlike saving, no map is sent, because the loader's job is to produce one.
		load.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(load);
		
		// we've done the pending file load.
		if(filename.equals(pendingLoad))
			pendingLoad = "";
	}
	
 	// getting filename, path, status and setting the status:
 	
 	@Override
 	public final CacheItem getCacheItem(String uri)
 	{
 		// This and the store methods below return an empty item, an empty string, false or
 		// CacheStatus.NONE when the map is null, instead of throwing.
 		return ((cache != null) ? cache.getCacheItem(uri) : CacheItem.empty());
 	}
 	
 	@Override
 	public final void setFilePath(String uri, String filePath)
 	{
 		if(cache != null)
 			cache.setFilePath(uri, filePath);
 	} 
 	
 	@Override
 	public final void setStatus(String uri, CacheStatus status)
 	{
 		if(cache != null)
 			cache.setStatus(uri, status);
 	}
 	
	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : ""; 
	}
	
	@Override
	public final void setCached(String uri, boolean cached)
	{
		if(cache != null)
			cache.setCached(uri, cached);
	}
	
	@Override
	public final String getFilePath(String uri)
	{
		return (cache != null) ? cache.getFilePath(uri) : ""; 
	} 
	
	@Override
	public final String getFileName(String uri)
	{
		return (cache != null) ? cache.getFileName(uri) : ""; 
	} 
	
	@Override
	public final String createFilePath(String uri)
	{
		return (cache != null) ? cache.createFilePath(uri) : ""; 
	} 
 	
	@Override
	public final boolean isCached(String uri)
	{
		return (cache != null) ? cache.isCached(uri) : false;
	}
	
	@Override
	public final CacheStatus getStatus(String uri)
	{
		return (cache != null) ? cache.getStatus(uri) : CacheStatus.NONE;
	}
	 
 	@Override
 	public final boolean containsItem(String uri)
 	{
 		return (cache != null) ? cache.containsItem(uri) : false;
 	}
 	
	/**
	 * Returns true when the file is already on disk or a download was started, and false for a
	 * null map, an empty URI or no network. For example, a cached URI whose file exists gives
	 * READY plus ALREADY_IN_CACHE with no network needed. The same URI whose file was deleted
	 * falls through and is downloaded again.
	 */
	public final boolean downloadAudio(String fromUri, boolean forceUpdateOrRedownload, boolean autoPlay)
	{
	 	boolean result = true;
		if((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			// do we already have it? Is this a forced re-download?
			if(!forceUpdateOrRedownload && cache.isCached(fromUri))
			{
				// we already have it if the file is still there; otherwise it is downloaded again below.
				String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				// The cached flag alone is not trusted; the file on disk is checked, so a file
				// removed outside this service is fetched again.
				boolean alreadyDownloaded = file.exists();
				if(alreadyDownloaded)
				{
					// The status is set before the broadcast, so a receiver that queries the
					// status on ALREADY_IN_CACHE sees READY.
					setStatus(fromUri, CacheStatus.READY);
					
					Intent alreadyInCache = new Intent();
					alreadyInCache.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);				
					alreadyInCache.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", fromUri);
					alreadyInCache.putExtra("com.norratia.katakancintabmbp.extra.TO_PATH", filePath);
					alreadyInCache.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", autoPlay);
					sendBroadcast(alreadyInCache);
					return result;
				}
			}
			
			// The network is checked only after the cache lookup, so files already cached are
			// still served while offline.
			if(NetworkChecker.isAvailable())
			{
				// We need to cache it.
				// set the status to queued:
				setStatus(fromUri, CacheStatus.QUEUED);
				
				// ensure we create the cache directory if necessary.
				File directory = new File(cache.getCacheDirectory());
				// The result of mkdirs is not checked; an existing directory is left as it is.
				directory.mkdirs();
				
				// fetch the target filename.
	 			String toFilename = cache.createFilePath(fromUri); 
				// The target path is stored in the map first, so getFilePath below reads it back
				// and later deletes and lookups use the same path.
				setFilePath(fromUri, toFilename);
				 				
				// start downloading.
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", fromUri);
				download.putExtra("com.norratia.katakancintabmbp.extra.TO_PATH", getFilePath(fromUri));
				download.putExtra("com.norratia.katakancintabmbp.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", autoPlay);
				// The force flag reaches the downloader as OVERWRITE.
				download.putExtra("com.norratia.katakancintabmbp.extra.OVERWRITE", forceUpdateOrRedownload);

				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				download.putStringArrayListExtra("com.norratia.katakancintabmbp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				
				startService(download);
				return result;
			}
		}
		return false;
	}
	 	
	
	/**
	 * The status is sent by its enum name, so receivers have to map the string back to
	 * CacheStatus.
	 */
	final void broadcastStatusChange(String file, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);				
		intent.putExtra("com.norratia.katakancintabmbp.extra.STATUS", status.name());
		intent.putExtra("com.norratia.katakancintabmbp.extra.FILE", file);
		
		sendBroadcast(intent);
	}

 	 /**
 	  * Re-broadcasts the downloader's DOWNLOADING for this service's own listeners, carrying the
 	  * same URI and path.
 	  */
 	 final void broadcastDownloading(String uri, String path)
 	 {
  		Intent intent = new Intent();
  		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.DOWNLOADING");
  		intent.addCategory(Intent.CATEGORY_DEFAULT);    		
  		intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", uri);
  		intent.putExtra("com.norratia.katakancintabmbp.extra.TO_PATH", path);
    		
  		sendBroadcast(intent); 	 
 	}

 	/**
 	 * autoPlay is passed through from the original download request, so a listener can start
 	 * playback once the file arrives.
 	 */
 	final void broadcastDownloaded(String uri, String path, boolean autoPlay)
 	{
 		Intent intent = new Intent();
 		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.DOWNLOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);    		
 		intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", uri);
 		intent.putExtra("com.norratia.katakancintabmbp.extra.TO_PATH", path);
 		intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", autoPlay);
   		
 		sendBroadcast(intent); 
 	} 	 
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", fromUri);
		intent.putExtra("com.norratia.katakancintabmbp.extra.TO_PATH", toPath);
		sendBroadcast(intent);		
	}
	 
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);				
		intent.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Used for loader and saver errors and for downloader errors that have no message. The FILE
	 * extra is empty, so listeners cannot tell which file failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);				
		intent.putExtra("com.norratia.katakancintabmbp.extra.FILE", "");
		sendBroadcast(intent);		
	}
	
	/**
	 * Puts the URI in FILE and the text in ERROR_MESSAGE, under the same ERROR action as
	 * broadcastError.
	 */
	final void broadcastErrorMessage(String uri, String message)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);				
    	intent.putExtra("com.norratia.katakancintabmbp.extra.ERROR_MESSAGE", message);
    	intent.putExtra("com.norratia.katakancintabmbp.extra.FILE", uri);
    	sendBroadcast(intent);
	}
	
	/**
	 * Puts the given text in the FILE extra and adds no ERROR_MESSAGE.
	 */
	final void broadcastFileError(String message)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);				
    	intent.putExtra("com.norratia.katakancintabmbp.extra.FILE", message);
    	sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);				
    	intent.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
    	sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.norratia.katakancintabmbp.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);				
    	intent.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
    	sendBroadcast(intent);
	}
	
	// loading the cache.
	 public final void requestAudio(String fromUri)
	 {
		 // Switches to another cache file. If pendingSave names a file other than the one
		 // requested, the current map is saved there first and the request waits in pendingLoad.
		 // The saver receiver loads it once any save reply arrives. Example: with pendingSave
		 // "a.dat", requesting "b.dat" saves a.dat and then loads b.dat, while requesting "a.dat"
		 // does nothing. pendingSave is only set when a load succeeds, so the first request always
		 // loads directly.
		 if((fromUri == null) || (fromUri.length() <= 0))
			 return;
		 
		 if((pendingSave != null) && (pendingSave.length() != 0))
		 {
			 if(!(fromUri.equals(pendingSave)))
			 {
				 // save the current cache first; the requested one is loaded once the save has finished.
				 pendingLoad = fromUri;
				 // If a save of pendingSave is already in flight, saveCache returns early. The
				 // reply to that earlier save still picks up pendingLoad.
				 saveCache(pendingSave);
			 }
			 else // the requested cache is the current one, so nothing needs loading.
			 {
				 pendingLoad = "";
			 }
		 }
		 else // nothing we wanted to save. We can load the file.
		 {
			loadCache(fromUri);
		 }
	 }
	 
	 public final void cancelDownload(String fromUri)
	 {
		 // Only a DOWNLOADING item gets a CANCEL request. QUEUED and every other status are left
		 // alone, and the CANCELLED status is set later by FileDownloaderReceiver when the
		 // downloader replies.
		 if((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
				 return;

		 CacheStatus status = cache.getStatus(fromUri);
		 if(status == CacheStatus.QUEUED) // a queued download is not cancelled here.
		 {
		 }
		 else if(status == CacheStatus.DOWNLOADING)
		 {
			// ask the downloader to cancel.
			Intent cancel = new Intent("com.norratia.katakancintabmbp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancel.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", fromUri);
			startService(cancel);			
		 }
	 }
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients receive a ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * NetworkChecker gets its context before any download can call isAvailable. A null map or the
	 * EMPTY map is replaced with a fresh one. Each receiver is registered only if its field is
	 * still null, and the save and load state is reset along with it.
	 */
	@Override
	public void onCreate()
	{ 
		// NetworkChecker and the cache folder need the application context.
		NetworkChecker.setContext(this);
		
		// allocate the cache
		if((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap();
		
		// set the listener: 
		cache.setListener(new ServiceCacheListener(this));
		
		// set up as receiver to all the different stuff we're listening out for: 
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.norratia.katakancintabmbp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.norratia.katakancintabmbp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.norratia.katakancintabmbp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.norratia.katakancintabmbp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				this.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		
		// register for when the saver achieves anything:
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				this.registerReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFile = "";
			}
		}
			
		// register for when the loader achieves anything:
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				this.registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Returns false only for a null map, an empty URI or an item that is not cached. An item with
	 * an empty path still returns true and is left unchanged. An existing file is removed by a
	 * FileDeleteTask whose callback carries the URI and path. A missing file only has its entry
	 * reset right away.
	 */
	public final boolean deleteAudio(String fromUri)
	{
		boolean canDelete = true;
		if((cache != null) && (fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri))
		{
	    	String filePath = cache.getFilePath(fromUri);
	    	if((filePath != null) && (filePath.length() > 0))
	    	{
	    		if(new File(filePath).exists())
	    		{
	    	    	FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback(this, fromUri, filePath));
	    	    	deleteTask.execute(filePath);
	    		}
	    		else // the file doesn't exist, so only the cache entry is reset.
	    		{
	    			setCached(fromUri, false);
	    			// The entry goes back to READY with cached false, so a later downloadAudio
	    			// sees it as not cached and fetches it again.
	    			setStatus(fromUri, CacheStatus.READY);
	    		}
	    	}
		}
		else
		{
			canDelete = false;
		}
		return canDelete;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. A null action and START only start the service, SET_ITEM does
		// nothing, and any other action is ignored.
		String action = intent.getAction();
		if((action == null) || action.equals("com.norratia.katakancintabmbp.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("com.norratia.katakancintabmbp.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
			
			// ensure the filename gets set:
			if((fileName == null) || (fileName.length() == 0))
				fileName = "com.norratia.katakancintabmbp_cache.dat";
	
			// now we save the cache:
			saveCache(fileName);
		}
		 
		else if(action.equals("com.norratia.katakancintabmbp.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
 			
			if((fileName == null) || (fileName.length() == 0))
				fileName = "com.norratia.katakancintabmbp_cache.dat";
	
			// now we load the cache:
			loadCache(fileName);		
		}
		else if(action.equals("com.norratia.katakancintabmbp.AudioCache.action.SET_ITEM"))
		{
		}	
		else if(action.equals("com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD"))
		{
			// fetch the params and call the worker
			String fromUri = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
			boolean forceUpdate = intent.getBooleanExtra("com.norratia.katakancintabmbp.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", false);
			
			// A missing OVERWRITE or AUTOPLAY extra defaults to false. A missing URI makes
			// downloadAudio return false without any broadcast.
			downloadAudio(fromUri, forceUpdate, autoPlay);
		}
		else if(action.equals("com.norratia.katakancintabmbp.AudioCache.action.DELETE"))
		{
			String fromUrl = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
			deleteAudio(fromUrl);
		}	
		
		// START_NOT_STICKY keeps the system from restarting the service after it is killed, so it
		// does not come back without an explicit start.
		return START_NOT_STICKY;
	}	 
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	} 
	
	@Override
	public void onDestroy()
	{
		// unregister from downloader and loader broadcasts:
		if(downloaderReceiver != null)
		{
			// Receivers are unregistered before the final save, so the reply to that save is never
			// handled and pendingLoad is not acted on.
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile is cleared here, so the repeat check in saveCache cannot skip the final
			// save of pendingSave below.
			savingFile = "";
		}
		
		if(loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// now, we need to save the cache:
		saveCache(pendingSave);
		
		// unregister the listener: 
		if(cache != null)
			cache.setListener(null);

		// free up the cache: 
		cache = null;
	} 
	
	@Override
	public final void setPosition(String uri, int position)
	{
		if(cache != null)
		{
			cache.setPosition(uri, position);
		}
	}
	
	/**
	 * Stores the listener on the service; the map's own listener is the one set in onCreate or by
	 * the loader receiver.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	 @Override
	 public final void setPositionAndStatus(String fromUri, int position, CacheStatus status)
	 {
			if(cache != null)
			{ 
				cache.setPositionAndStatus(fromUri, position, status);
			}
	 }

	/**
	 * Each reply is handled only if its FILENAME equals the service's loadingFile. LOADED swaps in
	 * the new map, while CANCELLED and ERROR only broadcast and clear the load state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean forUs = false;
			String loadedFile = "";
			AudioCacheMap cache = null;

			if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				loadedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((loadedFile != null) && (loadedFile.equals(service.loadingFile))) {
					// the loaded file becomes the one the cache is saved to.
					service.pendingSave = loadedFile;
					cache = intent.getParcelableExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE");
					forUs = true;
				}
			} else if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				loadedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((loadedFile != null) && (loadedFile.equals(service.loadingFile))) {
					forUs = true;
				}
			} else if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				loadedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((loadedFile != null) && (loadedFile.equals(service.loadingFile))) {
					forUs = true;
				}
			} else {
				// unrecognized action.
				return;
			}

			if (forUs) {
				if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.LOADED".equals(action)) // loaded. We need to hook up our new cache.
				{
					// set the cache to the newly loaded map.
					service.cache = cache;
					if (loadedFile.equals(service.pendingLoad)) {
						service.pendingLoad = "";
					}

					// The new map gets a LoaderCacheListener built from this receiver, not the
					// ServiceCacheListener that onCreate sets.
					service.cache.setListener(new LoaderCacheListener(this));

					service.broadcastLoaded(loadedFile);
					service.loading = false;
					service.loadingFile = "";
				} else if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					service.broadcastCancelled(loadedFile);
					service.loading = false;
					service.loadingFile = "";
				} else if ("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Same filename matching as the loader receiver, against savingFile.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean forUs = false;
			String savedFile = "";

			if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				savedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((savedFile != null) && (savedFile.equals(service.savingFile))) {
					forUs = true;
				}
			} else if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				savedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((savedFile != null) && (savedFile.equals(service.savingFile))) {
					forUs = true;
				}
			} else if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				savedFile = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
				if ((savedFile != null) && (savedFile.equals(service.savingFile))) {
					forUs = true;
				}
			} else {
				// unrecognized action.
				return;
			}

			if (forUs) {
				if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
					service.broadcastSaved(savedFile);
					service.saving = false;
					service.savingFile = "";
				} else if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					service.broadcastCancelled(savedFile);
					service.saving = false;
					service.savingFile = "";
				} else if ("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
				}

				// a load was waiting for this save to finish.
				if ((service.pendingLoad != null) && (service.pendingLoad.length() > 0)) {
					service.loadCache(service.pendingLoad);
					service.pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Acts only on URIs present in the current map, so replies for items of a map replaced by a
	 * load since the download began are dropped.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norratia.katakancintabmbp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("com.norratia.katakancintabmbp.extra.TO_PATH");
						// DOWNLOADING moves the item from QUEUED to DOWNLOADING, which is the only
						// status cancelDownload will cancel.
						service.setStatus(fromUri, CacheStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, toPath);
					}
				}
			}

			// mark the file as downloaded in our cache and broadcast it.
			if ("com.norratia.katakancintabmbp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("com.norratia.katakancintabmbp.extra.TO_PATH");
						// The cached flag is set together with the DOWNLOADED status, so later
						// downloadAudio calls serve the file from disk.
						service.setCached(fromUri, true);
						service.setStatus(fromUri, CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, toPath, autoPlay);
					}
				}
			} else if ("com.norratia.katakancintabmbp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (service.cache.containsItem(fromUri)) {
						// only the status changes; the cancellation is not broadcast.
						service.setStatus(fromUri, CacheStatus.CANCELLED);
					}
				}
			} else if ("com.norratia.katakancintabmbp.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (service.cache.containsItem(fromUri)) {
						// The status becomes ERROR either way. The broadcast carries the URI and
						// text when a message came, and the empty-FILE generic error otherwise.
						service.setStatus(fromUri, CacheStatus.ERROR);
						// do we have an error message?
						String errorMessage = intent.getStringExtra("com.norratia.katakancintabmbp.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							service.broadcastErrorMessage(fromUri, errorMessage);
						} else {
							service.broadcastError();
						}
					}
				}
			}
		}
	}
}
