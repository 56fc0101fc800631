package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
        implements ServiceConnection {
    final Audio134477 activity;

    CacheServiceConnection2(Audio134477 a) {
        activity = a;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // cacheServiceBound tracks the binding: it is set when bound, after which requestAudio loads
        // the cache file. It is cleared on disconnect, which also stops cache sync.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestAudio("Audio134477_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        if (activity.cacheStatusTask != null) {
            activity.cacheStatusTask.cancel(true);
            activity.cacheStatusTask = null;
        }
    }
}
