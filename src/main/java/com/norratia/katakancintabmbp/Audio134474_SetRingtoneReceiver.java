/*
 * Broadcast receiver built around one Audio134474 instance, which it keeps for its whole life. For
 * each broadcast it takes the intent's action and compares it with two fixed action strings. The
 * literal is on the left of equals, so a null action matches neither.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives both actions that onStart registers for; neither branch changes any state.
 */
public class Audio134474_SetRingtoneReceiver extends BroadcastReceiver {

    final Audio134474 activity;
    
    public Audio134474_SetRingtoneReceiver(Audio134474 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.norratia.katakancintabmbp.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
