package com.norratia.katakancintabmbp;

final class BlinkRunnable
        implements Runnable {
    final Audio134477 activity;

    BlinkRunnable(Audio134477 a) {
        activity = a;
    }

    /**
     * Each run flips currentTimeView between visible and invisible, using stopRequested as the
     * toggle state; it never reposts itself.
     */
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.stopRequested)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            activity.stopRequested = !activity.stopRequested;
        }
    }
}
