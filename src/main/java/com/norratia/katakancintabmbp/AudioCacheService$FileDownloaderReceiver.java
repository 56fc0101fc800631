package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
