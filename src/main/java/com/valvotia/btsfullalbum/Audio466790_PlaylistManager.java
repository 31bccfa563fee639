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
 * Service for loading a playlist, optionally expanding it and optionally saving it again.
 *
 * Intent actions specify which operation to perform, and are handled serially in the order they are
 * received. The status of the most recent operation is kept in the shared preferences, where other
 * components can query it.
 */
public class Audio466790_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action, broadcast, extra and preference name below. Senders and
     * receivers must use these constants, because changing it changes every key.
     */
    private static final String PACKAGE = "com.example.btsfullalbum.";

    private static final String ACTION_PREFIX       = PACKAGE + "Audio466790.PlaylistManager.";
    private static final String BROADCAST_PREFIX    = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_EXPANDED
        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED
        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME
        = PACKAGE + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
        = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS
        = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID
        = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS
        = PACKAGE + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID
        = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This is 86,400,000 ms. The int product stays below 2^31, so it is computed without overflow
     * before widening to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;  // 24 hours

    /**
     * getStatus and setStatus must use the same preference file and key for the status to be
     * visible to other components.
     */
    private static final String PREF_PREFIX = PACKAGE + "Audio466790.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the loaded playlist outlives this service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor for this service.
     */
    public Audio466790_PlaylistManager() {
        super("Audio466790_PlaylistManager");
    }

    /**
     * Start loading a playlist.
     *
     * @param context  Context used to start the loading process.
     * @param filename Filename of the playlist to load into memory as the current playlist.
     * @return Intent for loading a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio466790_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Any value <= 0 makes loadPlaylist skip the age check entirely.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // don't throttle loading
        return intent;
    }

    /**
     * Load the playlist file and set up the internal playlist.
     *
     * @param filename Filename from which the playlist will be loaded.
     * @param maxAgeMillisecs Maximum age in milliseconds of the playlist file. If the playlist file
     *        is older than this, it will not be used. If <code>maxAgeMillisecs</code> is <= 0 then this method will load the file regardless of its age.
     * @return Playlist that was loaded, or <code>null</code> if any problem was encountered.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age of
            // the file.
            long nowTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled or failed load leaves the status as the caller set it, and
            // onHandleIntent decides what to report.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // A negative age, where loadedAt is later than now, counts as stale unless the age
            // check is disabled. For example, with a limit of 86,400,000 and an age of 90,000,000,
            // the result is STALE and no playlist.
            long age = nowTime - loader.savedAtMillis;
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Return the status of the most recent playlist manager run.
     *
     * @param context Context in which the status request is executing.
     * @return Status of the playlist currently LOADING, SAVING or EXPANDING, or if none is in
     *         progress the status of the last playlist handled.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no operation has ever stored a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
            = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // The stored text is a PlaylistStatus name written by setStatus. valueOf throws
                // IllegalArgumentException for a name that no longer exists, so renaming a
                // constant affects values already stored.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Return the prefix shared by all actions consumed by this service.
     *
     * @return Constant value.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Save the specified playlist as the current playlist.
     *
     * @param playlist Playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save the playlist as.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // When there is no playlist or no filename, nothing is written and the failure is reported
        // as ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through the loader field so that a cancel or onDestroy can see the
            // operation. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                /* let any interested parties know that we've saved the playlist */
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio466790_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the status of this service.
     *
     * @param status Status for this service.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status, so callers must call
        // setStatus before broadcastError.
        this.status = status;
        SharedPreferences preferences
                = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously. In the shown code setStatus is only reached from
                // onHandleIntent, which runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast information about a bad status and a file that could not be handled.
     *
     * @param filename Name of the file that had the problem, or <code>null</code> if N/A.
     * @param playlistId Playlist identifier of the playlist that had the problem, or
     *        <code>null</code> if N/A.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever the last setStatus stored.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     *
     * @return Current playlist, or <code>null</code> if none is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether the service is currently expanding a playlist.
     *
     * @param context App context in which the check is occurring.
     * @return <code>true</code> if the service is expanding a playlist, else <code>false</code>.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status rather than the instance field, so any component with a
        // context can ask.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the service is currently loading or expanding a playlist.
     *
     * @param context App context in which the check is occurring.
     * @return <code>true</code> if the service is loading or expanding a playlist, else
     *         <code>false</code>.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the service is currently saving or expanding a playlist.
     *
     * @param context App context in which the check is occurring.
     * @return <code>true</code> if the service is saving or expanding a playlist, else
     *         <code>false</code>.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loader work unless the status is SAVING
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Expansion is cancelled whether it is still pending or already running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is set before validation so isLoadingOrExpanding reports busy for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // When the extra is missing, the 24-hour limit applies. createLoadIntent passes 0
                // to disable the limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load because ACTION_CANCEL is handled on
                    // the main thread and can arrive mid-load. It takes precedence over a loaded
                    // playlist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        /* let any interested parties know that we've loaded the playlist */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load, so a
                        // failed load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {

                        /* let any interested parties know that we didn't load the playlist */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING if the loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier load and reports an error if
                // there is none.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = loadedPlaylist.id;
                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            Audio466790_PlaylistManager.EXTRA_FILENAME);
                    // Saving requires the flag and a non-empty filename. A missing filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(Audio466790_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    /* create the playlist expander to use for building the final playlist */
                    Playlist playlist = null;
                    // A cancel that arrived before expansion starts skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(this, loadedPlaylist.id,
                                    loadedPlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is constructed with only the id and name, so the
                            // remaining metadata is copied from the loaded playlist.
                            expander.source = loadedPlaylist.source;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.activityClass = loadedPlaylist.activityClass;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before success so that a cancelled expansion is
                    // neither broadcast nor saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        /* let any interested parties know that we've expanded the playlist */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a successful expansion.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the expanded broadcast. savePlaylist overwrites
                        // EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancels are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without an id stops the service even if intents are still queued, and
                // onDestroy then cancels any remaining loader or expander work.
                stopSelf();  // we handle cancels immediately
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
