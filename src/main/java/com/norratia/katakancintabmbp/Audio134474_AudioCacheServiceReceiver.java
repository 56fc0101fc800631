/*
 * A broadcast receiver whose onReceive does nothing with any intent, so registering it changes
 * nothing on screen.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio134474_AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio134474 activity;
	
	public Audio134474_AudioCacheServiceReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
