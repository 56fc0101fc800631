/*
 * Drives one playlist screen: a list of audio tracks with play, pause, previous and next buttons,
 * shuffle and repeat toggles, and a context menu of per-track actions. The playlist is either
 * built directly from resource arrays through PlaylistExpander, or loaded and expanded by
 * Audio134474_PlaylistManager, which reports back through broadcasts. Every start binds
 * AudioService and registers three receivers, and every stop unbinds them and unregisters the
 * receivers. User actions reach the services as intents through startService. Shuffle and repeat
 * choices are written to shared preferences and copied into both the local playlist and the
 * service playlist. Track info is shown in two steps: a progress dialog starts a metadata task,
 * and its results fill the fields that the info dialog shows.
 */
package com.norratia.katakancintabmbp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one playlist. It binds to AudioService for playback, talks to AudioCacheService
 * for downloads, and gets playlist loads and expansions back from Audio134474_PlaylistManager as
 * broadcasts. Mode preferences live in the shared "com.norratia.katakancintabmbp.AudioActivity"
 * file; list scroll state lives in this activity's own preferences.
 */
public class Audio134474 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so every instance of this screen shares one helper. Here it is used only for the
	 * action bar subtitle of the "list" screen.
	 */
	private static ListAdHelper listAdHelper = new ListAdHelper();

    /**
     * -1 means the theme colour has not been resolved yet. onCreate fills it from ActionBarHelper,
     * and the action bar colour and the share fallback text both read it.
     */
    int themeColor = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made in preferences takes
	 * effect when the screen comes back.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * A single Toast is reused by showToast, so quick repeated mode toggles replace the text on
	 * screen instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	
	boolean serviceBound = false;
	/**
	 * Set before each bindService call, so onStart and playTrack do not bind a second time while a
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	
	private static boolean sFirstRun = true;
	
	/**
	 * These flags gate both the context menu entries and their handlers. A handler whose flag is
	 * off still reports the item as handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the options menu's share item gets a ShareActionProvider. When false, the share
	 * item is removed from the menu.
	 */
	private boolean shareProviderEnabled = true;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so every start/stop pair registers it once.
	 */
	private Audio134474_AudioServiceReceiver audioReceiver;
	
    private Audio134474_SetRingtoneReceiver ringtoneReceiver;
    
    private Audio134474_PlaylistManagerReceiver playlistReceiver;

    /**
     * List view scroll state. onRestoreInstanceState stores it here and onResume applies it once,
     * then clears it.
     */
    private Parcelable listState;
    
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it only while showingTrackInfo is
	 * true, and onSaveInstanceState reads its scroll position only in that case.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	
    /**
     * Texts shown by the track info dialog. They are saved into the instance state bundle and
     * restored in onCreate, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is saved only while the dialog is showing,
	 * and is reapplied through ScrollToSavedYRunnable when the description is filled.
	 */
	int trackInfoScrollY;
	
	AudioService audioService;
	/**
	 * The cache service may be absent. The download and delete actions then fall back to starting
	 * AudioCacheService with an intent, and the cancel action does nothing.
	 */
	AudioCacheService cacheService;

	/**
	 * Compared with a live item's URI in isNewHtml before fetching its metadata, and kept across
	 * recreation. Being volatile, a write from any thread is seen by the main-thread read.
	 */
	volatile String lastBad7Html;
	
	/**
	 * Created when the activity is constructed, so it is bound to the main looper, and posted
	 * runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	boolean timeHidden = false;
	
	Playlist playlist;
	
    /**
     * True when the track resources need expansion. It decides whether onCreate asks the playlist
     * manager to load, whether onRestart loads or expands again, and whether onStop saves.
     */
    private boolean playlistExpandable;
    
    /**
     * Cancelled and cleared in onStop.
     */
    CacheStatusTask cacheStatusTask;
            
    /**
     * View references are looked up lazily and kept. trackTitleView is reset to null in playTrack
     * and onStop so that the next update finds and sets it again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;
    
    private ImageView backgroundImage;
    
	/**
	 * The listener receives this activity, so progress reports are routed back to the screen.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressListener(this));
		
    /**
     * The item whose info is being fetched and the task doing the fetch. showTrackInfo clears
     * both, and onDestroy cancels the task.
     */
    AudioItem pendingItem;
    PendingTask pendingTask;
    
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    
    boolean cacheServiceBound;

	/**
	 * Posted on the seek bar one second after each updateSeekBar call while the service is
	 * playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and reapplied in
	 * onCreate, so the status line survives rotation.
	 */
	String statusText;
	
    private int lastRotation = -1;

    /**
     * Set only when the options menu includes the refresh action. It is null before the menu
     * exists, which is why showRefreshProgress can only set a flag at that point.
     */
    private MenuItem refreshMenuItem;
    /**
     * Added to list positions to turn them into playlist indexes, in onListItemClick,
     * onCreateContextMenu and onContextItemSelected.
     */
    private int listOffset;
    private boolean refreshProgressPending;
    private boolean refreshAction;
    /**
     * When set, the next updateListAdapter call may start track 0, and then clears the flag.
     */
    boolean needsRefresh;
	private boolean activityPaused;
    
	/**
	 * Builds the "listening to" line for one item. With title "Song", artist "A", no album and
	 * year "1999" the text is "Song (A, 1999)". A stream item gets a space and its URI appended.
	 * With an empty title, the URI alone is used, or "" when the URI is empty too. A null item
	 * formats an empty string.
	 */
	private String buildListeningText(AudioItem item) {
	    String message = "";
	    if (item != null) {
	        message = item.getTitle();
	        if (message != null && message.length() > 0) {
	            String artist = item.getArtist();
	            String album = item.getAlbum();
	            String year = item.getYear();
	            boolean artistOk = (artist != null && artist.length() > 0);
	            boolean albumOk = (album != null && album.length() > 0);
	            boolean yearOk = (year != null && year.length() > 0);
	            // The parenthesis is added only when at least one of artist, album or year is
	            // present. Whatever is present is joined with ", " in the order artist, album,
	            // year.
	            if (artistOk || albumOk || yearOk) {
    	            message += " (";
    	            if (artistOk) {
    	                message += artist;
                        if (albumOk) {
                            message += ", " + album;
                        }
                        if (yearOk) {
                            message += ", " + year;
                        }
    	            }
    	            else if (albumOk) {
                        message += album;
                        if (yearOk) {
                            message += ", " + year;
                        }
    	            }
    	            else if (yearOk) {
                        message += year;
    	            }
    	            message += ")";
	            }
	            if (item.isStream()) {
	                if (message.length() > 0) {
	                    message += " ";
	                }
	                message += item.getUri();
	            }
	        }
	        else {
	            message = item.getUri();
	            if (message == null || message.length() <= 0) {
	                message = "";
	            }
	            else {
	                message = item.getUri();
	            }
	        }
	    }
	    // Every branch goes through the listening_to format, so even an empty message yields that
	    // string's fixed text.
	    return getString(R.string.listening_to, message);
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not live, and, for ringtones only, that the device has a phone. Each
	 * failed check shows its own toast. When all pass, SetRingtoneService is started with the
	 * item, the playlist folder and the sound type. Its RINGTONE_SET and ERROR broadcasts go to
	 * the receiver registered in onStart.
	 */
	private void setAsSound(int menuItemId, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(menuItemId)) {
					item = playlist.getItem(menuItemId);
				}
				if (item != null) {
					AudioPlayerType type = item.getPlayerType();
					if (type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
				    	else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_ITEM", item);
			                String folder = playlist.getFolder();
			                intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
				    	}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Asks the playlist manager to load the JSON file, passing the age as MAX_AGE_MILLISECS.
     * onCreate passes one day (86,400,000 ms) or 0, and onRestart passes one day. The answer
     * arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast on playlistReceiver.
     */
    private void requestPlaylistLoad(long millisBetweenPlaylistFetches) {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.action.LOAD", null, this,
                Audio134474_PlaylistManager.class);
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", "Audio134474_playlist.json");
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS", millisBetweenPlaylistFetches);
        startService(intent);
    }
    
    /**
     * The first call creates the adapter. Later calls swap the current playlist into the existing
     * one. In both cases the scroll position saved by savePlaylistState is restored afterwards.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio134474);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first visible row and listTop its pixel offset. Both default to
                // 0, which means the top of the list.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);                    
            }
            // Autoplay waits until a playlist and the service are both present. needsRefresh is
            // cleared after one attempt, whether or not a track was started.
            if (needsRefresh && playlist != null && audioService != null) {
                // Start the first track if the service is idle, or stopped on another playlist
                boolean canOverride = false;
                // An idle service always gets track 0. A stopped service gets it only when it
                // holds a different playlist, so a stopped service on this same playlist stays
                // stopped.
                boolean playing = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isIdle()) {
                    canOverride = true;
                }
                else if (audioService.isStopped() && !playing) {
                    canOverride = true;
                }
                if (canOverride) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * pendingItem and pendingTask are cleared before posting. onSaveInstanceState stores
     * pendingItem only when it is non-null, and onCreate treats a restored one as a fetch still in
     * progress, so clearing them keeps a finished fetch from being resumed after rotation.
     */
    void showTrackInfo(AudioItem item, PlaybackEvent event) {
		pendingTask = null;
		pendingItem = null;
    	if (handler != null) {
    		handler.post(new TrackInfoRunnable(this, item, event));
    	}
    }

    /**
     * Fills the track-info fields for dialog 2. Only a real metadata event produces the stream
     * status text; PlaybackEvent.empty() leaves it empty, which hides that section. Artist, album
     * and year are always blanked here.
     */
    void fillTrackInfo(AudioItem item, PlaybackEvent event) {
        if (event != null && event != PlaybackEvent.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line, for
            // example "Station", empty line, "Current Song".
            if (event.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + event.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Any non-zero stream status counts as online. The listener counts and the bitrate
            // come from the event and are placed one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(event.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            event.getCurrentListeners(), event.getUniqueListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, event.getPeakListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, event.getMaxListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, event.getBitrate()))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
    
    /**
     * Any value other than SHUFFLE shows the shuffle-off icon.
     */
    void updateShuffleIndicator(PlaybackOrder mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
            case SEQUENTIAL:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
	
	/**
	 * Applies a shuffle mode in order: local playlist, service playlist, indicator icon,
	 * preference, toast. A null or empty toastText, as passed from the options menu, shows no
	 * toast.
	 */
	private void setPlaylistMode(PlaybackOrder mode, String toastText) {
		// Update current tracklist and current audio service if any
        if (playlist != null) {
            playlist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    // A service playlist whose items match the local one is left unshuffled here.
                    // Any other service playlist, or any service playlist when there is no local
                    // one, is reshuffled.
                    if (!servicePlaylist.hasSameItems(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
		// commit writes synchronously, so an immediate getShuffleMode, such as from the next tap
		// on the indicator, already reads the new value.
		SharedPreferences pref = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
		    showToast(toastText);
		}
	}
	
    /**
     * Any value not listed falls back to the repeat-off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    
	/**
	 * Applies a repeat mode to the service, then to the local playlist, then updates the indicator
	 * and stores the mode under REPEAT_MODE for getRepeatMode to read back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// Update current service if any
	    if (audioService != null) {
	        audioService.setRepeatMode(mode);
	    }
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
        updateRepeatIndicator(mode);
        SharedPreferences pref = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
	 * holds this screen's playlist. In every other case, including playback of another playlist,
	 * play is shown.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showControls = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
    	    playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) {
    	    if (showControls) {
    	        playButton.setVisibility(View.GONE);
    	    }
    	    else {
        	    playButton.setVisibility(View.VISIBLE);
    	    }
    	}
		if (pauseButton == null) {
    	    pauseButton = (ImageButton) findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
    	    if (showControls) {
        	    pauseButton.setVisibility(View.VISIBLE);
    	    }
    	    else {
                pauseButton.setVisibility(View.GONE);
    	    }
    	}
	}
	
	/**
	 * A null value is never new. Otherwise the value is new when it differs from lastBad7Html,
	 * which also holds when lastBad7Html is null.
	 */
	boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * True only while the cache service is available and the file at the path it maps the URI to
	 * exists. The existence check touches the file system on the calling thread.
	 */
	boolean isCached(String uri) {
	    return cacheService != null && uri != null && uri.length() > 0
	            && new File(cacheService.getFilePath(uri)).exists();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
			    toast.setText(text);
		        toast.show();
			}
		}
	}

	/**
	 * Marks the position as current, hands the whole playlist to the service, and sends the play
	 * action with TRACK_INDEX. trackTitleView is dropped so updateSeekBar sets the title again. If
	 * the service is not bound yet, the same intent is used to bind it, with bindRequested set
	 * first. Otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);                   
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
    	if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
	        audioService.refresh();
	        // setPlayWhenReady(false) is set before the play intent is sent, so the start comes
	        // from the play action itself.
	        audioService.setPlayWhenReady(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", position);
	    	startService(intent);
	    	trackTitleView = null;
	        if (!serviceBound) {
	        	bindRequested = true;
	            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        }
	    	else {
	    		updateSeekBar();
	    	}
    	}
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service playlist matches this screen's current playlist, the index
                // carry-over below is skipped and the new playlist is handed over as it is.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it keeps its own and
                    // nothing is changed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the service playlist's item at that index is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URI. Example: the item moved from
                    // index 2 to index 5 after reloading, so index 5 is selected.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state, so its row display
                // matches what the service is doing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Builds a playlist from the folder alone and makes it the manager's current playlist. The
     * manager is then asked to expand it with the four track resource arrays and to save it to the
     * JSON file. The refresh spinner stays on until hideRefreshProgress is called. If the build
     * fails, a toast is shown and the list is redrawn with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio134474_PlaylistManager.class);
        String folder = "Audio134474/playlist_595433_495624_134474";
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist expanded = expander.folder(folder)
                .setOrder(PlaylistOrder.AUTOMATIC)
                .shuffleMode(getShuffleMode())
                .repeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (expanded != null) {
            Audio134474_PlaylistManager.setCurrentPlaylist(expanded);
            
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio134474_track_files);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio134474_track_titles);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio134474_track_descriptions);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio134474_track_types);

            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", "Audio134474_playlist.json");

            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The views are looked up lazily the first time and then reused. A missing view makes the call
     * do nothing.
     */
    final void setCurrentTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    	    timeCurrentView.setText(text);
    	}
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * reapplied after recreation.
     */
    final void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    	    trackTitleView.setText(text);
    	}
    }

    private void setTotalTimeText(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    	    timeTotalView.setText(text);
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws. The calls in
     * this class pass only these three constants.
     */
    private String getSoundTypeName(int soundType) {
    	switch (soundType) {
    		case RingtoneManager.TYPE_RINGTONE: // TYPE_RINGTONE = 1
    			return getString(R.string.ringtone);
    		case RingtoneManager.TYPE_NOTIFICATION: // TYPE_NOTIFICATION = 2
    			return getString(R.string.notification_sound);
    		case RingtoneManager.TYPE_ALARM: // TYPE_ALARM = 4
    			return getString(R.string.alarm_sound);
    		default: throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, which defaults to OFF. RepeatMode.valueOf
     * throws IllegalArgumentException if the stored string is not a constant name, so only names
     * written by setRepeatMode belong there.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences pref = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			mode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
		    // Fall back to the playlist, then the service, then the default
		    if (playlist != null) {
		        mode = playlist.getRepeatMode();
		    }
		    else if (audioService != null) {
		        mode = audioService.getRepeatMode();
		    }
		    else {
		        mode = RepeatMode.OFF;
		    }
		}
		return mode;
	}
	
    /**
     * Same pattern as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default. The
     * value must be a PlaybackOrder constant name.
     */
    final PlaybackOrder getShuffleMode() {
		PlaybackOrder mode = null;
		SharedPreferences pref = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			mode = PlaybackOrder.valueOf(pref.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
		}
        if (mode == null) {
            // Fall back to the playlist, then the service, then the default
            if (playlist != null) {
                mode = playlist.getPlaybackOrder();
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = PlaybackOrder.SEQUENTIAL;
            }
        }
		return mode;
	}

	/**
	 * Records the first visible row and the pixel top of its view. Example: with row 12 scrolled
	 * 30 px above the list top, listIndex is 12 and listTop is -30, which setSelectionFromTop
	 * restores exactly. With no child views, top is 0.
	 */
	private void savePlaylistState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist. Transport buttons and the seek bar act on the service only in that case.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE disables ringtone
	 * use.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Picks the share text in order. First comes the service's now-playing text, skipped when it
     * equals no_track, with the URI of a stream item appended. Next comes the local playlist's
     * current item, through buildListeningText. Last comes the theme name formatted as
     * listening_to.
     */
    private Intent createShareIntent() {
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle  = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                boolean isChapter = currentItem.isStream();
                if (isChapter) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            listeningTo = buildListeningText(item);
        }
        if (listeningTo.length() == 0) {
        	String name = ActionBarHelper.getThemeName(this, themeColor);
            listeningTo = getString(R.string.listening_to, name);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return intent;
    }
    
    /**
     * Before the options menu exists there is no refresh item. The request is then kept in
     * refreshProgressPending, which onCreateOptionsMenu applies and the instance state carries
     * across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            // flag for later
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the spinner and also any pending request, so a menu created later does not show a
     * spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * The seek bar is looked up again on each call. It stays disabled unless the service is
     * playing this playlist. A position or duration of -1 is shown as 0:00. While playing,
     * progressUpdater is posted one second later, and the change listener is replaced each time.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService == null || !isPlayingPlaylist()) {
    		    seekBar.setEnabled(false);
    		}
    		else {
    		    seekBar.setEnabled(true);
        		if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when trackTitleView is null, that is,
                    // right after playTrack or onStop, so a status text set later is not
                    // overwritten on every update.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
        			int songPosition = audioService.getCurrentPosition();
        			if (songPosition != -1) {
        				seekBar.setProgress(songPosition);
        				setCurrentTimeText(TimeFormatter.format(songPosition));
        			}
        			else {
        				seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
        			}
                    int songDuration = audioService.getDuration();
        			if (songDuration != -1) {
        				setTotalTimeText(TimeFormatter.format(songDuration));
        			}
        			else {
        				setTotalTimeText("0:00");
        			}
        			if (audioService.isPlaying()) {
                        // Keep the position updated while playing
                        seekBar.postDelayed(progressUpdater, 1000);
        			}
        		}
        		else {
        			seekBar.setProgress(0);
        		}
	    		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
	    		updatePlayPauseButtons(audioService.isPlaying());
    		}
    	}
    }
    
    /**
     * The playlist object is passed through the manager's static setter, and only the file name
     * travels in the intent. The result arrives on playlistReceiver as PLAYLIST_SAVED or ERROR.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.action.SAVE", null, this,
                Audio134474_PlaylistManager.class);
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", "Audio134474_playlist.json");
        Audio134474_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleLogger.logBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
		    int id = v.getId();
	    	if (id == R.id.play) {
	            if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.refresh();
	        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
	                intent.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", position);
	                intent.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
	                startService(intent);
	            }
	    	}
	    	else if (id == R.id.pause) {
	    	    if (audioService != null) {
	    	        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    	        startService(intent);
	    	    }
	        }
	    	else if (id == R.id.stop) {
	    	    if (audioService != null) {
	    	        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	        startService(intent);
	    	    }
	        }
	    	else if (id == R.id.prev) {
	    	    if (isPlayingPlaylist()) {
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    	    	startService(intent);
	    	    }
	    	    else if (playlist != null) {
	    	        playlist.previous();
	    	    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    	    	if (adapter != null) {
	    	    		adapter.notifyDataSetChanged();
	    	    	}
	    	    }
	    	    else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	    }
	        }
	        else if (id == R.id.next) {
	            if (isPlayingPlaylist()) {
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null) {
                    playlist.next(NextTrigger.MANUAL);
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle_box) {
	            // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches it
	            // to SEQUENTIAL.
	            if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
	                setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            }
	            else {
	                setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
	            
	        }
	        else if (id == R.id.indicator_repeat_box) {
	            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	            RepeatMode mode = getRepeatMode();
	            switch (mode) {
	            case OFF:
	                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	            case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	            case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;
	            } 
	        }
		}
	}

	@Override
	public boolean onContextItemSelected (android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();  // This is set according to the order of adding the items to the menu
		if (position != -1) {             // -1 in case we find the "Header" item
    		position += listOffset;
			switch (item.getGroupId()) {
				case 1:         // Ringtone
					if (ringtoneEnabled) {
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				case 2:         // Notification sound
					if (notificationEnabled) {
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				case 3:         // Alarm sound
					if (alarmEnabled) {
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				case 4:         // Share
				    if (shareEnabled) {
	                    Intent intent = null;
	    				if (playlist != null) {
	    	    			// The share text is built from the chosen item, with the theme name as
	    	    			// fallback. A missing item or playlist shows a toast instead of
	    	    			// starting the chooser.
	    	    			AudioItem audioItem = playlist.getItem(position);
	    	                if (audioItem != null) {
	    	                    String listeningTo = buildListeningText(audioItem);
	    	                    if (listeningTo.length() == 0) {
	    	                    	String name = ActionBarHelper.getThemeName(this, themeColor);
	    	                        listeningTo = getString(R.string.listening_to, name);
	    	                    }
	    	                    intent = new Intent(Intent.ACTION_SEND);
	    	                    intent.setType("text/plain");
	    	        	    	intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
	    	                }
	                        else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
	    				}
	                    else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
	                    if (intent != null) {
	                        startActivity(intent);
	                    }
				    }
					result = true;
					break;
	            case 6:  // Track Info
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null) {
	                        audioItem.getPlayerType().isLive();
	                        // The item is parked in pendingItem before showDialog(3), because
	                        // onPrepareDialog for dialog 3 reads it to start the fetch.
	                        pendingItem = audioItem;
	                        showDialog(3);
	                    }
	                }
	                result = true;
	                break;
	            // Downloads only items that are cacheable and not live. It uses the bound cache
	            // service when present, or otherwise starts AudioCacheService with the DOWNLOAD
	            // action and AUTOPLAY true. Group 12 is the same with autoplay false.
	            case 11: // Download and autoplay
	                if (playlist != null) {
	                    final AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null) {
	                        if (audioItem.isCacheable()) {
	                            boolean isLive = audioItem.getPlayerType().isLive();
	                            if (!isLive) {
	                                if (cacheService != null) {
	                                    cacheService.downloadAudio(audioItem.getUri(), false, true);
	                                }
	                                else {
	                                    Context appContext = getApplicationContext();
	                                    Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
	                                    intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", audioItem.getUri());
	                                    intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", true);
	                                    startService(intent);
	                                }
	                            }
	                        }
	                    }
	                }
	                result = true;
	                break;
	            case 12: // Download without autoplay
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                boolean isLive = audioItem.getPlayerType().isLive();
                                if (!isLive) {
                                    if (cacheService != null) {
                                        cacheService.downloadAudio(audioItem.getUri(), false, false);
                                    }
                                    else {
                                        Context appContext = getApplicationContext();
                                        Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
	            // Cancelling needs the bound cache service. Without it, nothing happens.
	            case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    result = true;
                    break;
                case 14: // Play track from ContextMenu
                    playTrack(position);
                    result = true;
                    break;
                case 15: // Play track from ContextMenu
                    playTrack(position);
                    result = true;
                    break;
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track. Any other row is ignored. Stop in group 17 follows the same rule.
                case 16: // Pause from ContextMenu
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrackIndex = false;
                        boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                        if (isPlaying) {
                            isCurrentTrackIndex = playlist.isCurrentIndex(position);
                        }
                        if (isPlaying && isCurrentTrackIndex) {
                            audioService.refresh();
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop from ContextMenu
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrackIndex = false;
                        boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                        if (isPlaying) {
                            isCurrentTrackIndex = playlist.isCurrentIndex(position);
                        }
                        if (isPlaying && isCurrentTrackIndex) {
                            audioService.refresh();
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                // The current track is rewound to 0 in the service and in the cache's stored
                // position. For any other row, only the stored cache position is reset, and only
                // when the cache service is bound. The list is redrawn when something changed.
                case 18: // Reset from ContextMenu
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrackIndex = false;
                        boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                        if (isPlaying) {
                            isCurrentTrackIndex = playlist.isCurrentIndex(position);
                        }
                        // This local variable shadows the needsRefresh field. The field, and with
                        // it the autoplay in updateListAdapter, is not affected.
                        boolean needsRefresh = false;
                        if (isPlaying && isCurrentTrackIndex) {
                            audioService.refresh();
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemUri(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(position), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletion goes through the bound cache service, or otherwise through a DELETE
                // intent to AudioCacheService carrying the item URI.
                case 19: // Delete from ContextMenu
                	if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                            	cacheService.deleteAudio(audioItem.getUri());
                            }
                            else {
                                Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                                intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own view id from the layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                // This local shadows the trackTitleView field, which is still filled lazily
                // through setTrackTitle.
                TextView trackTitleView = inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // parseColor throws IllegalArgumentException on a malformed string, and the
                    // catch keeps the default color in that case.
                    try {
                        int color = android.graphics.Color.parseColor("#bebebe");
                        trackTitleView.setTextColor(color);
                    }
                    catch (IllegalArgumentException e) {
                        // don't set color but also don't crash
                    }
                }
            }
		}
	    
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton backButton = (ImageButton)findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
		
		if (themeColor == -1) {
		    themeColor = ActionBarHelper.getThemeColor(this);
		}
		
		ActionBar ab = getSupportActionBar();
	    if (ab != null) {
	    	ActionBarHelper.setup(ab, false, listAdHelper.getSubtitle(this, "list"));
	        ActionBarHelper.applyActionBarTheme(this, ab, themeColor);
	    }

	    ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
		    ImageLoader.load(backgroundImage, getResources(), R.drawable.audio134474_background_image);
		}
		
	    final View frosting = findViewById(R.id.background_frosting);
	    if (frosting != null) {
	    	// A translucent dark grey wash over the background image.
	    	frosting.setBackgroundColor(0x7f333333);
	    }
		
        // True while track info is shown or still being fetched
        boolean trackInfoActive = false;
		if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a fetch was still running when state was saved, so it
            // counts as active just like an open dialog.
            trackInfoActive = (pendingItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Reset on every create, so only code that runs after this point can request autoplay.
		needsRefresh = false;
        // When nothing is loading, an expandable playlist is requested from the manager and
        // arrives later by broadcast. A fixed playlist is built from the resources right away and
        // shown at once.
        if (!Audio134474_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio134474_track_types, R.array.Audio134474_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                
                // A saved playlist up to a day old is accepted unless track info is active
                long millis = 0;
                // While track info is active the age limit stays 0. Otherwise a saved playlist up
                // to 86,400,000 ms old is acceptable.
                if (!showingTrackInfo && !trackInfoActive) {
                    millis = 1000 * 60 * 60 * 24;
                }
                requestPlaylistLoad(millis);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.folder("Audio134474/playlist_595433_495624_134474")
                        .resources(this, R.array.Audio134474_track_files, R.array.Audio134474_track_titles, R.array.Audio134474_track_descriptions, R.array.Audio134474_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .shuffleMode(getShuffleMode())
                        .repeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        }
        else {
            // We're loading or expanding.
            if (savedInstanceState == null) {
                // Only on a fresh start are these flags recomputed. After recreation, the values
                // restored from the bundle are kept.
                refreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio134474_track_types, R.array.Audio134474_track_files);
            }
            if (Audio134474_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LifecycleLogger.logCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
	    
		ThemeHelper.applyTheme(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // 0-3 for ROTATION_0, 90, 180, 270
            lastRotation = display.getRotation();
        }
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	        case 0:
	            dialog = AboutDialogFactory.createAboutDialog(this);
	            return dialog;
	        case 2:
        	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
    	    	.setTitle(R.string.track_info_dialog_title)
    	    	.setView(trackInfoView)
    	    	.setPositiveButton(android.R.string.ok, new ResetFlagClickListener(this))
    	        .setOnCancelListener(new ResetFlagCancelListener(this))
    	    	.create();
    	        return dialog;
	        case 3:
	            ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new CancelTaskCancelListener(this));
                return dialog;
    	    default:
	            return super.onCreateDialog(id);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
      	inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
	    LifecycleLogger.logDestroy(this); 
		super.onDestroy();

	    if (pendingTask != null) {
	        pendingTask.cancel(true);
	        pendingTask = null;
	    }
	    pendingItem = null;
	    
	    audioService = null;

	    if (backgroundImage != null) {
	        backgroundImage.setImageDrawable(null);
	        backgroundImage.setBackgroundDrawable(null);
	        backgroundImage = null;
	    }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
		    playTrack(index);
		}
		// Always call super!
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Handle item selection
		switch (item.getItemId()) {
        	case R.id.stop:
        		if (audioService != null) {
        			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
        		}
                result = true;
        		break;
        	case R.id.refresh:
        	    // The scroll position is saved first, so updateListAdapter can restore it when the
        	    // expanded playlist arrives.
        	    savePlaylistState();
        	    expandPlaylist();
        	    result = true;
        	    break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                result = true;
                break;
   	    	case R.id.shuffle_mode_on:
   	    		setPlaylistMode(PlaybackOrder.SHUFFLE, null);
   	    		break;
   	    	case R.id.shuffle_mode_off:
   	    		setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
   	    		break;
   	    	case R.id.repeat_mode_off: 
   	    	    if (playlist != null) {
   	    	        setRepeatMode(RepeatMode.OFF, null);
   	    	        result = true;
   	    	    }
   	    	    break;
   	    	case R.id.repeat_mode_single: 
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
   	    	    break;
   	    	case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
   	    	    break;
	        case R.id.goto_current_track:
                // This item always shows the no_current_track toast and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
		}
		if (!result) {
		    result = ActionBarHelper.handleMenuItem(this, item);
	    }
		if (!result) {
		    result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	@Override
	protected void onPause() {
	    LifecycleLogger.logPause(this);
		super.onPause();
		// Saving on every pause keeps listIndex and listTop current for the next
		// updateListAdapter.
		savePlaylistState();
		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // For each section (artist, album, year, stream status, description) the heading, divider
        // and text are shown only when the text is non-empty, and hidden otherwise. Items filled
        // by fillTrackInfo have blank artist, album and year, so those sections stay hidden for
        // them.
        if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
				    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        titleTextView.setText(trackInfoTitle);
				    }
				    else {
				        titleTextView.setText(getString(R.string.track_has_no_title));
				    }
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				    if (heading != null) {
				        heading.setVisibility(View.VISIBLE);
				    }
				    if (line != null) {
				        line.setVisibility(View.VISIBLE);
				    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
				}
				else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
				}
				else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
				}
				else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
				}
				else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                    	descriptionTextView.setText(trackInfoDescription);
                    	descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted rather than applied at once, so the saved scroll is set after
                            // the scroll view has laid out the new text.
                            scroll.post(new ScrollToSavedYRunnable(this, scroll));
                        }
                    }
				}
				else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                    	descriptionTextView.setVisibility(View.GONE);
                    }
				}
			}
        }
        else if (id == 3) {
            // Live items fetch metadata only when their URI differs from lastBad7Html. Otherwise
            // the info is shown at once with an empty event and no stream section. Other items are
            // read from an asset file descriptor or from their URL. A null pendingItem posts an
            // error toast.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getPlayerType().isLive()) {
                    boolean isNew = isNewHtml(item.getUri());
                    if (isNew) {
                        pendingItem = item;
                        AudioPlaybackListener callback = new AudioPlaybackListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        PlaybackEvent event = PlaybackEvent.empty();
                        showTrackInfo(item, event);
                    }
                }
                else {
                    pendingItem = item;
                    TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        pendingTask = task;
				        try {
                            String file = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() :
                                    "Audio134474/playlist_595433_495624_134474";
                            // Asset paths are relative to the playlist folder; with no folder the
                            // URI is used as the path on its own. A dialog restored before the
                            // playlist is loaded again takes the screen's own folder.
                            if (folder != null && !"".equals(folder)) {
                            	file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // Could not open the asset
                            e.printStackTrace();
                            // The pending fields are cleared before falling back to showing the
                            // item without metadata, so the saved state does not resume a fetch
                            // that never started.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlLoadTask task = new UrlLoadTask(callback);
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The loop body runs exactly once, and the break at its end makes it work as a plain
        // block. The checked submenu entries are set to match the stored shuffle and repeat modes.
        for (MenuItem item = null; ;) {
            item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    item = null;
                    item = subMenu.findItem(
                            (getShuffleMode() == PlaybackOrder.SEQUENTIAL)
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    item = null;
                    RepeatMode mode = getRepeatMode();
                    int id = R.id.repeat_mode_off;
                    switch (mode) {
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                    }
                    item = subMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
            break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleLogger.logRestart();
            
            // Load or expand.
            PlaylistStatus status = Audio134474_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long fetchInterval = 1000 * 60 * 60 * 24;
                requestPlaylistLoad(fetchInterval);
            }
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleLogger.logResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
		    View scrollview = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollview != null) {
		        trackInfoScrollY = scrollview.getScrollY();
		        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    LifecycleLogger.logStart(this);
		ActionBarHelper.applyColor(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent intent = new Intent("com.norratia.katakancintabmbp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
    	if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED");
            filter.addAction("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED");
    		filter.addAction("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED");
    		filter.addAction("com.norratia.katakancintabmbp.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new Audio134474_AudioServiceReceiver(this);
    		if (audioReceiver != null) {
        		registerReceiver(audioReceiver, filter);
    		}
    	}
    	if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.norratia.katakancintabmbp.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Audio134474_SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, filter);
	        }
    	}
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio134474_PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    	updateSeekBar();
	}

	@Override
	protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio134474_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindRequested) {
        	// Unbinds a connection that was made and one that is still pending.
        	unbindService(audioConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next updateSeekBar look them up again and reset the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleLogger.logStop(this);
	}

    @Override
    protected void onUserLeaveHint() {
    }
}
