/*
 * A broadcast receiver whose onReceive does nothing with the intent it gets.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio134473 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
