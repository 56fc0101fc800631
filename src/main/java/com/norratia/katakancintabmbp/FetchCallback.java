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
  public final void onResult(TrackMetadata metadata) {
    // Dialog 3 is removed and the pending item is cleared before any field is filled.
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;

    // Title and description come from the item; artist, album and year from the metadata.
    this.activity.trackInfoTitle = this.item.getTitle();
    if (metadata != null) {
      this.activity.trackInfoAlbum = metadata.getAlbum();
      this.activity.trackInfoYear = metadata.getYear();
      this.activity.trackInfoArtist = metadata.getArtist();
    } else {
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoArtist = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.showingTrackInfo = true;
    // The task reference is cleared before dialog 2 is shown.
    this.activity.loadTask = null;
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

  FetchCallback(Audio134473 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem;
  }

}
