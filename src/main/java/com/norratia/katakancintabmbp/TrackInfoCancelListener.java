/*
 * Keeps Audio134477's showingTrackInfo in step when the track-info dialog is dismissed by cancel,
 * such as the back key, rather than by a button.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track-info dialog is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio134477 activity;

	TrackInfoCancelListener(Audio134477 a) {
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
