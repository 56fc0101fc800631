package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

/**
 * Listens for cancellation requests on the progress dialog
 * and cancels the running track info task.
 */
final class ProgressCancel implements DialogInterface.OnCancelListener {
  
  @Override
  public final void onCancel(DialogInterface dialog) {
    // Without a running task nothing happens, so dialog 3 stays open. cancel(true) may interrupt
    // the background thread.
    if (this.activity.loadTask != null) {
      this.activity.loadTask.cancel(true);
      this.activity.loadTask = null;
      this.activity.trackInfoItem = null;
      this.activity.removeDialog(3);
    }
  }

  /**
   * The activity containing this listener.
   */
  final Audio134473 activity;

  /**
   * Creates a new cancel listener for the progress dialog. 
   * 
   * @param audio the currently containing activity
   */
  ProgressCancel(Audio134473 audio) {
    this.activity = audio;
  }
  
}
