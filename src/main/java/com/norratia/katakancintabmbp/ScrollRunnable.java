package com.norratia.katakancintabmbp;

import android.widget.ScrollView;

/*
 * Runnable used to perform a scroll operation,
 * scrolling to the "y" offset stored in the containing activity.
 */
final class ScrollRunnable implements Runnable {
  
  @Override
  public final void run() {
    // trackInfoScrollY is read when this runs, not when it is posted, so the latest stored offset
    // is used. x is always 0.
    this.scroll.scrollTo(0, this.activity.trackInfoScrollY);
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;
  
  /**
   * Holds a reference to the scroll view; 
   * this is what is scrolled. 
   */
  final ScrollView scroll;

  ScrollRunnable(Audio134473 audio, ScrollView scrollView) {
    this.activity = audio;
    this.scroll = scrollView;
  }

}
