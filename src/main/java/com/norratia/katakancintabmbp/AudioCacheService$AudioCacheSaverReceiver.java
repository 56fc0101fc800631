package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
