package com.norratia.katakancintabmbp;

import android.widget.SeekBar;

/**
 * Represents the {@link SeekBar.OnSeekBarChangeListener} instance. It updates
 * the text fields, and changes the playback position if a change occurs
 * on the seek bar.  
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags act. Programmatic setProgress calls are ignored, so they never seek the
    // service.
    if (fromUser) {
      if (this.activity.audioService != null) {
        // The service seeks only while a playlist is playing, but the time text follows the thumb
        // either way.
        if (this.activity.isPlayingPlaylist()) {
          this.activity.audioService.seekTo(progress);
        }
        String currentPosition = TimeFormatter.format(progress);
        this.activity.setCurrentTimeText(currentPosition);
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }

  /**
   * Contains a reference to the activity. 
   */
  final Audio134474 activity;

  /**
   * Used to instantiate the listener.
   * 
   * @param audio allows access to public or published fields, methods and components.
   * 
   */
  SeekBarListener(Audio134474 audio) {
    this.activity = audio;
  }
  
}
