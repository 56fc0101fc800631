package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the bound cache service. 
 * This holds a reference to the containing activity.
 */
final class CacheServiceConnection implements ServiceConnection {
  
  /**
   * Called when we connect to a bound service, 
   * and set up the cached audio data file for access. 
   */
  @Override
  public final void onServiceConnected(ComponentName classname,
      IBinder service) {
    // The binder must be a ServiceBinder. cacheServiceBound is set as soon as the service reference
    // is held.
    this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    this.activity.cacheServiceBound = true;
    // The cache file name is fixed for this activity class and differs from the Audio134473 one.
    this.activity.cacheService.requestAudio("Audio134474_cache.dat");
  }
  
  /**
   * Called when the connection to the cache service is lost. 
   */
  @Override
  public final void onServiceDisconnected(ComponentName classname) {
    // cacheService stays set after a disconnect. The loss is reported only through the flag, and
    // the cache-status task is stopped.
    this.activity.cacheServiceBound = false;
    if (this.activity.cacheStatusTask != null) {
      this.activity.cacheStatusTask.cancel(true);
      this.activity.cacheStatusTask = null;
    }
  }

  /**
   * Holds a reference to the containing activity.
   */
  final Audio134474 activity;

  /**
   * Create from an activity class.
   * 
   * @param audio the activity to initialise the connection
   */
  CacheServiceConnection(Audio134474 audio) {
    this.activity = audio;
  }

}
