package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/*
 * The dialog "ok" listener used to track whether the track info dialog is showing.
 */
final class DialogOk implements DialogInterface.OnClickListener {
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Any button clears the flag, since which is not checked.
    this.activity.showingTrackInfo = false;
  }

  /* 
   * Holds a reference to the containing activity. 
   */
  final Audio134473 activity;

  DialogOk(Audio134473 audio) {
    this.activity = audio;
  }

  
}
