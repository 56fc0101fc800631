/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the work by action strings that carry this class's number. A LOAD reads a file through a
 * PlaylistFileTask, checks its age, and on success stores the result in the static
 * currentPlaylist. An EXPAND builds a new playlist from that current one plus four string-array
 * resources via PlaylistExpander, and may chain into a save; a SAVE writes currentPlaylist out.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences for the static
 * helpers, and results go out as broadcasts; a CANCEL start request flags the running tasks from
 * onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling requests to load, expand and save
 * playlists in a background thread.
 * <p/>
 */
public class Audio138943_PlaylistManager extends IntentService {
    // Current playlist
    private static Playlist currentPlaylist;

    /**
     * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy it, so it must be
     * set before broadcasting. It is volatile because onDestroy and onStartCommand run on the main
     * thread while requests run on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file task ran last, load or save; onStartCommand and onDestroy reach into it
     * to mark it CANCELLED.
     */
    private volatile PlaylistFileTask loader;
    /**
     * Expander from the most recent EXPAND; it stays set afterwards, so its cancelled state is
     * also seen by the cancel check after a later LOAD.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL start request, and nothing in this class sets it back to false, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService named after this class.
     */
    public Audio138943_PlaylistManager() {
        // The name given here is used for the IntentService worker thread.
        super("Audio138943_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Opens filename and returns the parsed playlist only if the task neither failed nor was
     * cancelled and the file is fresh enough; otherwise it returns null with the reason left in
     * status. Example: with maxAgeInMillis of one day (86,400,000) and a file timestamp 90,000,000
     * ms before timeNow, fileAge exceeds the limit, so status becomes STALE and null is returned
     * without reading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        // Retrieve playlist data from playlist file
        loader = new PlaylistFileTask();
        try {
            if (loader != null) {
                // Taken before open, so the time that open takes is not added to the file's age.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);

                // A failed task reports ERROR_LOADING. On cancel no status is set here; the caller
                // reports CANCELLED_LOADING. Either way null is returned.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long fileAge = timeNow - loader.timestamp;
                    // A maxAgeInMillis of zero or below turns the age check off. With a positive
                    // limit, a timestamp later than timeNow gives a negative age, which is also
                    // treated as stale.
                    if (maxAgeInMillis > 0 && (fileAge < 0 || fileAge > maxAgeInMillis)) {
                        // File is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Populate list with results
                        playlist = loader.readPlaylist(this);
                        // FRESH is set even if readPlaylist returns null; the caller then sends
                        // PLAYLIST_NOT_LOADED carrying FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            // File not found
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // Reached for any other IOException. The FileNotFoundException catch must stay above
            // this one: it is a subclass and would otherwise land here as ERROR_LOADING instead of
            // NOT_FOUND.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can check progress with just a context and
     * no service instance. It returns UNKNOWN when nothing has been stored yet; valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name carries this class's number, so each manager class keeps its own status.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.norratia.katakancintabmbp.Audio138943.PlaylistManager", MODE_PRIVATE
        );
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE read; the field is static, so this affects
     * every instance of this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException instead gives ERROR_SAVING and an ERROR broadcast with the filename.
     * It is called both for SAVE requests and after an EXPAND that asked to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the write, so onDestroy leaves this task alone and
        // isSavingOrExpanding reports true during the write.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load task in the shared loader field, so a later CANCEL marks this save
        // task instead.
        loader = new PlaylistFileTask(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Status is set first because broadcastError copies the current status into its
                // extra.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and stores its enum name under STATUS with a synchronous
     * commit, so getStoredStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the status to a persistent file
        SharedPreferences pref = getSharedPreferences("com.norratia.katakancintabmbp.Audio138943.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlistId extras
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component holding a context, even with no service instance running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish. A load task that is
        // pending or running is marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Cancel the pending or running task
            if (loader.isPending() || loader.isRunning()) {
                loader.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            // Cancel the pending or running task
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Action names carry this class's number, while the extra keys do not.
            if ("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get parameters extracted from the intent extras
                String filename = intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day (DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms); passing 0 or less turns the check off.
                long maxAgeInMillis = intent.getLongExtra(
                        "com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty filename fails at once with ERROR_LOADING, and no file is
                // opened.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after the load returns, so a CANCEL that arrived during it wins over
                    // any result. A loaded playlist is then dropped, and CANCELLED_LOADING
                    // replaces the status loadPlaylist set. An expander left cancelled by an
                    // earlier EXPAND also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())  ||
                            (expander != null && expander.isCancelled())) {
                        // This thread has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load that was not cancelled replaces the shared
                            // playlist that EXPAND and SAVE use.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            // Error loading list
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the receiver why the load failed: STALE, NOT_FOUND,
                            // ERROR_LOADING, or FRESH when the file was read but gave no playlist.
                            broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if ("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist
                Playlist playlist = currentPlaylist;
                // EXPAND needs a playlist already set by LOAD, an earlier EXPAND or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no extras.
                if (playlist != null) {
                    String playlistId = playlist.getId();

                    // Get parameters extracted from the intent extras
                    int filesResId = intent.getIntExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for an id it cannot
                    // resolve.
                    int titlesResId = intent.getIntExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    int trackTypesResId = intent.getIntExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME");
                    boolean saveOnceExpanded = false;
                    // A null filename passes this test, so the flag is still read and savePlaylist
                    // then rejects the null name with ERROR_SAVING. Only an empty string skips
                    // reading the flag.
                    if (!"".equals(filename)) {
                        saveOnceExpanded = intent.getBooleanExtra(
                                "com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                        );
                    }

                    // Expand the list
                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this request started is handled here without
                    // building anything.
                    if (cancelled) {
                        // This thread has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander is stored in the field before it runs, so a
                                // CANCEL from onStartCommand can call cancel on it in the middle
                                // of the build.
                                expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                                if (expander != null) {
                                    // Source data
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId
                                    );
                                    String[] trackTypes = resources.getStringArray(
                                            trackTypesResId
                                    );

                                    // Header fields are copied from the current playlist, then
                                    // tracks are added from the four parallel arrays; build
                                    // returns the new playlist.
                                    expandedPlaylist = expander.setDescription(playlist.getDescription())
                                            .setVersion(playlist.getVersion())
                                            .setAuthor(playlist.getAuthor())
                                            .setLanguage(playlist.getLanguage())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // status can only be CANCELLED_EXPANDING here if the branch above set it,
                    // because EXPANDING was written at the start of this request. The check keeps
                    // a second error broadcast from going out.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding, and reported above
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // This thread has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // A null result without cancellation, for example when getResources gave
                        // null, is reported as ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast is sent, so a receiver can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(
                                        "com.norratia.katakancintabmbp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId()
                                );
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the stored status
                            // then moves on to SAVED or ERROR_SAVING.
                            if (saveOnceExpanded) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on the normal path, or ERROR_SAVING if
                // currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                // Get parameters extracted from the intent extras
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.action.CANCEL".equals(action)) {
                // No need to do anything here, cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for the worker,
     * so a CANCEL takes effect while an earlier request is still being handled. The volatile
     * fields make these writes visible to the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norratia.katakancintabmbp.Audio138943.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The task's state field is set directly, with no SAVING check as in
                    // onDestroy, so a save in progress is flagged too.
                    loader.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to stop this service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
