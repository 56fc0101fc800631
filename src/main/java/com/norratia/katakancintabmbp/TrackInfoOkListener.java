/*
 * Keeps Audio134477's showingTrackInfo in step when the track-info dialog closes through a button;
 * which is ignored, so every button does the same.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a button of the track-info dialog is clicked.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio134477 activity;

	TrackInfoOkListener(Audio134477 a) {
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
