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
    this.activity.serviceBound = true;

    this.activity.updateSeekBar();
    Audio134473.refreshControls();

    // A paused service starts the blink, so the display matches its state on connect.
    if (this.activity.audioService.getState() == PlaybackState.Paused) {
      Audio134473.startPauseBlink(this.activity);
    }

    if (this.activity.playlist != null && this.activity.audioService != null) {
      Playlist list = this.activity.audioService.getPlaylist();
      // An empty or missing service playlist is filled from the activity's. Otherwise the
      // service's playlist wins when they differ, and the activity and adapter adopt it.
      if (list == null || list.size() == 0) {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.reloadQueue();
        this.activity.audioService.setPlaybackMode(Audio134473.getPlaybackMode());
      } else {
        if (this.activity.playlist.differsFrom(list)) {
          this.activity.playlist = list;
          this.activity.audioService.reloadQueue();
          this.activity.audioService.setPlaybackMode(Audio134473.getPlaybackMode());
          Audio134473.getPlaybackMode();
          PlaylistAdapter queue = (PlaylistAdapter) this.activity
              .getListAdapter();
          if (queue != null) {
            queue.setPlaylist(list);
          }
        }
      }

      Audio134473.getPlaybackMode();

      // The pending track plays only after the playlist is settled. It is then cleared, so it
      // plays once.
      if (this.activity.needsRefresh) {
        Audio134473.playPendingTrack(this.activity);
        Audio134473.clearPendingTrack(this.activity);
      }
    }

    // This runs whether or not the activity has a playlist.
    Audio134473.onAudioServiceReady(this.activity);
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
  final Audio134473 activity;

  AudioConnection(Audio134473 audio) {
    this.activity = audio;
  }

}
