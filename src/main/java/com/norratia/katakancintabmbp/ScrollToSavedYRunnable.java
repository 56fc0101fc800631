/*
 * Does the same scroll restore as ScrollRestoreRunnable, but for an Audio134474, holding the
 * activity and the view until it runs.
 */
package com.norratia.katakancintabmbp;

import android.widget.ScrollView;

/**
 * Restores the saved trackInfoScrollY on the given view; x always stays 0.
 */
final class ScrollToSavedYRunnable
        implements Runnable {
    final Audio134474 activity;
    final ScrollView scrollView;

    ScrollToSavedYRunnable(Audio134474 a, ScrollView v) {
        activity = a;
        scrollView = v;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when the runnable runs, so a value stored after it was made is
        // used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
