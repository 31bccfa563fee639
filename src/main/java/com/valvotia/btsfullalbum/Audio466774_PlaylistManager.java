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

/**
 * Background processing of playlists is managed within this class.  Use
 * the static methods to kick off the various events and to check
 * the current status.
 */
public class Audio466774_PlaylistManager extends IntentService {

    /**
     * Intent action for loading a play list.
     * Pass the name of the playlist file in EXTRA_FILENAME.
     * If the play list is not older than EXTRA_MAX_AGE_MILLISECS, it is
     * broadcast with action BROADCAST_PLAYLIST_LOADED, otherwise
     * BROADCAST_PLAYLIST_NOT_LOADED is sent.
     */
    public static final String ACTION_LOAD = "com.example.btsfullalbum.Audio466774.PlaylistManager.action.LOAD";

    /** Extra containing the filename of the playlist */
    public static final String EXTRA_FILENAME = "com.example.btsfullalbum.PlaylistManager.extra.FILENAME";

    /** Extra containing the id of the playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra containing the maximum age in milliseconds of a loaded playlist.
     * A value of 0 or less accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent action for expanding the current play list from string array resources,
     * optionally saving it afterwards.
     * @see #ACTION_SAVE
     * @see #ACTION_LOAD
     */
    public static final String ACTION_EXPAND = "com.example.btsfullalbum.Audio466774.PlaylistManager.action.EXPAND";

    /** Extra for ACTION_EXPAND containing the string array resource id of the track files */
    public static final String EXTRA_FILES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for ACTION_EXPAND containing the string array resource id of the track titles */
    public static final String EXTRA_TITLES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for ACTION_EXPAND containing the string array resource id of the track descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for ACTION_EXPAND containing the string array resource id of the track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra, false when absent. It is ignored when EXTRA_FILENAME is the empty string. A
     * null filename is not screened here, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent action for saving the current play list to EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.example.btsfullalbum.Audio466774.PlaylistManager.action.SAVE";

    /**
     * Intent action to cancel loading or expanding a play list.
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     */
    public static final String ACTION_CANCEL = "com.example.btsfullalbum.Audio466774.PlaylistManager.action.CANCEL";

    /** Extra containing the name of the current status */
    public static final String EXTRA_STATUS = "com.example.btsfullalbum.PlaylistManager.extra.STATUS";

    /**
     * Broadcast from ACTION_LOAD when the playlist was loaded.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast from ACTION_EXPAND when the playlist was expanded.
     *
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast from ACTION_LOAD when no playlist could be loaded.
     *
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when the playlist was saved.
     *
     * @see #EXTRA_FILENAME
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when an action failed or was cancelled.
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.ERROR";

    /** The playlist with AudioItems loaded by ACTION_LOAD or ACTION_EXPAND */
    private static Playlist currentPlaylist;

    /** Latest status of background actions */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Helper manager to send local broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** Asynchronous object that can be cancelled from main thread if running */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Asynchronous object that can be cancelled from main thread if running */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** Set to true when ACTION_CANCEL is received */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio466774_PlaylistManager() {
        super("Audio466774_PlaylistManager");
    }

    /**
     * Gets the status of background events such as saving and loading files.
     * Use methods like isLoadingOrExpanding() rather than checking the status
     * as the status could change after the caller has checked it.
     * @param context A context wrapper.
     * @return The stored status of the PlaylistManager service. If none was stored, returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The stored name must match a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences prefs =
                context.getSharedPreferences("com.example.btsfullalbum.Audio466774.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio466774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Ignore play list age
        return intent;
    }

    /**
     * Loads a playlist from file. The PlaylistLoader is kept in a field
     * so its work can be cancelled.
     *
     * @param filename Storage filename.
     * @param maxAgeMillisecs Maximum age of the file; 0 or less accepts any age.
     * @return The playlist that was loaded or null if error, file not found or too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long timeNow = 0;
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand can cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Taken before loading, so the age is measured from when the load started, not when it
            // finished.
            timeNow = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            // Returns null without changing the status, so it stays at the caller's LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return playlist;

            // Example: a file modified 3,600,000 ms ago passes a max of 86,400,000. A negative
            // age, meaning a timestamp ahead of the clock, is STALE whenever a max is set.
            long ageMillis = timeNow - playlistLoader.savedAtMillis;

            if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.readPlaylist(this);
            // FRESH is stored before AudioService is notified.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Test if background thread is expanding a playlist and not loading it.
     * @return true if playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they also work outside the service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves a playlist to a file so it can be loaded later.
     * @param playlist The playlist to save.
     * @param filename From EXTRA_FILENAME in intent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input reports ERROR_SAVING; the error broadcast then carries no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field. onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers calling readStatus see it.
            setStatus(PlaylistStatus.SAVED);

            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(statusIntent);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs = null;

        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so readStatus sees the value once this returns.
        this.status = status;
        prefs = getSharedPreferences("com.example.btsfullalbum.Audio466774.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast intent to indicate an error or cancellation with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the status field as EXTRA_STATUS, so callers must call setStatus first.
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Static, so the playlist outlives any single service instance. It is replaced only on a
     * successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Shared by the ACTION_ and BROADCAST_ constants. The EXTRA_ names use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.example.btsfullalbum.Audio466774.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent. Broadcasts stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This method is invoked on the worker thread with a request to
     * process. Only one Intent is processed at a time, but the processing
     * happens on a worker thread that runs independently from other
     * application logic. So, if this call takes a long time, it will delay
     * other pending requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even the error path below moves the status on
                // from its previous value.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio466774_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                                Audio466774_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Runs after loadPlaylist, so a cancel arriving after a successful load still
                // replaces FRESH with CANCELLED_LOADING. currentPlaylist then keeps its old value.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Send broadcast that load was OK
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                } else {
                    // Send broadcast that load was not OK
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or LOADING when
                    // the loader failed without throwing.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so isExpanding and the combined checks report it during the work
                // below.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // Expanding needs an existing playlist: its id, name and settings seed the
                // expander.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String oldPlaylistId = oldPlaylist.id;
                // Each id defaults to 0, which is never a valid resource id. getStringArray(0)
                // throws Resources.NotFoundException, so all four extras must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    // Expand play list from service resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(this, oldPlaylist.id, oldPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copy the settings of the old playlist to the expander
                        playlistExpander.source = oldPlaylist.source;
                        playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                        playlistExpander.repeatMode = oldPlaylist.repeatMode;
                        playlistExpander.activityClass = oldPlaylist.activityClass;

                        // A null result leads to ERROR_EXPANDING below.
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancelled expander wins even if build() returned a playlist; currentPlaylist
                // is then left unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return; // Cancelled, so don't overwrite status
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist and is called before currentPlaylist is switched.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Send broadcast that expand was OK
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(statusIntent);

                    // Runs on the same worker thread after the EXPANDED broadcast. It moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Send broadcast that playlist could not be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Audio466774_PlaylistManager.EXTRA_FILENAME);

                // A null currentPlaylist gives ERROR_SAVING rather than an exception.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Handles ACTION_CANCEL at once instead of queueing it: stops the
     * running loader and expander and then the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker. Cancelling
        // therefore only sets volatile fields that the worker reads.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // super queues every intent, including ACTION_CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so a loader that is writing a file is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }
}
