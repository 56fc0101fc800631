/*
 * Applies the playlist manager's broadcasts to Audio134473. A loaded or expanded playlist is taken
 * from the manager's static slot, given the stored shuffle and repeat modes, handed to the service
 * through syncServicePlaylist and shown in the list. A failed load triggers expansion from
 * resources. An expansion error hides the refresh spinner.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio134473 audio;
	
	public PlaylistManagerReceiver(Audio134473 audio) {
		this.audio = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {

			boolean playWhenLoaded = false;
			if(audio.audioService != null) {
				// Checked before the activity's playlist is replaced. It is true when the service
				// has no playlist or holds the same one as this screen.
				playWhenLoaded = (((audio.audioService.getPlaylist() == null) || audio.audioService.getPlaylist().isSameAs(audio.playlist)));
			}
			
			// The stored modes are applied to the incoming playlist, so a loaded file does not
			// override the user's current shuffle and repeat choices.
			RepeatMode mode = audio.getRepeatMode();
			PlaybackOrder playlistMode = audio.getPlaylistMode();

			Playlist loadedPlaylist = Audio134473_PlaylistManager.getCurrentPlaylist();
			
			// A null result from getCurrentPlaylist leaves the activity unchanged.
			if(loadedPlaylist != null) {
				audio.playlist = loadedPlaylist;
				audio.playlist.setRepeatMode(mode);
				audio.playlist.setPlaybackOrder(playlistMode);
				
				audio.syncServicePlaylist(audio.playlist);
					
				audio.refreshList(audio.getListView());
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());

				// The loaded playlist is saved back to the JSON file.
				audio.savePlaylist();
				
				if(playWhenLoaded) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
				
				audio.updatePlaybackUi();
				
				// A paused track on this playlist resumes blinking, because the UI was just
				// rebuilt.
				if((audio.audioService != null) && audio.isPlayingCurrentPlaylist() &&
						(audio.audioService.getState() == PlayerState.Paused)) {
					if(audio.progressIndicator != null) {
						audio.progressIndicator.startBlinking();
					}
				}
			}
		}
		else if ("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
			// No saved playlist could be used, so it is built by expansion instead.
			audio.expandPlaylist();
		}
		else if ("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
			
			boolean playWhenLoaded = false;
			if(audio.audioService != null) {
				playWhenLoaded = (((audio.audioService.getPlaylist() == null) || (audio.audioService.getPlaylist().isSameAs(audio.playlist))));
			}
			
			RepeatMode mode = audio.getRepeatMode();
			PlaybackOrder playlistMode = audio.getPlaylistMode();

			Playlist loadedPlaylist = Audio134473_PlaylistManager.getCurrentPlaylist();

			if(loadedPlaylist != null) {
				audio.playlist = loadedPlaylist;
				audio.playlist.setRepeatMode(mode);
				audio.playlist.setPlaybackOrder(playlistMode);

				audio.syncServicePlaylist(audio.playlist);
					
				audio.refreshList(audio.getListView());
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());

				if(playWhenLoaded) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
			}

			// Hidden even when the manager returned no playlist, so the spinner never stays on
			// after an expansion finishes.
			audio.hideRefreshProgress();
		}
		else if ("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
			// Nothing to do once the playlist is saved.
		}
		else if ("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			String statusName = intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS");
			
			if(statusName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				// Only an expansion error needs handling; it ends the spinner that expandPlaylist
				// started.
				switch(status) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
