package com.norratia.katakancintabmbp;

import android.graphics.drawable.Drawable;

/*
 * Represents the Drawable refresh runnable. 
 * It delivers an already cached drawable to the callback of the request.  
 */
final class DrawableRefresh implements Runnable {
  final DrawableLoader loader;
  final DrawableRequest request;

  /*
   * Pass in the loader from which the refresh request is coming.  
   */
  DrawableRefresh(final DrawableLoader loader, final DrawableRequest request) {
    this.loader = loader;
    this.request = request;
  }

  /**
   * The cache is read when this runs, not when it is posted. If the entry has become null by then,
   * nothing is delivered.
   */
  @Override
  public final void run() {
    Drawable d = null;
    if (this.request.callback != null) {
      d = this.loader.owner.cache.get(this.request.id);
      if (d != null) {
        this.request.callback.onDrawableLoaded(d);
      }
    }
  }
}
