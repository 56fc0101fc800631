/*
 * Background pass over Audio134474's playlist that brings each item's cache entry in line with the
 * network state and, while the audio service is bound, with what that service is playing. It
 * returns whether any entry changed, and onPostExecute refreshes the list adapter only in that
 * case. The activity field is read without a check, so it must be set before execute.
 */
package com.norratia.katakancintabmbp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask {
    Audio134474 activity;

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean result = false;
        // Without a playlist or cache service nothing is checked and false is returned, so the
        // list is not refreshed.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean connected = NetworkChecker.isConnected();
            boolean metered = NetworkChecker.isMetered();
            if (activity.audioService != null) {
                boolean changed = false;
                // When the playlists differ, an empty placeholder item stands in for the current
                // item, so no playlist item counts as current.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                int count;
                int i;
                if (samePlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                count = activity.playlist.size();
                i = 0;
                // The loop exits on the last index or on cancellation; a cancelled pass still
                // returns the changes made so far.
                do {
                    if (i >= count || isCancelled()) {
                        result = changed;
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only URIs that already have a cache entry get their cached flag or their
                        // status reconciled here.
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            boolean keepCached;
                            if (cacheItem.isCached()) {
                                // A cached entry keeps its cached flag only while connected and
                                // isCached holds; otherwise the flag is cleared.
                                if (connected && activity.isCached(uri))
                                    keepCached = true;
                                else
                                    keepCached = false;
                                if (!keepCached) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // On a metered network, a queued item that disallows metered downloads
                            // is kept queued, not downloaded. This does not count as a change.
                            if (metered && status == CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.getDownloadOptions().allowMeteredDownload())
                                    activity.cacheService.setStatus(item.getUri(), CacheStatus.QUEUED);
                            } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current item is reset to STOPPED; for example, item 2 stays
                                // marked PLAYING after the service moved on to item 3.
                                activity.cacheService.setStatus(uri, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status is written even when it has no cache entry:
                        // STREAMING or PLAYING while playing, PAUSED while paused, otherwise
                        // unchanged. Each write counts as a change, so every pass during playback
                        // refreshes the list.
                        if (samePlaylist && isCurrent)
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheStatus.PAUSED);
                                changed = true;
                            }
                    }
                    i++;
                } while (true);
            } else {
                // With no audio service bound, only the cached-flag check runs, and statuses are
                // left as they are.
                int count = activity.playlist.size();
                boolean changed = false;
                int i = 0;
                while (i < count && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.isCached()) {
                                boolean keepCached;
                                if (connected && activity.isCached(uri))
                                    keepCached = true;
                                else
                                    keepCached = false;
                                if (!keepCached) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    i++;
                }
                result = changed;
            }
        }
        return Boolean.valueOf(result);
    }

    /**
     * Nothing is done on cancel, so a cancelled pass never triggers a list refresh.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // onPostExecute skips the refresh if the task was cancelled after doInBackground finished.
        boolean changed = ((Boolean) result).booleanValue();
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
