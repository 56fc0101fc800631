/*
 * One MediaPlayer made in onCreate serves every track. load resets it, sets a data source and
 * prepares it asynchronously, and onPrepared then starts it or leaves it paused according to
 * playWhenReady. Every state change passes through setState, which mirrors it into the playlist
 * and broadcasts it. Previous and next move the playlist and then load whatever item it now points
 * at. stop resets the player and calls stopSelf, so the service outlives it only while a screen is
 * still bound.
 */
package com.norratia.katakancintabmbp;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player. Screens bind to it (onBind gives a ServiceBinder), hand it their playlist and
 * send it the play, pause, stop, previous and next actions with startService. It plays bundled
 * tracks from assets/<playlist folder>/<file> and remote files and live streams from their URL,
 * goes on at the end of a track as the playlist's repeat and shuffle modes say, and reports what
 * it does with broadcasts (category DEFAULT) that the screens' receivers follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "com.norratia.katakancintabmbp.audio.action.";
	private static final String BROADCAST = "com.norratia.katakancintabmbp.broadcast.";
	private static final String EXTRA = "com.norratia.katakancintabmbp.extra.";

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;
	private Playlist playlist;
	/** The item loaded into the player; null until the first track is played. */
	private AudioItem currentItem;
	/** Folder (id) of the playlist the current item was loaded from. */
	private String currentFolder;
	private PlayerState state = PlayerState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/** True once the player holds a prepared track. */
	private boolean prepared;
	/** Whether a track that finishes preparing starts playing or waits paused. */
	private boolean playWhenReady;
	private String nowPlayingText = "";
	/**
	 * Taken from the last start intent that carried PLAYER_TYPE; only stored and echoed in each
	 * STATE_CHANGED broadcast.
	 */
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can deliver a null intent; this guard keeps a null from reaching getAction.
		// START_NOT_STICKY below asks not to be recreated after the process is killed.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Keeps the previous value when the extra is absent.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				// -1 means no index was given, and play then picks the current or first track.
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
			}
			else if (action.equals(getPauseAction())) {
				pause();
			}
			else if (action.equals(getStopAction())) {
				stop();
			}
			else if (action.equals(getPreviousAction())) {
				if (playlist != null) {
					// Unlike NEXT, no result of previous() is consulted; the playlist's current
					// item is loaded either way, restarting it from the beginning.
					playlist.previous();
					load(playlist.getCurrentItem());
				}
			}
			else if (action.equals(getNextAction())) {
				// When next(MANUAL) returns false, nothing is loaded and the current track goes
				// on.
				if (playlist != null && playlist.next(NextTrigger.MANUAL)) {
					load(playlist.getCurrentItem());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The player cannot be used after release, and onDestroy is the last callback.
		player.release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Re-reads the playlist just set: its repeat mode is taken, and it is given the player state. */
	public void refresh() {
		if (playlist != null) {
			repeatMode = playlist.getRepeatMode();
			playlist.setPlayerState(state);
		}
	}

	/** Takes up the playlist the service and a screen now share. */
	public void reloadQueue() {
		refresh();
	}

	/** false: a track still preparing waits paused instead of starting on its own. */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public PlayerState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** A track is loaded and prepared in the player. */
	public boolean hasTrack() {
		return prepared;
	}

	/** Nothing has been played yet. */
	public boolean isIdle() {
		return currentItem == null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The current track comes over the network (a remote file or a live stream). */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** In ms; -1 while unknown. */
	public int getDuration() {
		// Keeps the MediaPlayer from being queried before preparation ends; prepared turns false
		// on every load and stop.
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 while unknown. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			// The broadcast carries the requested position and goes out as soon as seekTo returns,
			// before the seek itself completes.
			player.seekTo(millis);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// Keeps the playlist's mode in step, so a later refresh reads back the same value.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Plays the playlist's track at the index (-1: the current track, else the first). The track
	 * already loaded is resumed, not restarted. Under shuffle the chosen track starts a new
	 * shuffled order of the others.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// A valid current index is replayed; an invalid one falls back to the first track,
			// index 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The index and shuffle are applied before the same-track check, so resuming the current
		// track still reshuffles.
		playlist.setCurrentIndex(index);
		playlist.shuffle();
		// The same track means the same type, uri and playlist folder. A Stopped player always
		// reloads because reset cleared it. While still Preparing, only playWhenReady is raised,
		// and onPrepared then starts playback.
		if (state != PlayerState.Stopped && AudioItem.isSameTrack(item, currentItem)
				&& playlist.getFolder().equals(currentFolder)) {
			playWhenReady = true;
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		load(item);
	}

	private void pause() {
		playWhenReady = false;
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		playWhenReady = false;
		prepared = false;
		// reset drops the data source; the next load must set one and prepare again.
		player.reset();
		setState(PlayerState.Stopped);
		// Also reached from fail and from the end of the list. A bound screen keeps the service
		// alive after this call.
		stopSelf();
	}

	/** Loads the item into the player and prepares it; it starts playing once prepared. */
	private void load(AudioItem item) {
		if (item == null) {
			return;
		}
		// The playlist must be non-null, and every caller checks that first. currentItem and
		// currentFolder change before the data source is set, so after a failed load they name the
		// failed track.
		currentItem = item;
		currentFolder = playlist.getFolder();
		prepared = false;
		playWhenReady = true;
		player.reset();
		String title = item.getTitle();
		// Falls back to the uri for a null or empty title, so an untitled remote item shows its
		// URL.
		nowPlayingText = title != null && title.length() > 0 ? title : item.getUri();
		try {
			if (item.isAsset()) {
				// Assets are opened as folder/uri, e.g. folder "rock" and uri "a.mp3" give
				// "rock/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player does not need this descriptor after setDataSource returns.
				afd.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
		}
		catch (IOException e) {
			// Only IOException ends a load here; fail stops the service and broadcasts ERROR.
			fail();
			return;
		}
		// Preparing, TRACK_CHANGED and the title are broadcast first. prepareAsync comes last, so
		// the prepared callback, delivered later on this thread's looper, follows them.
		setState(PlayerState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(text);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// load set this to true; only pause or stop in between clears it.
		if (playWhenReady) {
			player.start();
			setState(PlayerState.Playing);
		}
		else {
			setState(PlayerState.Paused);
		}
	}

	/** At the end of a track the playlist says what comes next; at the end of the list it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat and shuffle modes. When next returns false,
		// playback ends and the service stops.
		if (playlist != null && playlist.next(NextTrigger.AUTOMATIC)) {
			load(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Stops, then reports that the track can't be played (after the Stopped state, which blanks the title). */
	private void fail() {
		stop();
		Intent intent = broadcast("ERROR");
		// stop does not touch nowPlayingText, so the message names the track that failed.
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
		sendBroadcast(intent);
	}

	private void setState(PlayerState state) {
		this.state = state;
		// Every transition passes through here, so the field, the playlist's copy and the
		// broadcast always agree.
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		// Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
