package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/*
 * The dialog cancellation listener used to track whether the track info dialog is showing.
 */
final class DialogCancel implements DialogInterface.OnCancelListener {
  
  @Override
  public final void onCancel(DialogInterface dialog) {
    // Cancelling by back key or outside touch must also clear the flag, or it stays true after the
    // dialog closes.
    this.activity.showingTrackInfo = false;
  }
  
  /*
   * Holds a reference to the containing activity
   * so that it can be used when cancel is performed. 
   */
  final Audio134473 activity;

  DialogCancel(Audio134473 audio) {
    this.activity = audio;
  }

}
