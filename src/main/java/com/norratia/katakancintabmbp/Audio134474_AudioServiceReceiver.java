/*
 * Turns player broadcasts into changes on the activity's controls. STATE_CHANGED sets the play and
 * pause buttons, seek bar, time text and blinking indicator. POSITION_CHANGED moves the seek bar
 * and time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. It reads and writes the
 * activity's fields directly, so it runs on the main thread, where onReceive is called.
 */
package com.norratia.katakancintabmbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls from service broadcasts. Every broadcast is ignored unless the
 * activity's playlist is the one the service plays.
 */
public class Audio134474_AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Every branch uses it without a null check, so the constructor must be given a real activity.
	 */
	final Audio134474 activity;
	
	public Audio134474_AudioServiceReceiver(Audio134474 activity) {
		super();
		this.activity = activity; 
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
            // Action and extra keys are compared as literal strings and must match what the
            // service sends.
            if ("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norratia.katakancintabmbp.extra.STATE");
                // The STATE extra must be a PlayerState name; valueOf throws for any other string,
                // including null.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                case Preparing:
                    // audioService may be null before binding; the title is then left unchanged.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
					if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
					}
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // Stopped is the only state that looks the seek bar up again when it is not
                    // cached.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
					if (activity.seekBar != null) {
	                    activity.seekBar.setProgress(0);
					}
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
					// The title is cleared on stop, unless it is empty or already shows the
					// no_track placeholder.
					if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
						// pass
					}
					else {
	                    activity.setTrackTitle("");
					}
                    break;
                case Playing:
                    // Let this call do the work of enabling the seekbar
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // startBlinking is called here without the timeCurrentView check the other
                    // states use.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.startBlinking();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows, so each row's play and pause marks follow
                // the service.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are only applied while the seek bar is cached; a null bar means
                // updateSeekBar has not run since the last start.
                if (activity.seekBar != null) {
                    // The default of 0 puts the bar at the start if the extra is missing.
                    int seekPosition = intent.getIntExtra("com.norratia.katakancintabmbp.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    // The same position value goes unchanged to both the bar and TimeFormatter.
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.norratia.katakancintabmbp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the title already shows nothing or the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                }
    			else if (activity.audioService != null) {
                    // Asked only for non-empty text, and only while the activity holds the
                    // service.
                    PlayerState serviceState = activity.audioService.getState();
                    if (serviceState == PlayerState.Stopped) {
						if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
							// pass
						}
						else {
	                        nowPlaying = "";
						}
                    }
    			}
                activity.setTrackTitle(nowPlaying);
            }
            else if ("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.norratia.katakancintabmbp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norratia.katakancintabmbp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing message leaves the title as it is.
                    activity.setTrackTitle(errorMessage);
                }
            }
		}
	}
}
