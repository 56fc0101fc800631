package com.norratia.katakancintabmbp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/*
 * Processes the queued drawable requests of a DrawableManager.
 */
final class DrawableLoader implements Runnable {

  /*
   * Processes the list of drawable requests.
   * If the drawable is cached, it requests for a refresh.
   * Otherwise it loads it from the typed array, before requesting for a refresh
   * on the handler's thread.
   */
  @Override
  public final void run() {
    // d is declared outside the loop and carries over between requests, but every load attempt
    // reassigns it before it is read.
    Drawable d = null;
    // The whole drain runs under this loader's monitor, so two runs of the same loader never
    // interleave their processing.
    synchronized (this) {
      while (this.owner.queue.size() > 0) {
        // Requests are taken from the front of the queue in order. Null entries are dropped
        // without a callback.
        final DrawableRequest request = this.owner.queue.remove(0);
        if (request != null) {
          
          final int id = request.id;
          // Both checks are needed because a contained id may map to null. Such an entry falls
          // through and is reloaded.
          if (this.owner.cache.contains(id)
              && this.owner.cache.get(id) != null) {
            // Already cached: deliver it on the handler's thread
            this.owner.handler.post(new DrawableRefresh(this, request));
            continue;
          }

          Context context = null;
          TypedArray array = null;
          // Either reference may be null or cleared. A missing array is rebuilt once from the
          // context's resources and then read again.
          if (this.owner.contextRef != null) {
            context = this.owner.contextRef.get();
          }
          if (this.owner.arrayRef != null) {
            array = this.owner.arrayRef.get();
          }
          if (array == null && context != null) {
            this.owner.loadArray(context.getResources());
            if (this.owner.arrayRef != null) {
              array = this.owner.arrayRef.get();
            }
          }

          // Ids that are negative, at least 0x00ffffff or beyond the array length are skipped, and
          // their request never gets a callback.
          if (context != null && array != null && request != null
              && request.id >= 0
              && request.id < 0x00ffffff
              && request.id < array.length()) {
            try {
              d = array.getDrawable(request.id);
            } catch (Resources.NotFoundException exception) {
              d = null;
            }

            // A drawable that could not be found is neither cached nor delivered.
            if (d != null) {
              this.owner.cache.put(id, d);
              this.owner.handler.post(new DrawableDelivery(this, request, d));
            }
          }
        }
      }
    }
  }

  final DrawableManager owner;

  DrawableLoader(DrawableManager owner) {
    this.owner = owner;
  }
}
