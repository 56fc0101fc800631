/*
 * Restores a vertical scroll position kept by an Audio134477 onto a ScrollView, as a Runnable that
 * holds both.
 */
package com.norratia.katakancintabmbp;

import android.widget.ScrollView;

/**
 * Restores trackInfoScrollY on the given view, read when it runs; x always stays 0.
 */
final class ScrollRestoreRunnable implements Runnable {
	final Audio134477 activity;
	final ScrollView scrollView;

	ScrollRestoreRunnable(Audio134477 a, ScrollView v) {
		activity = a;
		scrollView = v;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
