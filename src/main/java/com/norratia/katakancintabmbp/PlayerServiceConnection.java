/*
 * Connects Audio134477 to the audio service. On binding it stores the service, updates the
 * controls, starts blinking when paused and reconciles the two playlists. An empty service
 * playlist receives the activity's playlist, an equal one replaces the activity's and the
 * adapter's, and a different non-empty one is left untouched. Disconnect only clears serviceBound.
 */
package com.norratia.katakancintabmbp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection
        implements ServiceConnection {
    final Audio134477 activity;

    PlayerServiceConnection(Audio134477 a) {
        activity = a;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlayerControls();
        // The time blinks only when the service is in the Paused state.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.playbackTimer.startBlinking();
        // Reconciliation is skipped when the activity has no playlist of its own.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist serviceplaylist = activity.audioService.getPlaylist();
            if (serviceplaylist == null || serviceplaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reloadQueue();
            } else if (activity.playlist.isSameAs(serviceplaylist)) {
                // The activity adopts the service's instance, so both then work on one playlist
                // object, and the adapter is pointed at it too.
                activity.playlist = serviceplaylist;
                activity.audioService.reloadQueue();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(serviceplaylist);
            }
            // Selection and scroll are restored (and the pending track played) only when
            // needsPlaylistRefresh is set.
            if (activity.needsPlaylistRefresh) {
                activity.bindPlaylistAdapter(activity.getListView());
            }
        }
        // The indicators show the stored modes.
        activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // The audioService reference is kept after disconnect; code that needs a live service must
        // check serviceBound.
        activity.serviceBound = false;
    }
}
