/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts for Audio134473, which
 * registers it in onStart and unregisters it in onStop; both actions are matched but neither
 * changes any state.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio134473 audio;
	
	public SetRingtoneReceiver(Audio134473 audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET"
						.equals(action)) {
		}
		else if ("com.norratia.katakancintabmbp.SetRingtoneService.ERROR"
						.equals(action)) {
		}
	}

}
