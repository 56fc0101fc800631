/*
 * Shows the screen's playlist in a list and drives the bound AudioService by sending it start
 * intents whose actions come from the service itself. It keeps the play and pause buttons, seek
 * bar, time labels and shuffle and repeat indicators in step with the service. When no track needs
 * expansion, the playlist is built directly from resource arrays. Otherwise
 * Audio134473_PlaylistManager loads, expands and saves it as a JSON file, passing playlists
 * through its static current-playlist slot and answering with broadcasts that
 * PlaylistManagerReceiver feeds back through refreshList and syncServicePlaylist. onStart binds
 * the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat modes are stored in shared preferences and applied to both
 * the local and the service playlist.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio134473 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Cancelled and cleared in onStop.
	 */
	CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info scroll view, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 shows; a null or empty string hides that section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" while set
	 * and cleared by postTrackInfo, so recreation can tell whether a fetch was in flight.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	PendingTask loadTask;
	/**
	 * A live-stream URI compared by differsFromLastHtml; when a stream's URI equals it,
	 * onPrepareDialog skips the metadata fetch. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Posted on the seek bar 1000 ms ahead by updatePlaybackUi while the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);
	Playlist playlist;
	AudioCacheStore cacheStore;
	SeekBar seekBar;
	TextView currentTimeView;
	/**
	 * Blink toggle of ControlsCallback: true while currentTimeView is hidden.
	 */
	boolean timeHidden;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper.getThemeColor, and it is
	 * used for action bar colors and the theme name in share text.
	 */
	int themeId = -1;
	/**
	 * Drives blinking of the current-time label while playback is paused.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new ControlsCallback(this));
	/**
	 * Last text passed to setTrackTitle, saved as "StatusText" and compared with no_track by
	 * AudioServiceReceiver.
	 */
	String statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView titleView;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast statusToast = null;
	private Parcelable listState;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean retainingConfig;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * The refresh action item, held only when needRefreshAction keeps it in the menu; null when
	 * the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps the refresh item; true when the playlist needs expansion.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the refresh item exists, so onCreateOptionsMenu can
	 * show the spinner once the item is there.
	 */
	private boolean progressPending;
	private int displayRotation = -1;
	boolean serviceConnected = false;
	boolean cacheServiceConnected;
	/**
	 * Prevents a second bind while one is in flight. onStop unbinds and clears it, whether or not a
	 * connection was made.
	 */
	private boolean bindRequested = false;
	private static boolean featureEnabled = true;
	boolean needsListRestore;
	/**
	 * Supplies the action bar subtitle in onCreate.
	 */
	private static ListAdHelper listAdHelper = new ListAdHelper();
	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge in
	 * milliseconds as MAX_AGE_MILLISECS. Its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * reaches PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.norratia.katakancintabmbp.Audio134473.PlaylistManager.action.LOAD", null, this,
				Audio134473_PlaylistManager.class);
		intent.putExtra(
				"com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME",
				"Audio134473_playlist.json");
		intent.putExtra(
				"com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	void updateShuffleIndicator(PlaybackOrder mode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null) {
			// Only SHUFFLE shows the "on" image; SEQUENTIAL and any other order show "off".
			switch(mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then restores the scroll position stored by saveListPosition.
	 */
	void refreshList(ListView listView) {
		if(listView != null) {
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio134473));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if(preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// Uses getListView rather than the listView argument; the argument only decides
				// whether anything runs.
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}

			// A pending list restore starts track 0 when the service is idle, or stopped while
			// holding a different playlist. The flag is cleared here so this happens at most once
			// per restore.
			if(needsListRestore && playlist != null && audioService != null) {
				boolean compatible = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isIdle() || ((audioService.isStopped()) && !compatible)) {
					// playTrack reads its item from the adapter, so this needs the adapter set
					// above.
					playTrack(0);
				}

				needsListRestore = false;
			}
		}
	}

	/**
	 * Fills the dialog 2 fields from an item and an optional stream event. With a non-empty song
	 * title, the title becomes the item title, two line separators and the song title; for
	 * example, "Radio" and "Song" give "Radio\n\nSong". Without an event, only the item title and
	 * description remain.
	 */
	void setTrackInfo(AudioItem item, PlaybackEvent event) {
		// Compared by identity against the shared empty event, which stands for "no metadata".
		if(event != null && event != PlaybackEvent.empty()) {
			String newline = System.getProperty("line.separator");
			if(event.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + event.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(event.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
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
		// Artist, album and year are emptied so onPrepareDialog hides those sections for every
		// item set here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Marks the fetch as finished, so nothing is cancelled in onDestroy and no "GettingTrackInfo"
	 * is saved. It then hands the result to the handler, so it runs on the thread that created the
	 * activity.
	 */
	void postTrackInfo(AudioItem item, PlaybackEvent event) {
		loadTask = null;
		trackInfoItem = null;

		if(handler != null) {
			handler.post(new TrackInfoPoster(this, item, event));
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's, shuffling both when
	 * SHUFFLE is chosen. It then stores the order in the shared "AudioActivity" preferences read
	 * by getPlaylistMode. A null or empty message shows no toast, which is how the menu handlers
	 * stay silent.
	 */
	private void setPlaylistMode(PlaybackOrder mode, String message) {
		if(playlist != null) {
			playlist.setPlaybackOrder(mode);
			if(mode == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(mode);
			if(mode == PlaybackOrder.SHUFFLE) {
				// Skipped when servicePlaylist.hasSameItems(playlist) holds, because playlist was
				// already shuffled above.
				if(playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity",
				Activity.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored by enum name; getPlaylistMode parses it back with PlaybackOrder.valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

		if(repeatImage != null) {
			switch(mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Pushes the mode into the service and the local playlist, updates the indicator and stores
	 * the name under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity",
								Activity.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, then adds the URI
	 * for streams. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
	 * With no title, only the URI is used. The result is always wrapped in the listening_to
	 * string, even when the item is null.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String item_text = "";

		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				item_text = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if(haveArtist || haveAlbum || haveYear) {
					item_text += " (";
					if(haveArtist) {
						item_text += artist;
						if(haveAlbum) {
							item_text += ", " + album;
						}
						if(haveYear) {
							item_text += ", " + year;
						}
					}
					else if(haveAlbum) {
						item_text += album;
						if(haveYear) {
							item_text += ", " + year;
						}
					}
					else if(haveYear) {
						item_text += year;
					}
					item_text += ")";
				}

				if(item.isStream()) {
					if(item_text.length() > 0) {
						item_text += " ";
					}
					item_text += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if((uri != null) && (uri.length() > 0)) {
					item_text = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, item_text);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cached file path
	 * exists on disk.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; other code
	 * uses this to decide whether service state applies to this screen.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean current = ((audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
		return current;
	}

	/**
	 * Shows exactly one of the two buttons. Pause is shown only while playing this screen's
	 * playlist; otherwise play is shown. Both buttons are looked up lazily because onStop does not
	 * keep them.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// The index recovery below runs only when the service playlist does not match the
				// activity's.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						// Leaves the service's playlist and state untouched when it is not the
						// same playlist as the loaded one.
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the track the
					// service is playing. Otherwise the track is searched for in the new playlist,
					// first as an item and then by URI. For example, if the service index is 3 and
					// item 3 is its current track, the new playlist's current index becomes 3.
					if(pos == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(pos),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							pos = newPlaylist.indexOf(currentItem);
							if(pos == -1) {
								pos = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							pos = -1;
						}
					}

					// A position of -1 or one out of range leaves the new playlist's index as it
					// was.
					if(newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// Copies the service's player state so the list rows show the right playing or
				// paused state.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Selects the index, hands this screen's playlist to the service and sends the play action
	 * with TRACK_INDEX. Playback does nothing until the service is bound, because every step below
	 * needs audioService.
	 */
	void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The index is an adapter position; refreshList sets the adapter before any call here.
		AudioItem item = ((AudioItem) getListAdapter().getItem(index));
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setPlayWhenReady(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				intent.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", index);
				startService(intent);

				// Cleared so that updatePlaybackUi looks up the title view again and sets the new
				// track's title.
				titleView = null;

				// Binding from here covers a play request made before onStart's bind has
				// connected.
				if(!serviceConnected) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so a new message replaces the one showing instead of
			// queueing behind it.
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "",	Toast.LENGTH_SHORT);
			}

			if(statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String typeName(int type) {
		String name;

		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Checks, in order, for mounted external storage, a loaded playlist, a valid index, a non-live
	 * item, and a phone when the type is ringtone. Each failed check shows a long toast and stops.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type; its result is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

		if(mounted) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if(item != null) {
					if(item.getPlayerType().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if((hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra(
								"com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_ITEM",
								item);
							serviceIntent.putExtra(
								"com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
							serviceIntent.putExtra(
								"com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The label is looked up lazily because onStop does not keep it.
	 */
	final void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds a playlist with this screen's folder, modes and owner but without track resources,
	 * and places it in the manager's static slot. It then asks the manager to expand it from the
	 * four resource arrays and save the result to the JSON file. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.norratia.katakancintabmbp.Audio134473.PlaylistManager.action.EXPAND", null,
					getApplicationContext(), Audio134473_PlaylistManager.class);

		Playlist loadPlaylist = new PlaylistExpander(this)
			.folder("Audio134473/playlist_595433_495624_134473")
			.setOrder(PlaylistOrder.AUTOMATIC)
			.shuffleMode(getPlaylistMode())
			.repeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		if(loadPlaylist != null) {
			Audio134473_PlaylistManager.setCurrentPlaylist(loadPlaylist);
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio134473_track_files);
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio134473_track_titles);
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio134473_track_descriptions);
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio134473_track_types);
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME",
					"Audio134473_playlist.json");
			intent.putExtra(
					"com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// With no playlist to expand, the list is redrawn from the current playlist.
			refreshList(this.getListView());
		}
	}

	/**
	 * Also records the text in statusText, so it survives recreation and AudioServiceReceiver can
	 * compare it.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;

		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity",
							Activity.MODE_PRIVATE);

		if(preferences != null) {
			// getString returns the OFF default when nothing is stored. valueOf throws
			// IllegalArgumentException for a stored name that is not a RepeatMode.
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// Reached only when the preferences object is null.
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder mode = null;
		SharedPreferences preferences = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity",
							Activity.MODE_PRIVATE);

		if(preferences != null) {
			// Same rule as getRepeatMode: SEQUENTIAL when nothing is stored, with the fallbacks
			// below used only for null preferences.
			mode = PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE",
					PlaybackOrder.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getPlaybackOrder();
			}
			else if(audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, which refreshList hands to
	 * setSelectionFromTop. An empty list stores offset 0.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Treats a missing TelephonyManager as a phone being present.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds the share text in this order: the service's now-playing text when it has a track and
	 * the text is not no_track, with a stream's URI appended; else the playlist's current item
	 * through buildNowPlayingText; else the theme name.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";

		if(audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, title);
			}

			AudioItem currentItem = audioService.getCurrentItem();
			if(currentItem != null && currentItem.isStream()) {
				if(listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += currentItem.getUri();
			}
		}
		else {
			if(playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		if(listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	/**
	 * Shows the spinner in the refresh item. If the menu has not been created yet, it sets
	 * progressPending so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar, time labels, title and buttons from the service. The bar stays
	 * disabled unless the service is playing this screen's playlist. A position or duration of -1
	 * shows "0:00". While playing, progressRunnable is posted one second ahead.
	 */
	final void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when no title view is held; playTrack clears it to
					// force this.
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * request is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.norratia.katakancintabmbp.Audio134473.PlaylistManager.action.SAVE", null, this,
				Audio134473_PlaylistManager.class);
		intent.putExtra(
				"com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME",
				"Audio134473_playlist.json");
		Audio134473_PlaylistManager.setCurrentPlaylist(playlist);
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

	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			// Play sends the current index, or 0 with no playlist, and player type 0.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
					int index = 0;
					if(playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", index);
					intent.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// While the service plays this playlist, it moves tracks itself. Otherwise only
				// the local selection moves and the list redraws to show it.
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.next(NextTrigger.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each with a toast.
				if(getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean alreadyHandled = false;

		// The item id carries the list position given to menu.add in onCreateContextMenu; -1 falls
		// through to the default handler.
		int index = item.getItemId();
		if(index != -1) {
			index += listOffset;

			alreadyHandled = true;
			// The group id selects the action. Groups 11 and 12 download with and without
			// autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 19
			// deletes the cached copy, 6 shows track info and 1 to 4 set sounds or share. Unknown
			// groups go to the default handler.
			switch(item.getGroupId()) {
			case 11:
				if(playlist != null) {
					AudioItem pi = playlist.getItem(index);
					// Downloads only cacheable, non-live items. Without a bound cache service, the
					// request is sent to the cache service as a DOWNLOAD intent.
					if((pi != null) && pi.isCacheable() && !pi.getPlayerType().isLive()) {
						if(cacheService != null) {
							cacheService.downloadAudio(pi.getUri(), false, true);
						}
						else {
							Intent intent = new Intent(
								"com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", pi.getUri());
							intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if(playlist != null) {
					AudioItem pi = playlist.getItem(index);
					if((pi != null) && pi.isCacheable() && !pi.getPlayerType().isLive()) {
						if(cacheService != null) {
							cacheService.downloadAudio(pi.getUri(), false, false);
						}
						else {
							Intent intent = new Intent(
								"com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", pi.getUri());
							intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if(playlist != null) {
					if(cacheService != null) {
						AudioItem pi = playlist.getItem(index);
						if(pi != null) {
							cacheService.cancelDownload(pi.getUri());
						}
					}
				}
				break;

			case 14:
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			case 16:
				if(audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
								((playlist.isCurrentIndex(index))));
					if(currentTrack) {
						audioService.refresh();
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if(audioService != null && playlist != null) {
					boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
								((playlist.isCurrentIndex(index))));
					if(currentTrack) {
						audioService.refresh();
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if(audioService != null && playlist != null) {
					boolean refresh = false;
					boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
								((playlist.isCurrentIndex(index))));
					if(currentTrack) {
						audioService.refresh();
						audioService.setPlayWhenReady(false);
						// Rewinding the current track seeks the player to 0. The cached resume
						// position is reset for any track, and the list redraws only if something
						// changed.
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(index), 0);
						}
						refresh = true;
					}
					else {
						if(cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(index), 0);
							refresh = true;
						}
					}

					if(refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if(playlist != null) {
					AudioItem pi = playlist.getItem(index);
					if(pi != null) {
						if(cacheService != null) {
							cacheService.deleteAudio(pi.getUri());
						}
						else {
							Intent intent = new Intent(
								"com.norratia.katakancintabmbp.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", pi.getUri());
							startService(intent);
						}
					}
				}
				break;

			case 6:
				if(playlist != null) {
					AudioItem pi = playlist.getItem(index);
					if(pi != null) {
						pi.getPlayerType().isLive();
						// Setting the item before showDialog(3) lets onPrepareDialog start the
						// fetch for it.
						trackInfoItem = pi;
						showDialog(3);
					}
				}
				break;

			case 1:
				if(ringtoneEnabled) {
					setSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(notificationEnabled) {
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(alarmEnabled) {
					setSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if(shareEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem pi = playlist.getItem(index);
						if(pi != null) {
							String listeningTo = buildNowPlayingText(pi);
							if(listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;

			default:
				alreadyHandled = false;
				break;
			}
		}

		if(!alreadyHandled) {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			// The stub is replaced by the music controls layout.
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID: the inflated view keeps the id it has in its layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleText = inflated.findViewById(R.id.track_title);
				if(titleText != null) {
					// A color Color.parseColor rejects leaves the default text color in place.
					try {
						titleText.setTextColor(android.graphics.Color.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException ex) {
					}
				}
			}
		}
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if(repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Keeps a theme already resolved for this instance.
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeColor(this);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setup(actionBar, false, listAdHelper.getSubtitle(this,  "list"));
			ActionBarHelper.applyActionBarTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long-press on rows opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio134473_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoPending;

		// Restores the track-info state written by onSaveInstanceState under the same keys.
		// trackInfoPending is true when a fetch was in flight or the dialog was open.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		needsListRestore = false;

		// The manager is not loading or expanding. If any track needs expansion, the saved file is
		// loaded in the background; otherwise the playlist is built straight from resources.
		if(!Audio134473_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.needsExpansion(this,
				R.array.Audio134473_track_types, R.array.Audio134473_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				// The load gets a one-day age limit, 24*60*60*1000 = 86,400,000 ms. It gets 0 when
				// track-info state is being restored.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? (24*60*60*1000L) : 0;
				requestPlaylistLoad(maxAge);
			}
			else {
				// Builds the playlist synchronously from the four resource arrays with the stored
				// shuffle and repeat modes.
				playlist = new PlaylistExpander(this)
					.folder("Audio134473/playlist_595433_495624_134473")
					.resources(this, R.array.Audio134473_track_files,
						R.array.Audio134473_track_titles,
						R.array.Audio134473_track_descriptions,
						R.array.Audio134473_track_types)
					.setOrder(PlaylistOrder.AUTOMATIC)
					.shuffleMode(getPlaylistMode())
					.repeatMode(getRepeatMode())
					.setOwner(this.getClass().getName()).build();

				refreshList(listView);
			}
		}
		else {
			// While the manager is busy, its broadcast supplies the playlist. A fresh start only
			// recomputes whether the refresh action is needed, and an expansion in progress brings
			// back the spinner.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio134473_track_types, R.array.Audio134473_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio134473_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleLogger.logCreate(this,
			(LinearLayout) findViewById(R.id.contentLayout));

		ThemeHelper.applyTheme(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item id is the list position; listOffset converts it to a playlist index, and
		// no items are added for an invalid index.
		int index = info.position + listOffset;
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem pi = playlist.getItem(index);
			if(pi != null) {
				menu.setHeaderTitle(pi.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone, matching the check in
			// setSound.
			if(ringtoneEnabled && hasPhone()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch(id)
		{
		case 0:
			{
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}

		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
		// dialog is shown.
		case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOk(this))
						.setOnCancelListener(new DialogCancel(this)).create();
			}
			break;

		// Shown while onPrepareDialog runs the fetch for trackInfoItem.
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancel(this));
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getSupportMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);

		if(shareProviderEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is fixed when the menu is created.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		mi.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only while the playlist needs expansion; a spinner requested
		// earlier is shown now that the item exists.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		LifecycleLogger.logDestroy(this);

		super.onDestroy();

		// A fetch still running is cancelled so it does not deliver results to a destroyed
		// activity.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Drops the background drawable so its image is not held by the view.
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Only a non-negative playlist index starts playback.
		int index = position + listOffset;
		if(index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId())
		{
		case R.id.stop:
			{
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}

				handled = true;
			}
			break;

		case R.id.refresh:
			{
				saveListPosition();

				expandPlaylist();

				handled = true;
			}
			break;

		case R.id.share:
			{
				Intent intent = createShareIntent();
				startActivity(intent);

				handled = true;
			}
			break;

		// The shuffle entries leave handled false, so the item is also offered to ActionBarHelper
		// and the default handler.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaybackOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat entries act only when a playlist is loaded.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;
		}

		if(handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {

		LifecycleLogger.logPause(this);

		super.onPause();
		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * False for a null URI; otherwise true unless the URI equals lastBadHtml.
	 */
	boolean differsFromLastHtml(String uri) {
		boolean differs = ((uri != null) && !uri.equals(lastBadHtml));
		return differs;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows each section only when its text is non-empty, hiding the heading, divider
		// and text together. For example, a null trackInfoArtist hides all three artist views.
		if(id == 2) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView descriptionView = trackInfoView.findViewById(
									R.id.scrollview);
							if(descriptionView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the text.
								descriptionView.post(new ScrollRunnable(this, descriptionView));
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == 3) {
			AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.getPlayerType().isLive()) {
					String uri = item.getUri();
					// A live stream whose URI equals lastBadHtml is not fetched again; an empty
					// event is posted instead.
					if(differsFromLastHtml(uri)) {
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						loadTask = task;
						task.execute(uri);
					}
					else {
						postTrackInfo(item, PlaybackEvent.empty());
					}
				}
				else {
					trackInfoItem = item;
					FetchCallback callback = new FetchCallback(this, item);
					// Bundled items are read through an asset file descriptor, and anything else
					// is fetched by URI.
					if(item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						loadTask = task;
						try {
							String uri = item.getUri();
							// Prefixes the playlist folder when one is set. Example: folder "a"
							// and uri "b.mp3" open "a/b.mp3". A dialog restored before the
							// playlist is loaded again takes the screen's own folder.
							String folder = (playlist != null) ? playlist.getFolder() :
									"Audio134473/playlist_595433_495624_134473";
							if(folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						}
						catch(IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new ShowItemInfoRunnable(this, item));
							}
						}
					}
					else {
						UrlLoadTask task = new UrlLoadTask(callback);
						loadTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else {
				// With no item, a runnable handles the "no track" case.
				if(handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if(subMenu != null) {
				// Checks the submenu entries that match the stored modes each time the menu opens.
				int checkedId = (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off :
											R.id.shuffle_mode_on;
				MenuItem settingsItem = subMenu.findItem(checkedId);
				if(settingsItem != null) {
					settingsItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if(subMenu != null) {
				int checkedId = 0;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}

				MenuItem settingsItem = subMenu.findItem(checkedId);
				if(settingsItem != null) {
					settingsItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// On return to the screen, an expanded playlist is expanded again and a saved one reloaded
		// with a one-day age limit; any other status does nothing.
		if(this.playlistExpandable) {
			LifecycleLogger.logRestart();

			PlaylistStatus status = Audio134473_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Held until onResume applies it to the list.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleLogger.logResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Set true here and cleared in onPause.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Saves the list view's own state for onRestoreInstanceState, alongside the row and offset
		// that saveListPosition stores.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		if(trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					// The scroll view's offset is saved only while the track-info dialog is
					// showing.
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		LifecycleLogger.logStart(this);

		ActionBarHelper.applyColor(this.getSupportActionBar(), themeId);

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds only if neither a connection nor a pending bind exists; onStop clears both.
		if(!this.serviceConnected && !this.bindRequested) {
			this.bindRequested = true;

			Intent intent = new Intent("com.norratia.katakancintabmbp.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and clears its field,
		// so the next start registers it again.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED");
			filter.addAction("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED");
			filter.addAction("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED");
			filter.addAction("com.norratia.katakancintabmbp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norratia.katakancintabmbp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norratia.katakancintabmbp.Audio134473.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service already holds.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Writes the playlist on every stop unless the manager is already saving it.
		if(this.playlistExpandable && !Audio134473_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds a completed connection and one still pending.
		if(this.serviceConnected || this.bindRequested) {
			this.unbindService(audioConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshProgress();

		LifecycleLogger.logStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Deliberately does not call through to the default implementation.
	}
}
