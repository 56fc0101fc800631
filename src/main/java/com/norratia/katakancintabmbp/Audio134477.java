/*
 * Runs a list screen for one playlist of audio tracks. It has transport buttons, a seek bar,
 * shuffle and repeat toggles, and a per-track context menu for track info, setting a sound and
 * sharing. The playlist comes from one of two places: it is built at once from resource arrays, or
 * it is loaded or expanded by the playlist manager service, which answers through
 * PlaylistManagerReceiver broadcasts. Playback runs in AudioService, which is bound in onStart and
 * unbound in onStop; AudioServiceReceiver mirrors its state into the controls. The playlist field
 * and audioService are shared by nearly every method, and the repeat and shuffle modes are stored
 * in a named preferences file and applied to both the activity's playlist and the service's
 * playlist.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.text.format.DateUtils;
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
 * One onClick handles every transport and mode control, told apart by view id; onCreate registers
 * this activity as the click listener on each of those views.
 */
public class Audio134477 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so all instances share it; onCreate uses it only to get the action bar subtitle.
     */
    private static ListAdHelper sListAdHelper = new ListAdHelper();
    /**
     * The same file name is passed to the playlist manager for load, expand and save, so all three
     * operate on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio134477_playlist.json";
    /**
     * Compared with the playlist's current index in buildShareIntent and with a context menu item
     * id in onContextItemSelected.
     */
    private static final int NO_CURRENT_TRACK = -1;
    /**
     * Values from here through ITEM_ALARM are context menu group ids. onContextItemSelected
     * switches on the group to pick the action, while the menu item id carries the list row
     * position.
     */
    private static final int ITEM_PLAY = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_SET_POSITION = 18;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_ADD_TO_CACHE = 12;
    private static final int ITEM_ADD_TO_CACHE_AND_PLAY = 11;
    private static final int ITEM_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int ITEM_PLAY_TRACK = 14;
    private static final int ITEM_DELETE_FROM_CACHE = 19;
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION = 2;
    private static final int ITEM_ALARM = 3;
    /**
     * Written and read across threads without locking, hence volatile; saved and restored under
     * the "LastBad7Html" key, and isNewTrack compares a stream URI against it.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info dialog is being prepared. It is set before showDialog(3), read in
     * onPrepareDialog, saved in instance state, and cleared by showTrackInfo, by an asset open
     * failure and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * When true, bindPlaylistAdapter may start track 0 once a service is bound, and then clears
     * it; onCreate always resets it to false.
     */
    boolean needsPlaylistRefresh;
    /**
     * Lets onPrepareDialog fill dialog 2. It is persisted, and onCreate reads it to choose the
     * playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The running track info fetch; onDestroy cancels it so that no result arrives after the
     * activity is gone.
     */
    PendingTask trackInfoTask;
    /**
     * At most one of each receiver is registered: onStart creates it only when null and onStop
     * unregisters it and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resources. It drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it later, and it survives recreation through instance state.
     */
    private boolean progressPending;
    private boolean retainingConfig;
    /**
     * Added to list row positions to turn them into playlist indices, in both the click and the
     * context menu paths.
     */
    private int listOffset;
    /**
     * Scroll state of the list, saved in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate the context menu entries and their handlers. shareMenuEnabled separately
     * decides whether the action bar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    CacheStatusTask cacheStatusTask;
    /**
     * The activity's own playlist. The service may hold a different object, and isSameAs or
     * matches is used to compare the two.
     */
    Playlist playlist;
    /**
     * The track info fields are filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and
     * carried across recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * May be null until the service connection delivers it; onDestroy nulls it. Every use is
     * either null-checked or sits behind isPlaylistPlaying, which requires it to be non-null.
     */
    AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One day (86,400,000 ms) is the max age sent with ordinary playlist load requests.
     */
    private static final long PLAYLIST_REFRESH_AFTER_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * serviceBound and startRequested together make sure bindService runs once per start. onStop
     * unbinds when either flag is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean startRequested = false;
    boolean timeHidden = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; track info
     * results are delivered through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Posted with a one second delay on the seek bar by updatePlayerControls while the service is
     * playing.
     */
    Runnable progressUpdater = new ProgressTicker(this);
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Blinks the elapsed time label while playback is paused. startTimeBlinking and
     * stopTimeBlinking drive it.
     */
    ProgressIndicator playbackTimer = new ProgressIndicator(new BlinkRunnable(this));
    SeekBar seekBar;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". If the item is a stream, a space and its URI follow. An item with no
     * title falls back to its URI alone, or to an empty string. The result is always wrapped in
     * the listening_to format, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artist;
        String album;
        String year;
        boolean artistPresent;
        boolean albumPresent;
        boolean yearPresent;
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                artist = audioItem.getArtist();
                album = audioItem.getAlbum();
                year = audioItem.getYear();
                artistPresent = (artist != null) && (artist.length() > 0);
                albumPresent = (album != null) && (album.length() > 0);
                yearPresent = (year != null) && (year.length() > 0);
                // The bracket is opened only when at least one of artist, album and year is
                // non-empty. The commas then join whichever parts exist; for example, album and
                // year without an artist give " (Album, 1999)".
                if (artistPresent || albumPresent || yearPresent) {
                    trackTitle += " (";
                    if (artistPresent) {
                        trackTitle += artist;
                        if (albumPresent) {
                            trackTitle += ", " + album;
                        }
                        if (yearPresent) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (albumPresent) {
                        trackTitle += album;
                        if (yearPresent) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (yearPresent) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The stream URI is appended only on the path where a title exists. On the
                // no-title path the URI is already the whole text, so it never appears twice.
                if (audioItem.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.getUri();
                }
            }
            else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.getUri();
                }
                else {
                    trackTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, item found, item not a
     * live stream, and for ringtones a phone radio present. Each failure shows its own toast. Only
     * when every check passes are the item, the playlist folder and the type handed to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        Intent intent;
        // Without external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.getPlayerType()
                            .isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // The service gets what it needs through the intent extras: the item, the
                        // folder and the RingtoneManager type constant.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the accepted age
     * in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. On PLAYLIST_NOT_LOADED that receiver falls back to
     * requestPlaylistExpand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.LOAD", null, this, Audio134477_PlaylistManager.class);
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist after that. It restores the scroll position stored by savePreferences and may start
     * playback. A null listView skips everything, including the reset of needsPlaylistRefresh.
     */
    void bindPlaylistAdapter(ListView listView) {
        SharedPreferences prefs;
        int index;
        int top;
        boolean samePlaylist;
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio134477));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                // The keys must match savePreferences. These values come from getPreferences, a
                // file separate from the one holding the mode settings.
                index = prefs.getInt("listIndex", 0);
                top = prefs.getInt("listTop", 0);
                // setSelectionFromTop places row listIndex at listTop pixels from the top. For
                // example, index 5 with top -20 shows row 5 scrolled 20 px above the list edge.
                getListView().setSelectionFromTop(index, top);
            }
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isIdle() || (isStopped() && !samePlaylist):
                // track 0 starts when the service has played nothing yet, or when it is stopped on
                // a different playlist.
                if (audioService.isIdle() || audioService.isStopped() && !samePlaylist) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Fills the track info fields from the item and, for a stream, from its metadata.
     */
    void setTrackInfo(AudioItem audioItem, PlaybackEvent metadata) {
        // The metadata is compared by identity with PlaybackEvent.empty(), so only a real event
        // adds the song title and the listener block. Artist, album and year are always reset to
        // empty here, so onPrepareDialog hides those rows for every track.
        if (metadata != null && metadata != PlaybackEvent.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the item title and the song title are separated by an empty line.
            // For example, "Radio" plus "Tune" gives "Radio", a blank line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.getTitle();
            }
            // The shoutcast block has five lines: online or offline (any non-zero stream status
            // counts as online), current and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate())).toString();
        }
        else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Clears the task and the pending item before posting, so a later onSaveInstanceState no
     * longer persists a finished fetch. Posting through the handler moves the dialog work onto the
     * handler's thread even when a background task's callback calls this method.
     */
    void showTrackInfo(AudioItem audioItem, PlaybackEvent event) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new ShowStreamTrackInfoRunnable(this, audioItem, event));
        }
    }

    /**
     * SEQUENTIAL and any other order show the same "off" icon; only SHUFFLE shows "on".
     */
    private void updateShuffleIndicator(PlaybackOrder mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, reshuffling when
     * the order is SHUFFLE. It then updates the icon and persists the order, and toasts only when
     * a non-empty message is given. The menu path passes null, so it stays silent, while the
     * indicator click passes a message.
     */
    private void setPlaylistMode(PlaybackOrder mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                // The service's playlist is shuffled separately unless hasSameItems reports it
                // identical to the activity playlist just shuffled. With no activity playlist it
                // is always shuffled.
                if (playlist == null) {
                    audioPlaylist.shuffle();
                }
                else if (!audioPlaylist.hasSameItems(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // This is the same named file that getPlaylistMode and getRepeatMode read. commit writes
        // synchronously, so a read right after this sees the new mode.
        prefs = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and anything else show the "off" icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, then updates the icon,
     * persists REPEAT_MODE in the shared named file and toasts a non-empty message. It works even
     * with no service or playlist, since each target is null-checked.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        prefs = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service holds this activity's playlist, so another screen's playback leaves Play
     * visible here. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether the cache service holds a cached file for the given URI.
     */
    boolean isCached(String uri) {
        // True only with a connected cache service, a non-empty URI and an existing file at the
        // path the service reports. exists() touches the file system on the calling thread.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI is never new. Any other value is new unless it equals lastBadHtml, which includes
     * every URI while lastBadHtml is still null.
     */
    private boolean isNewTrack(String trackTitle) {
        return (trackTitle != null) && (!trackTitle.equals(lastBadHtml));
    }

    /**
     * Selects index in the activity's playlist and reads the item through the list adapter, so
     * adapter positions must equal playlist indices and the adapter must already be set. With a
     * service, it hands over the playlist and sends the play action with the index. With no
     * service, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service gets the playlist and re-reads it before the play intent is sent, so
            // it starts from this playlist at this index.
            audioService.refresh();
            audioService.setPlayWhenReady(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", index);
            startService(i);
            // Dropping the cached view makes the next updatePlayerControls call setTrackTitle with
            // the service's now-playing text, which also looks the view up again.
            trackTitleView = null;
            // Before the bind completes, the started intent is also used to bind, and
            // startRequested stops onStart from binding a second time. Once bound, the controls
            // can be refreshed right away.
            if (!serviceBound) {
                startRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected when it
     * is the same playlist.
     */
    private void transferPlaylistToService(Playlist newPlaylist) {
        // Callers in PlaylistManagerReceiver assign the new playlist to the playlist field first,
        // so the matches check compares the service's playlist against the new one. When the two
        // differ and are not isSameAs either, the method returns and the service keeps its own
        // playlist. A service with no playlist receives the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried over. Example: old index 3 whose item
                    // is the service's current item keeps 3. Otherwise the new playlist is
                    // searched by item, then by URI. If neither finds it, the result is -1, which
                    // fails isValidIndex and leaves the current index untouched.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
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
                // The new playlist takes the service's player state, so list rows reflect what is
                // actually playing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Shows a short Toast message, reusing the same Toast for consecutive messages.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // Reusing one Toast means rapid successive messages replace its text instead of queueing
        // behind each other.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the alarm, notification and ringtone types are accepted; any other value throws.
     * setAsSound receives one of these three from the context menu handlers.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The label showing the elapsed playback time of the track.
     */
    TextView currentTimeView;

    /**
     * The label showing the total duration of the track.
     */
    private TextView totalTimeView;

    /**
     * The view showing the track title or the player status.
     */
    private TextView trackTitleView;

    /**
     * Updates the label showing the total duration of the current track.
     *
     * @param label The text label representing the total track duration.
     */
    private void setTotalTimeText(String label) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    /**
     * Updates the label showing the elapsed playback time for the current track.
     *
     * @param label The text label representing the current playback position within the track.
     */
    void setCurrentTimeText(String label) {
        // stopTimeBlinking also depends on this cached view, and does nothing until a time text
        // has been set at least once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * Builds the full playlist from the asset folder with the stored shuffle and repeat modes, and
     * publishes it through the manager's static current playlist. The EXPAND intent itself carries
     * only resource array ids, the file name and the save flag. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    void requestPlaylistExpand() {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio134477_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist fullPlaylist = expander.folder("Audio134477/playlist_595433_495624_134477")
                .setOrder(PlaylistOrder.AUTOMATIC)
                .shuffleMode(getPlaylistMode())
                .repeatMode(getRepeatMode())
                .setOwner(this.getClass()
                        .getName())
                .build();
        if (fullPlaylist != null) {
            Audio134477_PlaylistManager.setCurrentPlaylist(fullPlaylist);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio134477_track_files);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio134477_track_titles);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio134477_track_descriptions);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio134477_track_types);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            // If the build fails, the existing playlist field, which may be null, is bound so that
            // the list still reflects the current state.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                    .show();
            bindPlaylistAdapter(getListView());
        }
    }

    /**
     * The last text given to setTrackTitle. It is saved in instance state, and
     * AudioServiceReceiver compares it with the no_track placeholder.
     */
    String statusText;

    /**
     * Records the text even when the view cannot be found, so it can be restored after recreation.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences file, defaulting to OFF. valueOf requires the
     * stored string to be an exact constant name. When no preferences object is available, the
     * code falls back to the playlist, then the service, then OFF.
     */
    RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup pattern as getRepeatMode, using the PLAYLIST_MODE key and defaulting to
     * SEQUENTIAL.
     */
    PlaybackOrder getPlaylistMode() {
        PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.norratia.katakancintabmbp.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            playbackOrder = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.getPlaybackOrder();
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first visible row and its pixel offset under listIndex and listTop, which
     * bindPlaylistAdapter reads back. It also stores the playlist's player state and current
     * index. It uses getPreferences, the activity's own file, not the named file that holds the
     * modes.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset is stored as 0.
        int top = (v == null) ? 0 : v.getTop();
        prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    PlayerState playerState;
                    playerState = playlist.getPlayerState();
                    editor.putString("playerState", playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever a bound service holds a playlist that isSameAs this one, whatever the player
     * state. Callers add their own state checks, and a true result guarantees audioService is
     * non-null.
     */
    boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * The label is forced visible after blinking stops, so a stop during the hidden phase does not
     * leave the time invisible.
     */
    private void stopTimeBlinking() {
        if (playbackTimer != null && currentTimeView != null) {
            playbackTimer.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager counts as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Without a service track, the text comes from the playlist's current item, if there is one.
     * With a service track, the service's now-playing text is wrapped, unless it is empty or the
     * no_track placeholder, and a stream's URI is added. If the text is still empty, it falls back
     * to the theme name.
     */
    private Intent buildShareIntent() {
        String text = "";
        String trackTitle;
        if (audioService == null || !audioService.hasTrack()) {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != NO_CURRENT_TRACK) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    text = trackTitle;
                }
            }
        }
        else {
            trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.getUri();
                }
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending and
     * replayed in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Puts both the bar and the label back to the start of the track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears progressPending as well, so a menu created later does not bring the spinner back.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop nulls it. The bar is enabled only
     * when the service holds this activity's playlist. Its maximum is the track duration and its
     * progress is the service position. A position or duration of -1 shows as "0:00". The listener
     * is reinstalled and the buttons follow the service's playing flag.
     */
    void updatePlayerControls() {
        String label;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrack or onStop, and that is the signal to
                    // pull the title from the service again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        label = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(label);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        label = TimeFormatter.format(duration);
                        setTotalTimeText(label);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Scheduled only while playing, so a paused or stopped track does not keep
                        // ticking.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself is handed over through the
     * manager's static before the intent is sent.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.SAVE", null, this, Audio134477_PlaylistManager.class);
        intent.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio134477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlinking() {
        if (playbackTimer != null) {
            playbackTimer.startBlinking();
        }
    }

    /**
     * Both icons are redrawn from the stored preferences, not from the playlist objects.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * Stays -1 until onCreate fills it from ActionBarHelper.getThemeColor. It is used for the
     * action bar colors and for the theme name in share text.
     */
    int themeId = -1;

    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Pause and stop only send actions. Previous and next go through the service when it holds
     * this playlist. Otherwise they only move the activity playlist's cursor and redraw the list,
     * without playing. Shuffle toggles between two orders; repeat cycles OFF, then ONE_TRACK, then
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.norratia.katakancintabmbp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev) {
                // isPlaylistPlaying being true means audioService is non-null in this branch.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.next(NextTrigger.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * The item id is the list position that onCreateContextMenu stored, and listOffset is added
     * back to get the playlist index. The group id picks the action. Ids equal to -1 and unknown
     * groups go to the superclass; every known group reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean itemSelected;
        int index = item.getItemId();
        if (index != NO_CURRENT_TRACK) {
            boolean isCurrentTrack = false;
            index += listOffset;
            AudioItem audioItem = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case ITEM_PLAY_TRACK: {
                    playTrack(index);
                    break;
                }
                case ITEM_PLAY: {
                    playTrack(index);
                    break;
                }
                case ITEM_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause, stop and rewind act only when this playlist is the service's
                            // playlist and the row is its current index. For any other row, pause
                            // and stop do nothing.
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                            isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case ITEM_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                            isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case ITEM_SET_POSITION: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refreshList;
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                            isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(false);
                                // Rewinding the playing track seeks the player to 0 and also
                                // resets the cache's stored position. For a non-current row, only
                                // the cached position is reset, and only when the cache service is
                                // connected.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getItemUri(index), 0);
                                }
                                refreshList = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                                refreshList = true;
                            }
                            else {
                                refreshList = false;
                            }
                            if (refreshList) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case ITEM_ADD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Live streams and non-cacheable tracks are skipped without feedback.
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with matching FROM_URI and
                            // AUTOPLAY extras.
                            if (track.isCacheable()) {
                                if (!track.getPlayerType()
                                        .isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAudio(track.getUri(), false, false);
                                    }
                                    else {
                                        Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", track.getUri());
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case ITEM_ADD_TO_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable()) {
                                if (!track.getPlayerType()
                                        .isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAudio(track.getUri(), false, true);
                                    }
                                    else {
                                        Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", track.getUri());
                                        intent.putExtra("com.norratia.katakancintabmbp.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case ITEM_CANCEL_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Cancelling needs the connected cache service; unlike download
                                // and delete, there is no intent fallback.
                                audioCacheService.cancelDownload(track.getUri());
                            }
                        }
                    }
                    break;
                }
                case ITEM_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                String sourceUri = track.getUri();
                                audioCacheService.deleteAudio(sourceUri);
                            }
                            else {
                                Intent intent = new Intent("com.norratia.katakancintabmbp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norratia.katakancintabmbp.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case ITEM_TRACK_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getPlayerType()
                                    .isLive();
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // this field. That is why the field is set before showDialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case ITEM_RINGTONE: {
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case ITEM_NOTIFICATION: {
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case ITEM_ALARM: {
                    if (alarmEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case ITEM_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Shares the long-pressed row's item, not the currently playing
                                // track as the action bar share does.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActionBarHelper.getThemeName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            itemSelected = true;
        }
        else {
            itemSelected = super.onContextItemSelected(item);
        }
        return itemSelected;
    }

    /**
     * Inflates the controls, wires listeners, applies the theme and background, and restores saved
     * fields. It then chooses where the playlist comes from. The receivers are registered later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If inflation yields no view, the stub is hidden and the screen runs without the
            // controls block.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // parseColor throws IllegalArgumentException for a malformed string; the catch
                    // keeps the default text color.
                    try {
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The theme color is fetched only once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeColor(this);
        }
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setup(bar, false, sListAdHelper.getSubtitle(this, "list"));
            ActionBarHelper.applyActionBarTheme(this, bar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row goes through onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio134477_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        boolean pendingTrackInfo = false;
        // The keys here must match onSaveInstanceState. A track info dialog counts as pending if a
        // fetch item was saved or the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistRefresh = false;

        // There are three paths. If no load is running and expansion is needed, a load is
        // requested. If expansion is not needed, the playlist is built from resources at once and
        // bound. If a load is already running, no second one starts: a fresh start only recomputes
        // the flags, and the spinner shows if the manager is expanding.
        if (!Audio134477_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio134477_track_types, R.array.Audio134477_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch with no dialog passes one day, and a recreate while
                // track info is pending passes 0.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !pendingTrackInfo) {
                    // While track info is shown or being fetched after a recreate, 0 is passed
                    // instead.
                    maxAgeMillis = PLAYLIST_REFRESH_AFTER_MILLISECS;
                }
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.folder("Audio134477/playlist_595433_495624_134477")
                        .resources(this, R.array.Audio134477_track_files, R.array.Audio134477_track_titles, R.array.Audio134477_track_descriptions, R.array.Audio134477_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .shuffleMode(getPlaylistMode())
                        .repeatMode(getRepeatMode())
                        .setOwner(this.getClass()
                                .getName())
                        .build();
                bindPlaylistAdapter(listView);
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio134477_track_types, R.array.Audio134477_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio134477_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity has focus, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleLogger.logCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.applyTheme(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Each entry uses the action as its group and the raw list position as its id, which
     * onContextItemSelected reads back. An invalid index yields an empty menu. A null item still
     * gets the sound and share entries, but under a generic header and without track info. The
     * ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu comes from the list view registered in onCreate, which
        // supplies AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    menu.add(ITEM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(ITEM_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(ITEM_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ITEM_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(ITEM_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Id 0 is the about dialog, 2 is the track info view, and 3 is the indeterminate progress
     * shown while info is fetched. Managed dialogs are created once and prepared again on each
     * showDialog, so per-show work belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;
        ProgressDialog progress;
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                inflater = LayoutInflater.from(this);
                // Keeping the inflated view lets onPrepareDialog fill it and onSaveInstanceState
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built once, when the menu is created, so it captures the track
        // current at that moment.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept in a field so that showRefreshProgress and hideRefreshProgress
        // can swap its action view. Any spinner request made before the menu existed is replayed
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unbinding and unregistering happen in onStop. Here the fetch task is cancelled and
     * references are dropped, including the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleLogger.logDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indices, which a non-zero listOffset could produce, are ignored; every other row
     * plays.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * The result is handled, then ActionBarHelper, then the superclass, in that order. The repeat
     * items count as handled only when a playlist exists; otherwise they fall through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets bindPlaylistAdapter restore it once the
                // expanded playlist arrives.
                savePreferences();
                requestPlaylistExpand();
                handled = true;
                break;
            case R.id.share:
                Intent intent = buildShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so they also reach
                // ActionBarHelper.handleMenuItem and the superclass.
                setPlaylistMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are written on every pause, so a recreated or reloaded list
     * can return to the same rows.
     */
    @Override
    protected void onPause() {
        LifecycleLogger.logPause(this);
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, shoutcast and description shows its heading, line
     * and text only when the value is non-empty, and hides all three otherwise. A missing title
     * shows the no-title string. For dialog 3, the metadata or file fetch for pendingTrackInfoItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view from onCreateDialog exists;
            // otherwise the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast info
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the description
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted rather than run now, so it executes after this
                            // method returns and the description text is in place.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getPlayerType()
                        .isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and is shown with
                    // empty metadata right away.
                    if (isNewTrack(item.getUri())) {
                        pendingTrackInfoItem = item;
                        PlaylistPlaybackListener callback = new PlaylistPlaybackListener(this, item);
                        MetadataTask metadataFetch = new MetadataTask(callback);
                        trackInfoTask = metadataFetch;
                        metadataFetch.execute(item.getUri());
                    }
                    else {
                        showTrackInfo(item, PlaybackEvent.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    PlaylistTrackInfoCallback callback = new PlaylistTrackInfoCallback(this, item);
                    String trackFilename;
                    // Non-live items are read as bundled assets through a file descriptor or by
                    // URL, and both report to the same callback.
                    if (item.isAsset()) {
                        AssetLoadTask assetTrackTask = new AssetLoadTask(callback);
                        trackInfoTask = assetTrackTask;
                        try {
                            trackFilename = item.getUri();
                            String audioFolder = (playlist != null) ? playlist.getFolder() :
                                    "Audio134477/playlist_595433_495624_134477";
                            // The folder is prefixed only when it is non-empty. For example,
                            // folder "a" and URI "b.mp3" open "a/b.mp3", and an empty folder opens
                            // "b.mp3". A dialog restored before the playlist is loaded again takes
                            // the screen's own folder.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // When openFd fails, the pending state is cleared and the info
                                // dialog is still shown, built from the playlist item alone.
                                trackFilename = audioFolder + "/" + trackFilename;
                            }
                            AssetFileDescriptor trackFileDesc = getAssets().openFd(trackFilename);
                            assetTrackTask.execute(trackFileDesc);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowPlaylistTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlLoadTask streamTrackTask = new UrlLoadTask(callback);
                        trackInfoTask = streamTrackTask;
                        trackFilename = item.getUri();
                        streamTrackTask.execute(trackFilename);
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after the field was cleared, an error toast is
                // posted instead.
                handler.post(new PlaylistTrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored shuffle order and repeat
     * mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        int itemId;
        SubMenu subMenu;
        MenuItem item;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists reload. EXPANDED triggers a new expand, SAVED a load with the
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleLogger.logRestart();
            PlaylistStatus playlistStatus = Audio134477_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_REFRESH_AFTER_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once and then cleared, so later resumes do not jump back to
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleLogger.logResume(this);
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys mirror onCreate. The dialog scroll offset is written only while the dialog shows;
     * otherwise the key is missing and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is already done or requested. It
     * registers each receiver once and then syncs the controls with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleLogger.logStart(this);

        final ActionBar bar = getSupportActionBar();
        ActionBarHelper.applyColor(bar, themeId);

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !startRequested) {
            startRequested = true;
            Intent intent = new Intent("com.norratia.katakancintabmbp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norratia.katakancintabmbp.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED");
            filter.addAction("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED");
            filter.addAction("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED");
            filter.addAction("com.norratia.katakancintabmbp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norratia.katakancintabmbp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * An expandable playlist is saved unless a save is already running. Unbinding happens when a
     * bind was either done or only requested, so a pending bind is released too. View references
     * are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio134477_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || startRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            startRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleLogger.logStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio134477 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so another
     * screen's playback does not move these controls.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio134477 activity;

        public AudioServiceReceiver(Audio134477 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (activity.isPlaylistPlaying()) {
                if ("com.norratia.katakancintabmbp.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.norratia.katakancintabmbp.extra.STATE");
                    PlayerState playerState = PlayerState.valueOf(playerStateName);
                    // Preparing shows the new title and resets the position. Stopped resets the
                    // bar and clears the title unless it shows the no_track placeholder. Playing
                    // refreshes all controls. Paused shows Play and blinks the time. The list is
                    // redrawn after every state change.
                    switch (playerState) {
                        case Preparing: {
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            activity.stopTimeBlinking();
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            activity.resetSeekBar();
                            activity.updatePlayPauseButtons(false);
                            activity.stopTimeBlinking();
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            activity.updatePlayerControls();
                            activity.updatePlayPauseButtons(true);
                            activity.stopTimeBlinking();
                            break;
                        }
                        case Paused: {
                            activity.updatePlayPauseButtons(false);
                            activity.startTimeBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norratia.katakancintabmbp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra("com.norratia.katakancintabmbp.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        String label = TimeFormatter.format(position);
                        activity.setCurrentTimeText(label);
                    }
                }

                else if ("com.norratia.katakancintabmbp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.norratia.katakancintabmbp.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, a real title is
                    // blanked unless the status currently shows the placeholder.
                    if ((trackName == null) || trackName.length() == 0) {
                        trackName = activity.getString(R.string.no_track);
                    }
                    else {
                        if (activity.audioService != null) {
                            PlayerState playerState = activity.audioService.getState();
                            if (playerState == PlayerState.Stopped) {
                                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                    trackName = "";
                                }
                            }
                        }
                    }
                    activity.setTrackTitle(trackName);
                }
                else if ("com.norratia.katakancintabmbp.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.norratia.katakancintabmbp.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.norratia.katakancintabmbp.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio134477 activity;

        public PlaylistManagerReceiver(Audio134477 activity) {
            this.activity = activity;
        }

        /**
         * LOADED and EXPANDED both decide on the service update before the playlist field is
         * replaced, so the comparison uses the old playlist. The stored modes are then applied
         * over the received playlist, which is transferred and bound. Only LOADED also saves and
         * refreshes the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service follows the new playlist only if it has none or already plays this one
                if (activity.audioService == null || activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaybackOrder playbackOrder = activity.getPlaylistMode();
                Playlist newPlaylist = Audio134477_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaybackOrder(playbackOrder);
                    activity.transferPlaylistToService(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    activity.savePlaylist();
                    // updateService can stay true only when audioService is non-null, so this call
                    // has a service to act on.
                    if (updateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.updatePlayerControls();
                    // A paused service playing this playlist resumes the time blinking that the
                    // new binding would otherwise not show.
                    if (activity.audioService != null && activity.isPlaylistPlaying()
                            && activity.audioService.getState() == PlayerState.Paused) {
                        activity.startTimeBlinking();
                    }
                }
            }
            else if ("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.requestPlaylistExpand();
            }
            else if ("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (activity.audioService == null || activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaybackOrder playbackOrder = activity.getPlaylistMode();
                Playlist newPlaylist = Audio134477_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaybackOrder(playbackOrder);
                    activity.transferPlaylistToService(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    if (updateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                // The spinner is hidden even when no expanded playlist was published.
                activity.hideRefreshProgress();
            }
            else if ("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    // Only ERROR_EXPANDING changes the screen, by hiding the spinner; other error
                    // statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            activity.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are received while the activity is started, and neither changes the
     * screen.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio134477 activity;

        public SetRingtoneReceiver(Audio134477 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norratia.katakancintabmbp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.norratia.katakancintabmbp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
