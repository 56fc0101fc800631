/*
 * A Runnable for an Audio134473 that holds one AudioItem and, when run, writes that item's fields
 * into the activity's trackInfo fields and swaps dialog 3 for dialog 2. It is the path that shows
 * an item's info without reading its tags.
 */
package com.norratia.katakancintabmbp;

/*
 * Shows the track info without metadata: it closes the progress dialog,
 * fills the track info fields from the item only and shows the 
 * track info dialog.
 */
final class ShowItemInfoRunnable implements Runnable {

  @Override
  public final void run() {
    // The pending item and the task are cleared first, as in FetchCallback, so both paths end in
    // the same state.
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;
    this.activity.loadTask = null;
    
    // Title, artist and description come from the item, and every other field is cleared so
    // nothing from an earlier track remains.
    this.activity.trackInfoTitle = this.item.getTitle();
    
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoArtist = this.item.getArtist();
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.showingTrackInfo = true;
    // Shown last, after every field is written, so dialog 2 is filled from this item's values.
    this.activity.showDialog(2);
  }

  /**
   * Holds a reference to the item to which the callback relates. 
   */
  final AudioItem item;

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  /**
   * Both are captured here so run needs no arguments when it is posted.
   */
  ShowItemInfoRunnable(Audio134473 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem;
  }

}
