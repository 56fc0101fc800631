package com.norratia.katakancintabmbp;

import android.view.View;

final class BlinkRunnable
        implements Runnable {
    final Audio134477 activity;

    BlinkRunnable(Audio134477 a) {
        activity = a;
    }

    /**
     * Each run flips currentTimeView between visible and invisible, using timeHidden as the
     * toggle state; it never reposts itself.
     */
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.timeHidden)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.timeHidden = !activity.timeHidden;
        }
    }
}
