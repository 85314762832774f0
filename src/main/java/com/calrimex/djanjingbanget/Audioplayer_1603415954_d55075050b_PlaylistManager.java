package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Handles one request at a time on a worker thread, keeps its status in SharedPreferences so it
 * can be read while the service is stopped, and reports results through app-local broadcasts.
 */
public class Audioplayer_1603415954_d55075050b_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PACKAGE_NAME = "com.calrimex.djanjingbanget.Audioplayer_1603415954_d55075050b";
    // This will be prepended to each action and broadcast for convenience
    public static final String ACTION_NAME_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME =
        PACKAGE_NAME + ".PlaylistManager";
    /**
     * An intent for calling service with this action should have the
     * resource id extras of the arrays to expand the current playlist with
     */
    public static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND";
    /**
     * An intent for calling service with this action should have extras
     * EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD";

    /**
     * An intent for calling service with this action should have extra
     * EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE";

    /**
     * Cancels the running and queued requests.
     */
    public static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";

    /**
     * Broadcast action when playlist has been saved. Only for save requests.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast action when playlist has been loaded.  Only for load requests.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action when playlist was unable to be loaded. 
     * Use getStatus to find why
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


    /**
     * Broadcast action when playlist has been expanded (and optionally saved)
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action when a call failed for any reason
     */
    public static final String BROADCAST_ERROR = ACTION_NAME_PREFIX + "broadcast.ERROR";


    /**
     * Extra for the name of the file from/to which a playlist is being loaded/saved
     */
    public static final String EXTRA_FILENAME =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.FILENAME";

    /**
     * Extra for the id of the playlist a broadcast refers to
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra refers to how many milliseconds old a playlist can be
     * before it is considered stale.
     * Only included in LOAD calls. 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Included in BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
     */
    public static final String EXTRA_STATUS =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.STATUS";

    /**
     * Extra refers to the resource id of the string array containing
     * the audio file names of a playlist to be built. Included only in EXPAND calls.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra refers to the resource id of the string array containing
     * the titles of a playlist to be built. Included only in EXPAND calls.
     */

    public static final String EXTRA_TITLES_RES_ID =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra refers to the resource id of the string array containing
     * the descriptions of a playlist to be built. Included only in EXPAND calls.
     */

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra refers to the resource id of the string array containing
     * the track types of a playlist to be built.
     * Included only in EXPAND calls.
     */

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";



    /**
     * Extra indicating whether or not to save a playlist that was just expanded.  If a playlist
     * is saved, then EXTRA_FILENAME must be set
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.calrimex.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String STATUS_KEY = "STATUS";
    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so a cancel is seen
     * by requests already queued.
     */
    private volatile boolean cancelled;

    public Audioplayer_1603415954_d55075050b_PlaylistManager() {
        super("Audioplayer_1603415954_d55075050b_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_NAME_PREFIX;
    }

     static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
     }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Even though the status is managed internally, it is disengaged from the
     * the IntentService lifecycle, so we permit gaining access of the
     * status when the service is not running
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored
        // name no longer matches a constant, so renaming a PlaylistStatus constant breaks values
        // already stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, 
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist. A LOAD intent without this extra
     * gets 86400000 ms (24 h) instead.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
            Audioplayer_1603415954_d55075050b_PlaylistManager.class);
        intent.putExtra(Audioplayer_1603415954_d55075050b_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1603415954_d55075050b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is set in onCreate; every broadcast from this service goes
        // through it and stays inside the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        /*
         * Abort an unfinished load unless a save is in progress,
         * and cancel a running expansion.
         */
        if (status != PlaylistStatus.SAVING) {
            // Sets the loader state directly, as onStartCommand does; the expander is stopped
            // through cancel().
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.
                    CANCELLED;
            }
        }
        
        if (expander != null && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent when it restarts the service.
        if (intent == null) return;
        final String action = intent.getAction();
        Playlist newPlaylist;
        Intent baseIntent;

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so an empty filename moves the status from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                newPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is dropped and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    baseIntent = new Intent();
                    baseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    baseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = newPlaylist;
                    // AudioService is told only of a load that was not cancelled.
                    AudioService.onPlaylistLoaded(newPlaylist);

                    baseIntent.putExtra(EXTRA_FILENAME, filename);
                    baseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(baseIntent);
                } else {
                    // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    baseIntent = new Intent();
                    baseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    baseIntent.putExtra(EXTRA_STATUS, status.name());
                    baseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(baseIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);   

            /*
            * The current playlist is expanded with the files, titles,
            * descriptions and track types from the given array resources
            */
            Playlist basePlaylist = currentPlaylist;
            // Kept outside the branch so the error broadcasts below can name the base playlist.
            String playlistId = null;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;

            if (basePlaylist != null) {
                playlistId = basePlaylist.id;
                // A missing id becomes 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids are needed.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename does not, and savePlaylist
                // then ends with ERROR_SAVING.
                boolean saveAfterExpanding = ! ("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                /*
                 * Checks whether a cancel arrived while this intent was
                 * waiting in the queue.
                 */
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    newPlaylist = null;
                    Resources res = getResources();
                    if (res != null) {
                        // Keeps the base playlist's id and title, so the expanded playlist has
                        // the same id as the one it replaces.
                        expander = new Playlist.PlaylistExpander(
                            basePlaylist.id, basePlaylist.title);
                        String [] files = res.getStringArray(filesResId);
                        String [] titles = res.getStringArray(titlesResId);
                        String [] descriptions = res.getStringArray(descriptionsResId);
                        String [] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.link = basePlaylist.link;
                        newPlaylist = expander.expand
                            (files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel from onStartCommand can stop expand() midway, so this is checked before
                // the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the base playlist, before currentPlaylist is switched to the
                    // expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    // The expanded playlist replaces the current one
                    baseIntent = new Intent();
                    baseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    baseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcaster.sendBroadcast(baseIntent);
                    
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING, and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }       
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current. With none loaded, or with no filename, the
            // result is ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once. The CANCEL intent is still queued by super and
        // ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first, then persisted with commit(), so getStatus from other components
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails without touching the loader, so no SAVED broadcast is sent for a missing playlist
        // or an empty filename.
        if (playlist == null || filename== null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader lets onStartCommand and onDestroy reach the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException ioe) {
            // The exception is not rethrown. Callers learn of it only through the ERROR_SAVING
            // broadcast.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // A new loader per call. Cancels always target the most recent one.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load() so the time spent reading does not count toward the age.
            // Example: with max age 86400000 and a timestamp 25 h old, dateDiff is 90000000,
            // which gives STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (! (loader.isCancelled() || loader.hasFailed())) {
                long dateDiff = now - loader.timestamp;
                // A positive maximum age marks older playlists as stale
                if (maxAgeInMilliSecs > 0L && 
                    (dateDiff < 0 || dateDiff > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is built. A stale one returns null, and the status
                    // is left at STALE.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (java.io.FileNotFoundException f) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Stores the status under the given key in SharedPreferences.
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that the playlist has been saved. 
     */
    private void broadcastPlaylistSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);

    }
    /**
     * Broadcast Error. This is used to signify an error for any of the
     * requests. In all cases, the requests are abandoned.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before the call, which tells listeners which request failed
        // and why.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

}
