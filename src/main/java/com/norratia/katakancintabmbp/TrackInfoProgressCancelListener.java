/*
 * Ties the cancel of the progress dialog to Audio134477's trackInfoTask and the pending item.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/**
 * Cancels the running track-info fetch when its progress dialog is cancelled, clears the pending
 * fetch and removes dialog 3. Without a running fetch it does nothing.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio134477 activity;

	TrackInfoProgressCancelListener(Audio134477 a) {
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Checking the task first makes a second cancel, or one after the task was cleared, do
		// nothing.
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			// removeDialog rather than dismiss, so dialog 3 is built afresh the next time it is
			// shown.
			activity.removeDialog(3);
		}
	}
}
