package com.norratia.katakancintabmbp;

/*
 * Represents the Runnable that updates the seek bar and the 
 * displayed track progress time, and re-posts itself every second 
 * while the service is playing.
 */
final class ProgressRunnable implements Runnable {

  @Override
  public final void run() {
    if (this.activity.audioService != null) {
      if (this.activity.seekBar != null) {
        int position = this.activity.audioService.getPosition();
        // A position of -1 still goes to the bar, but the text shows 0:00.
        if (position != -1) {
          this.activity.seekBar.setProgress(position);
          String currentPosition = Audio134473.formatTime(position);
          this.activity.setCurrentTimeText(currentPosition);
        } else {
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTimeText("0:00");
        }
        // This re-posts through the activity's progressUpdater field, not through this object, and
        // only while playing. The loop stops on pause or stop and must be restarted.
        if (this.activity.audioService.isPlaying()) {
          this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
        }
      } else {
        // Without a seek bar, the controls are refreshed and nothing is re-posted.
        Audio134473.refreshControls();
      }
    }
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  ProgressRunnable(Audio134473 audio) {
    this.activity = audio;
  }

}
