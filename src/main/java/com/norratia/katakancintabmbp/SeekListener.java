package com.norratia.katakancintabmbp;

import android.widget.SeekBar;

/**
 * Represents the {@link SeekBar.OnSeekBarChangeListener} instance. It updates
 * the text fields, and changes the playback position if a change occurs
 * on the seek bar.  
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags act. The setProgress calls from ProgressRunnable are ignored, so they never
    // seek the service.
    if (fromUser) {
      if (this.activity.audioService != null) {
        // The service seeks only while a playlist is playing, but the time text follows the thumb
        // either way.
        if (this.activity.isPlayingCurrentPlaylist()) {
          this.activity.audioService.seekTo(progress);
        }
        String currentPosition = TimeFormatter.format(progress);
        this.activity.setCurrentTime(currentPosition);
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  SeekListener(Audio134473 audio) {
    this.activity = audio;
  }
  
}
