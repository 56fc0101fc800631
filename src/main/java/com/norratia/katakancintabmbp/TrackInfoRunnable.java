package com.norratia.katakancintabmbp;

/*
 * The UI callback runnable that is invoked in a "Prepared" track
 * audio callback.
 * This closes the progress dialog, fills in track information
 * and shows it.
 */
final class TrackInfoRunnable implements Runnable {

  @Override
  public final void run() {
    // Dialog 3 is removed first. showingTrackInfo is set before dialog 2 is shown, as in
    // TrackInfoPoster.
    this.activity.removeDialog(3);
    
    this.activity.fillTrackInfo(this.item, this.metadata);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
  
  /* 
   * Maintains a reference to the current item. 
   */
  final AudioItem item;

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134474 activity;
  
  /*
   * Holds a reference to the playback event of the prepared track. 
   */
  final PlaybackEvent metadata;
  
   TrackInfoRunnable(Audio134474 audioActivity, AudioItem queueItem,
       PlaybackEvent trackMetadata) {
    this.activity = audioActivity;
    this.item = queueItem;
    this.metadata = trackMetadata;
  }

}
