/*
 * Reacts to playlist-manager broadcasts for the Audio134474 screen. LOADED installs the manager's
 * current playlist in the activity, refreshes the list and indicators, saves it, and hands it to
 * the audio service if that service was following the old list. NOT_LOADED asks the activity to
 * expand from resources. EXPANDED repeats the install without saving and then hides the refresh
 * spinner. Among errors only ERROR_EXPANDING has any effect, and SAVED changes nothing.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager loaded or expanded. The new list keeps the repeat and shuffle
 * modes stored in preferences.
 */
public class Audio134474_PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * Used on every action without a null check.
	 */
	final Audio134474 activity;
	
	public Audio134474_PlaylistManagerReceiver(Audio134474 activity) {
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old list.
            // It is also true when the service has no playlist yet.
            boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            // Read before the swap; the new playlist is then given these values.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder shuffleMode = activity.getShuffleMode();
            // Taken from the manager's static field, because the intent carries only the filename.
            Playlist newPlaylist = Audio134474_PlaylistManager.getCurrentPlaylist();
            // A null here keeps the activity's old playlist and skips all the updates below.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // A loaded playlist is written back to JSON. After an expansion the manager saves
                // on its own request.
                activity.savePlaylist();
                // setPlaylist then refresh gives the service the new object and tells it to
                // reload.
                if (isPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // Runs only when a playlist was installed, because it sits inside the null check.
                activity.updateSeekBar();
                if (activity.audioService != null && activity.isPlayingPlaylist()) {
                    // Restores the blinking time display for a service that is paused on this
                    // playlist.
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist; build it from the resources
            activity.expandPlaylist();
        }
        else if ("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test as for LOADED, again taken before the swap.
            boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio134474_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (isPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the manager returned no playlist, so the spinner never stays up.
            activity.hideRefreshProgress();
        }
        else if ("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra is skipped; an unknown name makes valueOf throw
            // IllegalArgumentException.
            String value = intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS");
            if (value != null) {
                // Only ERROR_EXPANDING hides the spinner; every other status is ignored.
                PlaylistStatus response = PlaylistStatus.valueOf(value);
                switch (response) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
