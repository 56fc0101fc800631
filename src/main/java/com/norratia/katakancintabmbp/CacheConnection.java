package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
 * The connection to the bound cache service. 
 * This holds a reference to the containing activity.
 */
final class CacheConnection implements ServiceConnection {
  
  /**
   * Called when we connect to a bound service, 
   * and set up the cached audio data file for access. 
   */
  @Override
  public final void onServiceConnected(ComponentName classname,
      IBinder service) {
    // The binder must be a ServiceBinder. cacheServiceConnected is set as soon as the service reference
    // is held.
    this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    this.activity.cacheServiceConnected = true;
    // The cache file name is fixed for this activity class.
    this.activity.cacheService.requestAudio("Audio134473_cache.dat");
  }
  
  /**
   * Called when the connection to the cache service is lost. 
   */
  @Override
  public final void onServiceDisconnected(ComponentName classname) {
    // cacheService stays set after a disconnect. The loss is reported only through the flag, and
    // the cache-status task is stopped.
    this.activity.cacheServiceConnected = false;
    if (this.activity.cacheSyncTask != null) {
      this.activity.cacheSyncTask.cancel(true);
      this.activity.cacheSyncTask = null;
    }
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  CacheConnection(Audio134473 audio) {
    this.activity = audio;
  }

}
