package com.norratia.katakancintabmbp;

import android.graphics.drawable.Drawable;

/*
 * Represents the Drawable delivery runnable. 
 * It encapsulates the loaded drawable and the request 
 * whose callback receives it. 
 */
final class DrawableDelivery implements Runnable {
  final DrawableLoader loader;
  final DrawableRequest request;
  final Drawable drawable;

  /*
   * Pass in the request and drawable to deliver. 
   */
  DrawableDelivery(final DrawableLoader loader, final DrawableRequest request,
      final Drawable drawable) {
    this.loader = loader;
    this.request = request;
    this.drawable = drawable;
  }

  /**
   * This runs on the handler's thread. It delivers the drawable captured at load time, not a fresh
   * cache read. A null callback drops it.
   */
  @Override
  public final void run() {
    if (this.request.callback != null) {
      this.request.callback.onDrawableLoaded(this.drawable);
    }
  }
}
