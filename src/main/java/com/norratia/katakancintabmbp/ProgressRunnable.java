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
        int position = this.activity.audioService.getCurrentPosition();
        // A position of -1 still goes to the bar, but the text shows 0:00.
        if (position != -1) {
          this.activity.seekBar.setProgress(position);
          String currentPosition = TimeFormatter.format(position);
          this.activity.setCurrentTime(currentPosition);
        } else {
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTime("0:00");
        }
        // This re-posts through the activity's progressRunnable field, not through this object, and
        // only while playing. The loop stops on pause or stop and must be restarted.
        if (this.activity.audioService.isPlaying()) {
          this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
        }
      }
      // Without a seek bar nothing is re-posted.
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
