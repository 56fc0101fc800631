/*
 * Runnable for Audio134474 that copies the service position into the seek bar and the time text,
 * with -1 shown as 0:00. While playing, it reposts activity.progressUpdater after 1000 ms. Once
 * playback stops the loop ends and must be posted again.
 */
package com.norratia.katakancintabmbp;

final class ProgressUpdater
        implements Runnable {
    final Audio134474 activity;

    ProgressUpdater(Audio134474 a) {
        activity = a;
    }

    @Override
    public final void run() {
        // A missing service or seek bar ends the loop silently.
        if (activity.audioService != null) if (activity.seekBar != null) {
            int position = activity.audioService.getCurrentPosition();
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
