package com.norratia.katakancintabmbp;

import android.view.View;

/*
 * Runnable that toggles the visibility of the activity's view,
 * so that it blinks when posted repeatedly.
 */
final class ControlsCallback implements Runnable {
  
  @Override
  public final void run() {
    // Each run flips both the visibility and timeHidden, so two runs restore the starting state.
    // Nothing changes while the view is null.
    if (this.activity.currentTimeView != null) {
      if (this.activity.timeHidden) {
        this.activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.activity.timeHidden = !this.activity.timeHidden;
    }
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  ControlsCallback(Audio134473 audio) {
    this.activity = audio;
  }

}
