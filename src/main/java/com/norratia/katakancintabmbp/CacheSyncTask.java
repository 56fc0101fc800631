/*
 * Reconciles each playlist item of an Audio134473 screen with the cache index on an AsyncTask
 * worker thread, and also with what the AudioService is doing when one is attached. onPostExecute
 * then refreshes the list adapter on the main thread if anything changed. The activity field must
 * be set before execute, since doInBackground reads its playlist, cacheService and audioService
 * without checking activity itself. Cache store calls are therefore made off the main thread.
 */
package com.norratia.katakancintabmbp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/*
 * This asynchronous task checks the items within the playlist against the 
 * cached items and brings their cache state and status up to date.
 * The list is refreshed if anything changed.
 */
final class CacheSyncTask extends AsyncTask {

  /*
   * Untyped callback method, used to keep the declaration closer to
   * that of the parent class.
   * It checks the current items in the playlist, and updates
   * the status of the item as being cached or streaming;
   * this can be time consuming and is done asynchronously. 
   */
  @Override
  protected final Object doInBackground(Object... params) {

    // Every step below that alters an entry sets this, and it is the only value handed to
    // onPostExecute.
    boolean changed = false;
    // Check and update the items in the playlist
    
    if (this.activity.playlist != null && this.activity.cacheService != null) {
      // Connectivity and download permission are sampled once per run. A change during the scan is
      // seen only on the next run.
      final boolean connected = NetworkChecker.isConnected();
      final boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

      boolean isCurrent = false;
      int i = 0;
      // With an audio service, statuses are reconciled against what it plays. Without one, only
      // the cached flags are checked.
      if (this.activity.audioService != null) {
        // isCurrent is true only when the screen's playlist and the service's playlist compare as
        // the same.
        isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
        // When the activity's playlist is not the service's, an empty item is used, so no entry
        // matches as current.
        AudioItem currentItem = (isCurrent ? this.activity.audioService.getCurrentItem()
            : AudioItem.empty());
        // The size is read once, so the scan covers the items present when it starts; null items
        // are skipped.
        int count = this.activity.playlist.size();
        AudioItem playlistItem = null;
        // Cancellation is checked before each item, so a cancelled task stops between items.
        // Changes already made remain.
        for (i = 0; i < count && !this.isCancelled(); ++i) {
          playlistItem = this.activity.playlist.getItem(i);
          if (playlistItem != null) {
            String currentFileName = playlistItem.getUri();
            CacheStatus currentStatus;
            CacheItem currentCacheItem;
            // Compares type and uri. Against AudioItem.empty() it is always false, because that
            // item's uri is null.
            boolean currentMatch = playlistItem.isSameAs(currentItem);
            if (this.activity.cacheService
                .containsItem(currentFileName)) {
              // Items with no entry skip this block and go straight to the current-item check
              // below.
              currentCacheItem = this.activity.cacheService.getCacheItem(
                  currentFileName);
              // A cached entry is only kept while connected and its file is valid
              if (currentCacheItem.isCached()
                  && !(connected && this.activity.isCached(currentFileName))) {
                this.activity.cacheService
                    .setCached(currentFileName, false);
                changed = true;
              }
              // The status is read once, and the queued and playing checks below both use this
              // value.
              currentStatus = currentCacheItem.getStatus();

              // Queued remote items that are not fully cached are downloaded only when downloads
              // are allowed. Starting a download does not count as a change.
              if (downloadAllowed && currentStatus == CacheStatus.QUEUED) {
                if (playlistItem.isRemote()) {
                  // AudioItem fixes its cache state at NONE, so this test passes for every remote
                  // item.
                  if (!playlistItem.getCacheState().isComplete()) {
                    this.activity.cacheService
                        .downloadAudio(playlistItem.getUri(), false, false);
                  }
                }
              } else if ((currentStatus == CacheStatus.PLAYING
                  || currentStatus == CacheStatus.STREAMING)
                  && (!isCurrent || !currentMatch)) {
                // A playing or streaming entry that is not the service's current item is stopped,
                // which clears its stale status.
                this.activity.cacheService.setStatus(currentFileName,
                    CacheStatus.STOPPED);
                changed = true;
              }

            }

            // The item the service is on gets the service's current status
            if (isCurrent && currentMatch) {
              // These branches set changed even when the status is already the same, so the list
              // refreshes on every run while something plays or is paused. A current item that is
              // neither playing nor paused keeps its status.
              if (this.activity.audioService.isPlaying()) {
                // isStreaming is true for every current item that is not an asset, so a remote
                // file is marked STREAMING and only a bundled asset is marked PLAYING.
                if (this.activity.audioService.isStreaming()) {
                  this.activity.cacheService.setStatus(currentFileName,
                      CacheStatus.STREAMING);
                  changed = true;
                } else {
                  this.activity.cacheService.setStatus(currentFileName,
                      CacheStatus.PLAYING);
                  changed = true;
                }
              } else if (this.activity.audioService.isPaused()) {
                this.activity.cacheService.setStatus(currentFileName,
                    CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without an audio service, a cached entry is uncached when offline or when its file is no
        // longer valid.
        String currentFileName;
        AudioItem playlistItem;
        int count = this.activity.playlist.size();
        for (i = 0; i < count && !this.isCancelled(); ++i) {
          playlistItem = this.activity.playlist.getItem(i);
          if (playlistItem != null) {
            currentFileName = playlistItem.getUri();

            // The && chain stops early: getCacheItem is consulted only for entries that exist, and
            // connectivity only for entries marked cached.
            if (this.activity.cacheService.containsItem(currentFileName)
                && this.activity.cacheService.getCacheItem(currentFileName)
                    .isCached()
                && !(connected && this.activity.isCached(currentFileName))) {
              this.activity.cacheService
                  .setCached(currentFileName, false);
              changed = true;
            }
          }
        }
      }
    }

    // The result is boxed to fit the untyped AsyncTask result.
    return new Boolean(changed);
  }

  /*
   * If the task completes normally and anything changed,
   * the list is refreshed.
   */
  @Override
  protected final void onPostExecute(Object changed) {
    // The cast holds because doInBackground returns a Boolean on every path.
    Boolean result = (Boolean) changed;
    // A cancelled task leaves the list unrefreshed, even if items were already changed.
    if (!this.isCancelled() && result.booleanValue()) {
      // notifyDataSetChanged makes the list redraw its rows from the updated statuses.
      BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Runs on the main thread instead of onPostExecute after a cancel and takes no action, so a
   * cancelled run ends with whatever doInBackground had already done.
   */
  @Override
  protected final void onCancelled() {
  }

  /*
   * Stores the containing parent activity component,
   * to allow services and methods associated with it to be accessed.
   */
  Audio134473 activity;
}
