/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * holds the result in a static playlist shared by the class, and announces each outcome by
 * broadcast. onHandleIntent branches on the action. Loading passes through loadPlaylist's age
 * check; expanding combines the current playlist with four string-array resources and can chain
 * into savePlaylist; saving writes the current static playlist. setStatus records each stage in a
 * field and in private preferences, which the static is* helpers read from any context. Cancel
 * requests are handled on the main thread in onStartCommand, which flags whatever task is running.
 */
package com.norratia.katakancintabmbp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio134477_PlaylistManager extends IntentService {
    /**
     * One copy per class, reachable through the static accessors. Only a successful load, a
     * successful expansion or setCurrentPlaylist replaces it, so failures keep the earlier
     * playlist.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_LOAD =
            "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.action.SAVE";
    /**
     * Carries this class's number, so its stored status does not mix with
     * Audio134474_PlaylistManager's preferences.
     */
    private static final String PREFERENCES_NAME =
            "com.norratia.katakancintabmbp.Audio134477.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The extra keys have no class number, unlike the actions and broadcasts, so
     * Audio134474_PlaylistManager uses identical key strings.
     */
    private static final String EXTRA_FILENAME =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.norratia.katakancintabmbp.Audio134477.PlaylistManager.broadcast.ERROR";

    /**
     * Written by cancel handling on the main thread and read by the worker thread, hence volatile.
     * This class never clears it, so after one cancel every later load or expand on this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Refers to whichever file task was created last, by loading or by saving, so cancel handling
     * and onDestroy act on the current one.
     */
    private volatile PlaylistFileTask loader;
    private volatile PlaylistExpander expander;
    /**
     * Tracks the last value setStatus stored; the status extra in every broadcast is taken from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio134477_PlaylistManager() {
        super("Audio134477_PlaylistManager");
    }

    // Static accessors
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf converts the stored name and throws
     * IllegalArgumentException for a name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING makes this return true, and isSaving too, so both report activity during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus nowStatus = readStatus(ctx);
        return nowStatus == PlaylistStatus.LOADING || nowStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus nowStatus = readStatus(ctx);
        return nowStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus nowStatus = readStatus(ctx);
        return nowStatus == PlaylistStatus.SAVING || nowStatus == PlaylistStatus.EXPANDING;
    }

    // Private accessors
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty filename. A failed guard or an IOException from
     * save leads to ERROR_SAVING and an error broadcast, with the filename extra only when the
     * filename is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save it
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save task in loader exposes it to onDestroy, which skips cancelling it
            // while status is SAVING.
            loader = new PlaylistFileTask(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify receivers that a playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // The early return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Status not saved above, it's error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Private helpers
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFileTask();
        if (loader != null) {
            try {
                // The time is taken before open, so age counts from the start of the request, not
                // from the end of open.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Any maxAge at or below zero skips the age test. With the one-day default of
                    // 86,400,000 ms, a 2-hour-old file (age 7,200,000) is FRESH, a 30-hour-old one
                    // (108,000,000) is STALE, and a future timestamp makes the age negative, which
                    // is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends the current status name so a receiver can tell which failure occurred. The filename
     * and playlist id extras appear only for non-null values.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    // Overrides
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Get out of the way now
                cancelled = true;
                if (loader != null)
                    loader.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // whose matching branch is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skips cancelling the file task while a save is in progress, so the write can finish. A
        // pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = TaskState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three signals counts as a cancellation: the flag, the file task,
                    // or an expander still held from an earlier expand request. It produces
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // The status extra is NOT_FOUND, STALE or ERROR_LOADING.
                        if (loadedPlaylist == null) {
                            // Notify receivers that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else if (loadedPlaylist != null) {
                            // Notify receivers that a playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // get the freshly loaded playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else { // Otherwise, this was cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist. Without one, the outer else sends ERROR_EXPANDING with no
                // playlist id.
                Playlist srcPl = currentPlaylist;
                Playlist expandedPlaylist = null;
                String queryPlaylistId = null;
                if (srcPl != null) {
                    queryPlaylistId = srcPl.getId();
                    // Each id extra defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an unresolvable id, so all four must be
                    // provided.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, so saving is attempted and
                    // savePlaylist answers with ERROR_SAVING. Only an empty string turns saving
                    // off here.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) { // this was cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPl.getId());
                    } else if (srcPl != null) {
                        // Expand the playlist
                        Resources r = getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(srcPl.getId(), srcPl.getTitle());
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.setDescription(srcPl.getDescription()).
                                        setAuthor(srcPl.getAuthor()).setImageUrl(srcPl.getImageUrl()).
                                        setCategory(srcPl.getCategory()).
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This order keeps an early cancellation from being reported twice, lets a
                    // cancellation during expansion take precedence over a null result, and treats
                    // only a non-null, uncancelled playlist as success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding, and reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // this was cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, queryPlaylistId);
                    } else if (expandedPlaylist == null) {
                        // this was an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, queryPlaylistId);
                    } else {
                        // Else, the playlist was expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Notify receivers that a playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in loading; a save that follows
                            // writes this same expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);

                            // The save runs synchronously on the worker thread after the expanded
                            // broadcast, so EXPANDED always comes before SAVED or the error
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    // this was an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, queryPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and uses the static playlist, so with nothing
                // loaded the outcome is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing on the service thread; handle it on
                // the main thread
            }
        }
    }
}
