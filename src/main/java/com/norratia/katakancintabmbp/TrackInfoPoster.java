package com.norratia.katakancintabmbp;

/*
 * The UI callback runnable that is invoked in a "Prepared" track
 * audio callback.
 * This closes the progress dialog, fills in track information
 * and shows it.
 */
final class TrackInfoPoster implements Runnable {
  final Audio134473 activity;
  final AudioItem item;
  final PlaybackEvent metadata;

  /* Instantiate with the item and metadata class instances */
  TrackInfoPoster(Audio134473 audio, AudioItem audioItem, PlaybackEvent event) {
    activity = audio;
    item = audioItem;
    metadata = event;
  }

    
  @Override
  public final void run() {
    // Dialog 3 is removed first. showingTrackInfo is set before dialog 2 is shown.
    this.activity.removeDialog(3);
    
    this.activity.setTrackInfo(item, metadata);

    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);

  }

}
