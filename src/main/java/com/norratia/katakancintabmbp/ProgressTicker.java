/*
 * Runnable for Audio134477 that copies the service's current position into the seek bar and the
 * current-time text. It keeps the display updating by reposting while playback continues.
 */
package com.norratia.katakancintabmbp;

final class ProgressTicker
        implements Runnable {
    final Audio134477 activity;

    ProgressTicker(Audio134477 a) {
        activity = a;
    }

    /**
     * Like ProgressUpdater, it reposts progressUpdater every 1000 ms while playing and shows -1 as
     * 0:00. Without a seek bar nothing is reposted.
     */
    @Override
    public final void run() {
        // With no service or seek bar nothing is updated, and the update loop ends until something
        // posts it again.
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 is still written to the seek bar, but the text reads 0:00
                // instead of a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
