package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
				cache = ((AudioCacheMap) intent.getParcelableExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE"));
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
