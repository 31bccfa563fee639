/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every stage change goes through setStatus, which
 * keeps it in a field and also commits it to SharedPreferences so the static getStatus helpers can
 * read it without a service instance. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which a later EXPAND request starts from and a SAVE request writes out. Cancel
 * requests are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks between steps.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466785_PlaylistManager extends IntentService {
    /**
     * Shared start of every ACTION_ and BROADCAST_ string below, exposed through getActionPrefix;
     * the EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.example.btsfullalbum.Audio466785.PlaylistManager.";
    private static final String ACTION_LOAD = "com.example.btsfullalbum.Audio466785.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.btsfullalbum.Audio466785.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.btsfullalbum.Audio466785.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.btsfullalbum.Audio466785.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED = "com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.btsfullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.btsfullalbum.PlaylistManager.extra.STATUS";
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Any max age at or below this turns off the age check in loadPlaylist.
     */
    private static final long NO_MAX_AGE_MILLISECS = 0;

    private static final String PREFS_ID = "com.example.btsfullalbum.Audio466785.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives a single service instance; set by sendLoaded and sendExpanded, read by
     * the EXPAND and SAVE branches.
     */
    private static Playlist lastPlaylist;

    /**
     * Builds a LOAD request with a zero max age, so a saved copy is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio466785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * The status starts as UNKNOWN in memory only; nothing is written to preferences until
     * setStatus is first called.
     */
    public Audio466785_PlaylistManager() {
        super("Audio466785_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Opens the saved file, reads it only if it is new enough, and records FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING; returns null whenever nothing was read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist returnVal = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long requestedAt = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns null without touching the status, so it keeps the LOADING value set by
            // onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed()) {
                return returnVal;
            }
            // Age is measured from the request time: a copy saved 2 hours earlier gives 7,200,000
            // ms, within the default 86,400,000, so it is FRESH; a save time later than the
            // request gives a negative age, which is STALE whenever a positive max age is set.
            long loadAge = requestedAt - loader.savedAtMillis;
            // A non-positive max age accepts any saved playlist
            if (maxAgeMs <= NO_MAX_AGE_MILLISECS || (loadAge >= NO_MAX_AGE_MILLISECS && loadAge <= maxAgeMs)) {
                returnVal = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(returnVal);
            }
            else {
                // A stale file is never read, so null is returned and, unless cancelled, the
                // caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return returnVal;
    }

    /**
     * Reads the persisted value rather than the field and returns UNKNOWN when nothing has been
     * stored; valueOf throws if the stored text is not a PlaylistStatus name, and in this class
     * the key is written only by setStatus using name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            statusResult = PlaylistStatus.valueOf(statusName);
        }
        return statusResult;
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }
    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is set first, so broadcastError and the not-loaded intent, which read this.status,
     * report the new value; commit writes synchronously, so getStatus sees the change as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, so a cancel request can mark this loader as cancelled,
            // while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                // Skips the error path below once the save has succeeded.
                return;
            }
            catch (IOException io) { io.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name with the filename and playlist id when present, so a receiver
     * can tell which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { errorIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued work on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the intent has no max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks the service flag, the loader's own state and any expander left from
                    // an earlier request in this instance; any one of them marks the load as
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                        !(loader != null && loader.isCancelled()) &&
                        !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            sendLoaded(filename, playlist);
                            return;
                        }
                        else {
                            // Carries the status so a receiver can tell NOT_FOUND, STALE,
                            // ERROR_LOADING or a still-LOADING failed open apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Reached after a cancelled load or a missing filename; the filename may be null
                // here.
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = getLastPlaylist();
                if (original != null) {
                    String playlistId = original.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before building starts stops here without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(this, original.id, original.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the original's source, shuffle, repeat and activity settings
                            // onto the expanded playlist.
                            expander.source = original.source;
                            expander.shuffleMode = original.shuffleMode;
                            expander.repeatMode = original.repeatMode;
                            expander.activityClass = original.activityClass;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                               .build();
                        }
                    }
                    // Checked even after build returns, because the main thread can call cancel()
                    // while addTracks is running.
                    boolean expansionCancelled = expander != null && expander.isCancelled();
                    if (expansionCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // sendExpanded makes the expanded playlist the lastPlaylist before saving, so
                    // a later save failure keeps the expansion but changes the status to
                    // ERROR_SAVING.
                    sendExpanded(playlist);
                    if (save) { savePlaylist(playlist, filename); }
                }
                else {
                    // Without a last playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * lastPlaylist is set before broadcasting, so a receiver calling getLastPlaylist gets this
     * playlist.
     */
    private void sendLoaded(String filename, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setLastPlaylist(playlist);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
    }

    /**
     * Like sendLoaded but without a filename; lastPlaylist is updated before the broadcast.
     */
    private void sendExpanded(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setLastPlaylist(playlist);
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

    /**
     * Cancels any loading or expansion still pending or running when the service stops, but leaves
     * the loader alone while SAVING so a save in progress is not cut off.
     */
    @Override public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) { expander.cancel(); }
        }
        super.onDestroy();
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
