/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. There are three jobs: load a playlist from a file, expand the
 * current playlist with tracks from string-array resources, and save it to a file. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and expand and save both read it, so a
 * load or setCurrentPlaylist call has to come first for either of them to succeed. Each step goes
 * through setStatus, which updates the status field and commits it to private SharedPreferences,
 * so the static readStatus and is...Expanding checks can follow progress from other components. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running job and
 * cancels the active serializer or builder; the volatile fields carry that across threads.
 */
package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609216123_4a3f0f559b_PlaylistManager extends IntentService {
    /**
     * Broadcast and action names all start with the getPrefix() string, while extra keys use their
     * own literal, so senders and receivers must use these exact constants.
     */
    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String EXTRA_FILENAME =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MSEC =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calrimex.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Names the SharedPreferences file that holds the status under STATUS_KEY; readStatus and
     * writeStatus must use the same file and key.
     */
    private static final String FILE_NAME =
            "com.calrimex.djanjingbanget.Audioplayer_1609216123_4a3f0f559b.PlaylistManager";
    private static final String STATUS_KEY =
            "STATUS";
    
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are written by the worker thread during a job and read or written by the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Holds whichever serializer was created last, by a load or a save, so a cancel reaches the
     * one in use.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;


    public Audioplayer_1609216123_4a3f0f559b_PlaylistManager() {
        super("Audioplayer_1609216123_4a3f0f559b_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1609216123_4a3f0f559b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, fails to read, or the serializer ends
     * cancelled or failed after open. All but a cancel set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        Playlist result = null;
        this.loader = new Playlist.Serializer();
        try {
            // The clock is read before open, so age is measured from the moment the load began.
            long t = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (!(loader.isCancelled() || loader.isFailed())) {
                long age = t - loader.timestamp;
                // Example: with maxAgeMsec one day (86,400,000) and a stored timestamp 90,000,000
                // ms before t, age exceeds the limit and the result is STALE; a timestamp later
                // than t gives a negative age, which is also STALE.
                if (maxAgeMsec > 0 &&
                        (age < 0L || age > maxAgeMsec)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the key has never been written; otherwise the stored enum name
        // is parsed back with valueOf.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(FILE_NAME,
                MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
            );
        }
        return result;
    }

    public static String getPrefix() {
        return "com.calrimex.djanjingbanget.Audioplayer_1609216123_4a3f0f559b.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609216123_4a3f0f559b_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from write all end in
        // ERROR_SAVING and an error broadcast; only a successful write returns early with SAVED.
        if ((playlist != null) && (filename != null) &&
                !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader so a cancel in onStartCommand can mark it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.Serializer(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is persisted as well as kept in the field, so static checks in other
        // components see it.
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(FILE_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so every caller sets the failure status before calling
        // this; filename and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the instance field, so they work from any
        // context without a reference to the service.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is not marked cancelled on destroy, so a write that has started keeps
        // going; reads, and writes seen while the status is something else, are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.state =
                        Playlist.Serializer.State.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD, EXPAND and SAVE each report their outcome by broadcast; an expand followed by a
        // save sends two, one for each step.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // One day, used only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSEC,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was read. cancelled is set only in onStartCommand and is not reset
                    // here.
                    if ((cancelled) ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before AudioService and the receivers hear of
                            // the load, so both can already fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            // AudioService is told only of a load that was not cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(msgIntent);
                        } else {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            msgIntent.putExtra(EXTRA_STATUS, status.name());
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(msgIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist, so a load must have succeeded first;
                // otherwise the outer else ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding;
                if (playlist != null) {
                    // Keeps the playlist as it was before expansion for
                    // AudioService.onPlaylistExpanded, while playlist is replaced by the built
                    // one.
                    Playlist sourcePlaylist = playlist;
                    String playlistId = playlist.id;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    // Each resource id defaults to 0 when its extra is missing; all four are
                    // passed to getStringArray below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then ends in ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the expander field so onStartCommand and onDestroy can
                            // cancel it while tracks are being added. It keeps the source id and
                            // name and copies description, cover path, author and category before
                            // the four arrays go to addTracks.
                            expander = new Playlist.Builder(playlist.id,
                                    playlist.name);
                            String[] filenames = res.getStringArray(
                                    filesResId
                            );
                            String[] titles = res.getStringArray(
                                    titlesResId
                            );
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId
                            );
                            String[] trackTypes = res.getStringArray(
                                    trackTypesResId
                            );
                            expander.description = playlist.description;
                            expander.coverPath = playlist.coverPath;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            playlist = expander.addTracks(
                                    filenames,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        } else {
                            playlist = null;
                        }
                    }

                    // A builder cancelled during addTracks or build makes the result count as
                    // cancelled, whatever build returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist, while receivers and
                            // currentPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msgIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id
                            );
                            localBroadcastManager.sendBroadcast(msgIntent);
                            if (saveAfterExpanding) {
                                // savePlaylist sets its own SAVED or ERROR_SAVING status and sends
                                // its own broadcast after the EXPANDED one.
                                savePlaylist(playlist, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist here ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel reaches a job
        // already running on the worker thread instead of waiting behind it. The cancel intent is
        // still handed to super and later reaches onHandleIntent, where it does nothing.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state =
                        Playlist.Serializer.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
