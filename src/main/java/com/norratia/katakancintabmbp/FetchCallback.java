package com.norratia.katakancintabmbp;

/*
 * The callback used to process track information. It closes the progress 
 * dialog, fills the track info fields and shows the track info dialog.
 */
final class FetchCallback implements TrackInfoListener {

  /*
   * Retrieves the result of the asset task,
   * and closes the progress dialog, then
   * updates the fields with the information (if any) obtained.
   */
  @Override
  public final void onTrackInfoLoaded(TrackMetadata localInfo) {
    // Dialog 3 is removed and the info timeout is cancelled before any field is filled.
    this.activity.removeDialog(3);
    Audio134473.cancelInfoTimeout(this.activity);

    // Title and artist always come from the item. Only album, year and duration come from the
    // metadata.
    this.activity.trackTitle = this.item.getTitle();
    if (localInfo != null) {
      this.activity.trackAlbum = localInfo.getAlbum();
      this.activity.trackYear = localInfo.getYear();
      this.activity.trackDuration = localInfo.getDuration();
    } else {
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackDuration = "";
    }
    this.activity.trackExtra = "";
    this.activity.trackArtist = this.item.getArtist();
    Audio134473.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    // The task reference is cleared before dialog 2 is shown.
    Audio134473.clearInfoTask(this.activity);
    this.activity.showDialog(2);
  }

  /*
   * Holds a reference to the item to which the 
   * callback relates. 
   */
  final AudioItem item;

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  FetchCallback(Audio134473 audio, AudioItem item2) {
    this.activity = audio;
    this.item = item2;
  }

}
