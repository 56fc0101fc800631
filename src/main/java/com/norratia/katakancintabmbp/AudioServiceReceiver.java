/*
 * Mirrors AudioService broadcasts onto the Audio134473 controls: playback state, seek position,
 * now-playing text and errors. Every broadcast is ignored unless the service is playing the
 * activity's current playlist, so service state for another playlist never reaches this screen.
 * The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio134473 audio;
	
	public AudioServiceReceiver(Audio134473 audio) {
		this.audio = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(this.audio.isPlayingCurrentPlaylist()) {
			if ("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
					.getStringExtra("com.norratia.katakancintabmbp.extra.STATE");
				
				// The STATE extra holds a PlayerState name.
				PlayerState state = PlayerState.valueOf(playerState);
				switch(state) {
				// Preparing shows the pause button, stops blinking and resets the position to the
				// start before playback begins.
				case Preparing:
					if(this.audio.audioService != null) {
						this.audio.setTrackTitle(this.audio.audioService.getNowPlayingText());
					}
					
					this.audio.updatePlayPauseButtons(true);
					
					if((this.audio.progressIndicator != null) && (this.audio.currentTimeView != null)) {
						this.audio.progressIndicator.stopBlinking();
						this.audio.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if(this.audio.seekBar != null) {
						this.audio.seekBar.setProgress(0);
					}
					
					this.audio.setCurrentTime("0:00");
					break;
					
				case Playing:
					// updatePlaybackUi sets the seek bar range and restarts the progress updates.
					this.audio.updatePlaybackUi();
					this.audio.updatePlayPauseButtons(true);
					
					if((this.audio.progressIndicator != null) && (this.audio.currentTimeView != null)) {
						this.audio.progressIndicator.stopBlinking();
						this.audio.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					// Paused shows the play button and starts blinking the time label.
					this.audio.updatePlayPauseButtons(false);
					
					if(this.audio.progressIndicator != null) {
						this.audio.progressIndicator.startBlinking();
					}
					break;
					
				case Stopped:
					if(this.audio.seekBar == null) {
						this.audio.seekBar = (SeekBar) this.audio.findViewById(R.id.seekbar);
					}
					
					if(this.audio.seekBar != null) {
						this.audio.seekBar.setProgress(0);
					}
					
					this.audio.setCurrentTime("0:00");
					this.audio.updatePlayPauseButtons(false);
					
					if((this.audio.progressIndicator != null) && (this.audio.currentTimeView != null)) {
						this.audio.progressIndicator.stopBlinking();
						this.audio.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// After a stop, the title is cleared unless it already shows no_track.
					if((this.audio.statusText != null) && !this.audio.statusText.equals(this.audio.getString(R.string.no_track))) {
						this.audio.setTrackTitle("");
					}
					break;
					
				default:
					break;
				}
				
				// The rows are redrawn so they show the new player state.
				BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED"
					.equals(action)) {
				
				if(this.audio.seekBar != null) {
					int pos = intent.getIntExtra("com.norratia.katakancintabmbp.extra.SEEK_POSITION", 0);
					this.audio.seekBar.setProgress(pos);
					String time = TimeFormatter.format(pos);
					this.audio.setCurrentTime(time);
				}
			}
			else if ("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.norratia.katakancintabmbp.extra.NOW_PLAYING_TEXT");
				
				// Empty text is shown as no_track. While the service is stopped, other text is
				// replaced by "" unless the title already reads no_track.
				if((text == null) || (text.length() == 0)) {
					text = this.audio.getString(R.string.no_track);
				}
				else {
					if((this.audio.audioService != null) && (this.audio.audioService.getState() == PlayerState.Stopped)) {
						if((this.audio.statusText != null) && !this.audio.statusText.equals(this.audio.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				this.audio.setTrackTitle(text);
			}
			else if ("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change needs no update here.
			}
			else if ("com.norratia.katakancintabmbp.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norratia.katakancintabmbp.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					this.audio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
