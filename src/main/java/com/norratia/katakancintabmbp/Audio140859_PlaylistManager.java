package com.norratia.katakancintabmbp;

import static com.norratia.katakancintabmbp.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, on intents sent to this service.
 */
public class Audio140859_PlaylistManager extends IntentService
{
    /** Extra, in broadcasts, holding this service's status. */
    static final String EXTRA_STATUS = "com.norratia.katakancintabmbp.PlaylistManager.extra.STATUS";

    /** Action, sent by an activity, to load a playlist. */
    private static final String ACTION_LOAD =
            "com.norratia.katakancintabmbp.Audio140859.PlaylistManager.action.LOAD";
    /** Action, sent by an activity, to save a playlist. */
    private static final String ACTION_SAVE =
            "com.norratia.katakancintabmbp.Audio140859.PlaylistManager.action.SAVE";
    /** Action, sent by an activity, to cancel the current work. */
    private static final String ACTION_CANCEL =
            "com.norratia.katakancintabmbp.Audio140859.PlaylistManager.action.CANCEL";
    /** Action, sent by an activity, to expand the current playlist from resource arrays. */
    private static final String ACTION_EXPAND =
            "com.norratia.katakancintabmbp.Audio140859.PlaylistManager.action.EXPAND";

    /** Prefix of this service's broadcast and preference names. */
    private static final String PACKAGE_NAME = "com.norratia.katakancintabmbp.Audio140859";

    /** Name of the shared preferences holding this service's status. */
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    /** Key of this service's status in those preferences. */
    private static final String PREFS_STATUS = "STATUS";

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Prefix of the broadcast actions sent to activities. */
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    /** Broadcast that is sent when a playlist has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** Broadcast that is sent when a playlist has been saved. */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Broadcast that is sent when a playlist has not been loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** Broadcast that is sent when a playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /** Broadcast that is sent when work has failed or been cancelled. */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Extra holding the filename of a playlist. */
    static final String EXTRA_FILENAME =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.FILENAME";
    /** Extra holding the resource ID of the string array of track files. */
    static final String EXTRA_FILES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.FILES_RES_ID";
    /** Extra holding the resource ID of the string array of track titles. */
    static final String EXTRA_TITLES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra holding the resource ID of the string array of track descriptions. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra holding the resource ID of the string array of track types. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra telling whether to save the playlist to the file named by EXTRA_FILENAME after expanding it. */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Extra holding a playlist's ID. */
    static final String EXTRA_PLAYLIST_ID =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.PLAYLIST_ID";
    /** Extra holding the maximum age, in milliseconds, of a playlist file to load;
     * 0 or less allows any age. */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norratia.katakancintabmbp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** An object that loads or saves a playlist to a file in the background. */
    private volatile PlaylistFileTask playlistStore;

    /** An object that expands a playlist from resource arrays. */
    private volatile PlaylistExpander playlistExpander;

    /** The current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether a cancel action has been received. */
    private volatile boolean cancelled;

    /** @return the current Playlist handled by this IntentService. */
    static Playlist getCurrentPlaylist()
    {
        return Audio140859_PlaylistManager.currentPlaylist;
    }

    /**
     * Creates the service; called by the system.
     */
    public Audio140859_PlaylistManager()
    {
        // The name is used for the worker thread.
        super("Audio140859_PlaylistManager");
    }

    /** Called by the IntentService to load a playlist from the specified filename,
     * if it was saved within the specified maximum time age in milliseconds. */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistStore = new PlaylistFileTask();
        if ( playlistStore != null )
        {
            try
            {
                // Time is taken before loading, so the duration of the load is not counted in the
                // file's age.
                long currentTime = System.currentTimeMillis();

                playlistStore.open( this, filename );
                // On cancel the status is left as it was; onHandleIntent then reports
                // CANCELLED_LOADING.
                if ( playlistStore.isCancelled())
                {
                    // Cancelled: leave the playlist unloaded.
                }
                else if ( playlistStore.isFailed())
                {
                    // Failed: leave the playlist unloaded.
                    setStatus( ERROR_LOADING );
                }
                else
                {
                    // With the default maxAge of 86400000 (one day), a playlist expanded 25 hours ago
                    // has age 90000000, which is more than maxAge, so it is STALE and no playlist
                    // is returned.
                    long fileAge = currentTime - playlistStore.timestamp;
                    if ( maxAge > 0 && // maxAge <= 0 means allow any age.
                            ( fileAge < 0 || // < 0 means the file was created in the future.
                                    fileAge > maxAge ))
                    {
                        setStatus( STALE );
                    }
                    else
                    {
                        playlist = playlistStore.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch ( FileNotFoundException exNotFound )
            {
                setStatus( NOT_FOUND );
            }
            catch ( IOException exIO )
            {
                exIO.printStackTrace();
                setStatus( ERROR_LOADING );
            }
        }

        // null is returned for cancelled, failed, stale, not found and I/O error cases.
        return playlist;
    }

    /** Called by a client to get the current status at any time,
     * returning its value from the system's shared preferences. */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences appSharedPrefs;
        appSharedPrefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        // An absent key yields UNKNOWN.
        if ( null != appSharedPrefs &&
                appSharedPrefs.contains( PREFS_STATUS ))
            result = PlaylistStatus.valueOf( appSharedPrefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /** Gives the current playlist to this IntentService. */
    static void setCurrentPlaylist( Playlist playlist )
    {
        Audio140859_PlaylistManager.currentPlaylist = playlist;
    }

    /** Saves the given playlist to the specified file. */
    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if ( playlist != null && filename != null && ! "".equals( filename ))
        {
            setStatus( SAVING );
            playlistStore = new PlaylistFileTask( playlist );
            if ( playlistStore == null )
                return;
            try
            {
                playlistStore.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

                Intent intent = new Intent();
                intent.setAction( BROADCAST_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( EXTRA_FILENAME, filename );
                sendBroadcast( intent );

                // Returning here skips the ERROR_SAVING tail, which is reached only by invalid
                // arguments or an IOException.
                return; // Break out of all 'if' tests on success.
            }
            catch ( IOException exIO )
            {
                exIO.printStackTrace();
                /* status and broadcast will be set below, for non-cancellation,
                * non-success cases. */
            }
        }

        setStatus( ERROR_SAVING );
        broadcastError( filename, null );
    }

    /** Sets the status of this service. */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        // Store status to shared preferences so a client can get it at any time while loading.
        SharedPreferences appSharedPrefs;
        appSharedPrefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

        if ( null != appSharedPrefs )
        {
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            if ( null != prefsEditor )
            {
                prefsEditor.putString( PREFS_STATUS, status.name());
                // commit writes before returning, so a getStatus call made after any broadcast
                // that follows sees this value.
                prefsEditor.commit();
            }
        }
    }

    /** Broadcasts an error message with the status and optional args. */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status field is sent, so callers must call setStatus before broadcastError.
        intent.putExtra( EXTRA_STATUS, status.name());
        if ( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        sendBroadcast( intent );
    }

    /** Returns whether the playlist is expanding. */
    static boolean isExpanding( ContextWrapper context )
    {
        return ( getStatus( context ) == EXPANDING );
    }

    /** Returns whether the playlist is loading or expanding. */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == LOADING || status == EXPANDING );
    }

    /** Returns whether the playlist is saving or expanding. */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == SAVING || status == EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running store task is marked cancelled except while saving, so a save in progress is
        // left to finish. The expander is always cancelled.
        if ( status != SAVING && playlistStore != null &&
                ( playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = TaskState.CANCELLED;

        if ( playlistExpander != null &&
                ( playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // IntentService may hand over a null intent, and then nothing is done.
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ))
            {
                // Load and set the current playlist from a file.
                setStatus( LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // 86400000 ms is one day.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS );

                if ( filename == null || "".equals( filename ))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    Playlist playlist = loadPlaylist( filename, maxAge );

                    // A cancel takes precedence: even a successfully loaded playlist is discarded
                    // and CANCELLED_LOADING is reported.
                    if ( cancelled ||
                            ( playlistStore != null && playlistStore.isCancelled()) ||
                            ( playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus( CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist == null )
                    {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        loadIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Receivers can tell why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra( EXTRA_STATUS, status.name());
                        loadIntent.putExtra( EXTRA_FILENAME, filename );
                        sendBroadcast( loadIntent );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            // Broadcast that a new playlist is ready.
                            Intent loadIntent = new Intent();
                            // currentPlaylist is replaced before sendBroadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            loadIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            loadIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Hand the loaded playlist over through the static field.
                            Audio140859_PlaylistManager.currentPlaylist = playlist;
                            loadIntent.putExtra( EXTRA_FILENAME, filename );
                            
                            sendBroadcast( loadIntent );
                        }
                    }
                }
            }
            else if ( ACTION_EXPAND.equals( action ))
            {
                setStatus( EXPANDING );

                Playlist playlist = getCurrentPlaylist();
                if ( playlist != null )
                {
                    String playlistId = playlist.getId();
                    // All four IDs must be supplied. A missing one reads as 0, which is not a
                    // valid resource ID, so getStringArray throws Resources.NotFoundException, and
                    // it is not caught here.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( ! "".equals( filename )) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist = null;

                    if ( cancelled )
                    {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, playlist.getId());
                    }
                    else if ( playlist != null )
                    {
                        Resources resources = getResources();
                        if ( null != resources )
                        {
                            playlistExpander = new PlaylistExpander(
                                    playlist.getId(), playlist.getTitle());
                            if ( null != playlistExpander )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypesStr = resources.getStringArray( trackTypesResId );

                                expandedPlaylist = playlistExpander
                                        .setDescription( playlist.getDescription())
                                        .setCategory( playlist.getCategory())
                                        .setCreated( playlist.getCreated())
                                        .setVersion( playlist.getVersion())
                                        .addTracks( files, titles, descriptions, trackTypesStr )
                                        .build();
                            }
                        }
                    }

                    // Checked first, so a cancelled expander reports CANCELLED_EXPANDING whatever
                    // expand returned.
                    if ( status == CANCELLED_EXPANDING )
                    {
                        // Cancelled before expanding, and reported above.
                    }
                    else if ( playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        setStatus( EXPANDED );
                        if ( expandedPlaylist != null )
                        {
                            // Broadcast that a new playlist is ready.
                            Intent playlistIntent = new Intent();
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            playlistIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            playlistIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Hand the expanded playlist over through the static field.
                            Audio140859_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast( playlistIntent );
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers get a
                        // later SAVED or ERROR broadcast for the same playlist.
                        if ( saveAfterExpanding )
                            savePlaylist( expandedPlaylist, filename );
                    }
                    else
                    {
                        setStatus( ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ))
            {
                setStatus( SAVING );

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ))
            {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent runs queued intents one
            // at a time on the worker thread. A cancel is therefore acted on here, at once,
            // instead of after the current load, expand or save finishes. The intent is still
            // passed on to super and reaches onHandleIntent later, where it does nothing.
            if ( ACTION_CANCEL.equals( action ))
            {
                // cancelled is volatile so the worker thread sees it on its next check.
                cancelled = true;
                if ( playlistStore != null )
                    playlistStore.state = TaskState.CANCELLED;
                if ( playlistExpander != null )
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
