package com.norratia.katakancintabmbp;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view,
 * so that it blinks when posted repeatedly.
 */
final class ProgressListener implements Runnable {

  @Override
  public final void run() {
    // Each run flips both the visibility and timeHidden, so two runs restore the starting state.
    // Nothing changes while the view is null.
    if (this.activity.timeCurrentView != null) {
      if (this.activity.timeHidden) {
        this.activity.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
      }
      this.activity.timeHidden = !this.activity.timeHidden; 
    }
  }

  /**
   * The containing activity.
   */
  final Audio134474 activity;

  /**
   * Instantiate from an activity. 
   * 
   * @param audio the current containing activity
   */
  ProgressListener(Audio134474 audio) {
    this.activity = audio;
  }

}
