package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
 * The connection to the bound audio service. 
 * This holds a reference to the containing activity.
 */
final class AudioConnection implements ServiceConnection {

  /*
   * When the service connects, obtains a reference to the
   * service instance
   * and allows the containing activity to perform various activation tasks.
   */
  @Override
  public final void onServiceConnected(ComponentName classname, IBinder service) {
    // The binder must be a ServiceBinder, or this cast throws ClassCastException.
    this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
    this.activity.serviceConnected = true;

    this.activity.updatePlaybackUi();

    // A paused service starts the blink, so the display matches its state on connect.
    if (this.activity.audioService.getState() == PlayerState.Paused) {
      this.activity.progressIndicator.startBlinking();
    }

    if (this.activity.playlist != null && this.activity.audioService != null) {
      Playlist servicePlaylist = this.activity.audioService.getPlaylist();
      // An empty or missing service playlist is filled from the activity's. Otherwise, when it
      // is the same playlist, the activity and adapter adopt the service's copy.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.reloadQueue();
      } else {
        if (this.activity.playlist.isSameAs(servicePlaylist)) {
          this.activity.playlist = servicePlaylist;
          this.activity.audioService.reloadQueue();
          PlaylistAdapter adapter = (PlaylistAdapter) this.activity
              .getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      }

      // The pending track plays only after the playlist is settled. It is then cleared, so it
      // plays once (refreshList does both).
      if (this.activity.needsListRestore) {
        this.activity.refreshList(this.activity.getListView());
      }
    }

    // This runs whether or not the activity has a playlist: the indicators show the stored modes.
    this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
  }

  /*
   * Called when the connection to the service is lost. 
   */
  @Override
  public final void onServiceDisconnected(ComponentName classname) {
    // audioService stays set after a disconnect. Only the bound flag changes.
    this.activity.serviceConnected = false;
  }

  /*
   * Holds a reference to the containing activity.
   */
  final Audio134473 activity;

  AudioConnection(Audio134473 audio) {
    this.activity = audio;
  }

}
