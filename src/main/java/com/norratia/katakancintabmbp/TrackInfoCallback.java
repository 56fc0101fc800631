package com.norratia.katakancintabmbp;

/*
 * Playback listener that passes the prepared track on to the activity
 * and remembers the source of certain errors.
 */
final class TrackInfoCallback implements PlaybackListener {
  
  @Override
  public final void onEvent(PlaybackEvent event) {
    // The prepared event is handed to the activity together with the item this callback was
    // created for.
    this.activity.postTrackInfo(this.item, event);
  }
  
  @Override
  public final void onError(String source, int whatError) {
    // Only error codes -3 and -1 record the source in lastBadHtml. Other codes are ignored, and no
    // error is passed on from here.
    switch (whatError) {
    case -3:
    case -1:
      this.activity.lastBadHtml = source;
      break;
    default:
      break;
    }
  }
  
  /*
   * Holds a reference to the audio item.
   */
  final AudioItem item;


  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;
  
   TrackInfoCallback(Audio134473 audio, AudioItem audioItem) {
    activity = audio;
    item = audioItem;
  }

}
