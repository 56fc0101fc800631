package com.norratia.katakancintabmbp;

import android.widget.Toast;

/*
 * Closes the progress dialog and informs the user that 
 * no track information could be obtained.
 */
final class NoTrackRunnable implements Runnable {
  
  @Override
  public final void run() {
    // Only dialog 3 is removed. The track fields and showingTrackInfo are left unchanged, and
    // dialog 2 is not shown.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  NoTrackRunnable(Audio134473 audio) {
    this.activity = audio;
  }

}
