package com.norratia.katakancintabmbp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that aligns cache flags and statuses with the player and network. It returns
 * true if anything changed, so the list is redrawn.
 */
final class CacheStatusTask extends AsyncTask {
    Audio134474 activity;

    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean flag = false;
        // With no playlist or no cache service, nothing is checked and false is returned.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean flag1 = NetworkChecker.isConnected();
            boolean flag2 = NetworkChecker.isMetered();
            if (activity.audioService != null) {
                boolean flag3 = false;
                // The now-playing item only counts when the service plays this same playlist;
                // otherwise AudioItem.empty() is compared instead.
                boolean flag4 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioitem;
                int count;
                int i1;
                if (flag4)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                count = activity.playlist.size();
                i1 = 0;
                do {
                    // Cancellation is checked once per item; an early stop still returns the
                    // changes made so far.
                    if (i1 >= count || isCancelled()) {
                        flag = flag3;
                        break;
                    }
                    AudioItem audioitem1 = activity.playlist.getItem(i1);
                    if (audioitem1 != null) {
                        String s = audioitem1.getUri();
                        boolean flag5 = audioitem1.isSameAs(audioitem);
                        if (activity.cacheService.containsItem(s)) {
                            CacheItem cacheitem = activity.cacheService.getCacheItem(s);
                            boolean flag6;
                            if (cacheitem.isCached()) {
                                // A cached entry keeps its cached flag only while connected and
                                // isCached holds; otherwise the flag is cleared.
                                if (flag1 && activity.isCached(s))
                                    flag6 = true;
                                else
                                    flag6 = false;
                                if (!flag6) {
                                    activity.cacheService.setCached(s, false);
                                    flag3 = true;
                                }
                            }
                            CacheStatus cachestatus = cacheitem.getStatus();
                            // On a metered network, a queued item that disallows metered downloads
                            // is kept queued, not downloaded. This does not count as a change.
                            if (flag2 && cachestatus == CacheStatus.QUEUED) {
                                if (audioitem1.isCacheable() && !audioitem1.getDownloadOptions().allowMeteredDownload())
                                    activity.cacheService.setStatus(audioitem1.getUri(), CacheStatus.QUEUED);
                            } else if ((cachestatus == CacheStatus.PLAYING || cachestatus == CacheStatus.STREAMING) && (!flag4 || !flag5)) {
                                activity.cacheService.setStatus(s, CacheStatus.STOPPED);
                                flag3 = true;
                            }
                        }
                        // The current item's status is taken from the live service, even when the
                        // cache has no entry for it.
                        if (flag4 && flag5)
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(s, CacheStatus.STREAMING);
                                    flag3 = true;
                                } else {
                                    activity.cacheService.setStatus(s, CacheStatus.PLAYING);
                                    flag3 = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(s, CacheStatus.PAUSED);
                                flag3 = true;
                            }
                    }
                    i1++;
                } while (true);
            } else {
                // Without a player service, only cached flags are checked and statuses are left
                // alone.
                int j = activity.playlist.size();
                boolean flag7 = false;
                int k = 0;
                while (k < j && !isCancelled()) {
                    AudioItem audioitem2 = activity.playlist.getItem(k);
                    if (audioitem2 != null) {
                        String s1 = audioitem2.getUri();
                        if (activity.cacheService.containsItem(s1)) {
                            CacheItem cacheitem1 = activity.cacheService.getCacheItem(s1);
                            if (cacheitem1.isCached()) {
                                boolean flag8;
                                if (flag1 && activity.isCached(s1))
                                    flag8 = true;
                                else
                                    flag8 = false;
                                if (!flag8) {
                                    activity.cacheService.setCached(s1, false);
                                    flag7 = true;
                                }
                            }
                        }
                    }
                    k++;
                }
                flag = flag7;
            }
        }
        return Boolean.valueOf(flag);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        boolean flag = ((Boolean) obj).booleanValue();
        // Notifies the adapter only if something changed and the task was not cancelled.
        if (!isCancelled() && flag) {
            BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
