package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
 * The connection to the bound audio service. 
 * This holds a reference to the containing activity.
 */
final class AudioServiceConnection implements ServiceConnection {

  /*
   * When the service connects, obtains a reference to the
   * service instance
   * and allows the containing activity to perform various activation tasks.
   */
  @Override
  public final void onServiceConnected(ComponentName classname, IBinder service) {
    // The binder must be a ServiceBinder, or this cast throws ClassCastException.
    this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
    this.activity.serviceBound = true;

    this.activity.updateSeekBar();

    // A paused service starts the blink, so the display matches its state on connect.
    if (this.activity.audioService.getState() == PlayerState.Paused) {
      this.activity.progressIndicator.startBlinking();
    }

    if (this.activity.playlist != null && this.activity.audioService != null) {
      Playlist list = this.activity.audioService.getPlaylist();
      // An empty or missing service playlist is filled from the activity's. Otherwise, when it
      // is the same playlist, the activity and adapter adopt the service's copy.
      if (list == null || list.size() == 0) {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.reloadQueue();
      } else {
        if (this.activity.playlist.isSameAs(list)) {
          this.activity.playlist = list;
          this.activity.audioService.reloadQueue();
          PlaylistAdapter adapter = (PlaylistAdapter) this.activity
              .getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(list);
          }
        }
      }

      // The pending track plays only after the playlist is settled. It is then cleared, so it
      // plays once (updateListAdapter does both).
      if (this.activity.needsRefresh) {
        this.activity.updateListAdapter(this.activity.getListView());
      }
    }

    // This runs whether or not the activity has a playlist: the indicators show the stored modes.
    this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
  }

  /*
   * Called when the connection to the service is lost. 
   */
  @Override
  public final void onServiceDisconnected(ComponentName classname) {
    // audioService stays set after a disconnect. Only the bound flag changes.
    this.activity.serviceBound = false;
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134474 activity;

  AudioServiceConnection(Audio134474 audio) {
    this.activity = audio;
  }
}
