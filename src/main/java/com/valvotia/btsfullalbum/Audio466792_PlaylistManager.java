/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved file through
 * Playlist.PlaylistLoader, rejects it when too old, and stores it in the static currentPlaylist.
 * An expand builds a new playlist from four string-array resources on top of that playlist, and
 * may then save it. Each step records a PlaylistStatus in a field and in shared preferences, so
 * the static helpers can query progress from any context. A cancel intent is acted on as soon as
 * it arrives.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466792_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file that holds the last status under the STATUS key; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME          = "com.example.btsfullalbum.Audio466792.PlaylistManager";
    private static final String STATUS              = "STATUS";
    private static final String PREFIX              = "com.example.btsfullalbum.Audio466792.PlaylistManager.";

    /**
     * Intent extra keys used both in request intents and in the broadcasts sent back.
     */
    public static final String FILENAME             = "com.example.btsfullalbum.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID         = "com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID        = "com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID  = "com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID   = "com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID          = "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";    
    public static final String STATUS_EXTRA         = "com.example.btsfullalbum.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_MILLISECS    = "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Local broadcast actions; every failure, whether for load, expand or save, goes out as
     * BROADCAST_ERROR with the status name attached.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.example.btsfullalbum.Audio466792.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.btsfullalbum.Audio466792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.example.btsfullalbum.Audio466792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.example.btsfullalbum.Audio466792.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.example.btsfullalbum.Audio466792.PlaylistManager.broadcast.ERROR";
    
    private static final String ACTION_LOAD   = "com.example.btsfullalbum.Audio466792.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.btsfullalbum.Audio466792.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.example.btsfullalbum.Audio466792.PlaylistManager.action.SAVE";
    /**
     * Public, unlike the other actions, so callers can build a cancel intent; onStartCommand acts
     * on it before it reaches the worker queue.
     */
    public  static final String ACTION_CANCEL = "com.example.btsfullalbum.Audio466792.PlaylistManager.action.CANCEL";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * updates these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio466792_PlaylistManager() {
        super("Audio466792_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it without
        // a null check.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a loader alone while status is SAVING; otherwise a pending or running load is
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            
            // The default of 86400000 ms is 24 hours; a value of 0 or less turns the staleness
            // check in loadPlaylist off.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            
            // A missing or empty filename fails at once, before any loader is created, with status
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

            // Cancelled while loading
            if (cancelled || (loader != null && loader.isCancelled()) 
                          || (expander != null && expander.isCancelled())) {
                // Checked before the null test, so a playlist read just before a cancel is neither
                // stored nor announced.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist != null) {
                // Broadcast results
                Intent loadedBroadcast = new Intent();
                loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
                // see the new playlist.
                currentPlaylist = playlist;
                loadedBroadcast.putExtra(FILENAME, filename);
                loadedBroadcast.putExtra(PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedBroadcast);
            }
            else {
                // The requested playlist was not found, could not be read, or is stale.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
                // an exception.
                notLoadedBroadcast.putExtra(STATUS_EXTRA, status.name());
                notLoadedBroadcast.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedBroadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so a concurrent setCurrentPlaylist cannot change which playlist
            // this expansion builds on.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // Id of the playlist being expanded, used in error broadcasts
                final String playlistId           = playlist.id;

                // Missing ids default to 0; Resources.getStringArray throws NotFoundException for
                // an id with no array, so callers must supply all four.
                final int    filesResId           = intent.getIntExtra   (FILES_RES_ID,        0);
                final int    titlesResId          = intent.getIntExtra   (TITLES_RES_ID,       0);
                final int    descriptionsResId    = intent.getIntExtra   (DESCRIPTIONS_RES_ID, 0);
                final int    trackTypesResId      = intent.getIntExtra   (TRACK_TYPES_RES_ID,  0);
                final String filename             = intent.getStringExtra(FILENAME);
                // An empty filename turns saving off; a null filename with the flag set reaches
                // savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding   = "".equals(filename) 
                        ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Held in the field so a cancel arriving on the main thread can reach the
                        // builder while addTracks or build runs.
                        this.expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
                        final String[] files             = resources.getStringArray(filesResId);
                        final String[] titles            = resources.getStringArray(titlesResId);
                        final String[] descriptions      = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes        = resources.getStringArray(trackTypesResId);                           
                        // Carries source, shuffle, repeat and activity settings over, so the
                        // expanded playlist keeps the current one's behaviour.
                        this.expander.source             = playlist.source;
                        this.expander.shuffleMode        = playlist.shuffleMode;
                        this.expander.repeatMode         = playlist.repeatMode;
                        this.expander.activityClass      = playlist.activityClass;
                        expandedPlaylist                 = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Catches a cancel that arrived during addTracks or build; it wins even when a
                // playlist was produced.
                if (this.expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // Notify the service of the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist only after a successful, uncancelled expansion,
                    // and before the broadcast goes out.
                    currentPlaylist = expandedPlaylist;            
                    expandedBroadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedBroadcast);

                    // The expanded broadcast has already gone out, so a save failure here yields a
                    // separate error broadcast and ERROR_SAVING status.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } 
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else     {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist is now; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and ends in exactly one broadcast:
     * PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path calls this directly while its status is still
        // EXPANDED.
        this.setStatus(PlaylistStatus.SAVING);

        // Start saving playlist to disk
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            // Broadcast save success
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException; the success path returns earlier.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on cancel, failure, staleness or read error; the status set here is what the
     * caller's NOT_LOADED broadcast reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playList = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open, so time spent opening the file does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // These states return null without changing the status, which stays LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Cancelled or failed while loading
                return playList; // null
            }

            // Make sure playlist isn't stale.
            final long age = now - loader.savedAtMillis;
            // Example: now = 10000, savedAtMillis = 4000, maxAgeMillis = 5000 gives age 6000 >
            // 5000, so STALE. A negative age, meaning a save time later than now, counts as stale
            // too.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Read only after the age check passes, so a stale file's tracks are never parsed.
            playList = loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist only after a fresh, complete read.
            AudioService.onPlaylistLoaded(playList);
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; a missing file is an expected
            // case and prints no stack trace.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playList;
    }

    /**
     * Reads the persisted status, so callers outside this service see progress; with nothing
     * stored yet the answer is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, 
                                                                                 MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, which setStatus
            // guarantees by writing status.name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, 
                                                                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, 
                                         Audio466792_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);  // Always load playlist
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers only read shared preferences, so they report the last status even when no
     * service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers always call setStatus before broadcastError.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename   != null) { 
            intent.putExtra(FILENAME,    filename);   
        }
        if (playlistId != null) { 
            intent.putExtra(PLAYLIST_ID, playlistId); 
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field for this instance's broadcasts and the preference copy for
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                edit.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this takes effect at once, even while
        // onHandleIntent is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel a running load/save and expansion
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy once the queue is done, which cancels the loader and
            // expander again if they are still running.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent receives it later and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
