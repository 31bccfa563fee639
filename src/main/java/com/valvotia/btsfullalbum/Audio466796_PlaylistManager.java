/*
 * Handles playlist load, expand and save requests one at a time on a background worker. Each
 * step's status goes into shared preferences, so other components can poll it through readStatus
 * and the is* helpers. Loading reads a saved playlist and rejects it when it is older than the
 * allowed age; expanding rebuilds the current playlist with tracks from string-array resources and
 * can then save it; saving writes the current playlist to a file. The loaded or expanded playlist
 * sits in a static field shared with callers, and each outcome is announced by a local broadcast.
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

/**
 * IntentService runs onHandleIntent on one worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields are the ones both sides touch.
 */
public class Audio466796_PlaylistManager extends IntentService {

    /**
     * Broadcast names below are built from this same prefix, which getActionPrefix exposes to
     * callers.
     */
    private static final String ACTION_PREFIX ="com.example.btsfullalbum.Audio466796.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.example.btsfullalbum.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Names the preference file holding the single "STATUS" key; setStatus writes it and
     * readStatus reads it.
     */
    static final String STATUS_PREF_NAME = "com.example.btsfullalbum.Audio466796.PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_PROBLEM_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and every save, so after a save it refers to the loader that wrote
     * the file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request; the load and expand branches check it and report cancellation
     * instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single intent or service instance; load and expand write
     * it, expand and save read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio466796_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the maximum age used when a load intent carries no age
     * extra.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio466796_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent accepts a save of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    public Audio466796_PlaylistManager() {
        super("Audio466796_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // stop any current loading or expanding
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the calling thread before the intent joins the worker queue, so it can interrupt
        // work already in progress. The intent still goes to super and later reaches
        // onHandleIntent, which ignores it.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day, whereas createLoadIntent always
                // sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins even if a playlist
                    // was read.
                    if(cancelled 
                            || (playlistLoader!=null && playlistLoader.isCancelled())
                            || (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(p!=null) {
                        // notify listeners the playlist is available
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers that react to the broadcast find the new
                        // playlist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on a playlist loaded earlier; without one it fails at once.
                Playlist p = currentPlaylist;
                if(p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = p.id;
                // Each id defaults to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null and passes this check. For example, with no filename
                // and the flag true, saveAfterExpanding is true and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    Resources r = getResources();
                    if(r != null) {
                        // The builder keeps the current playlist's id and title, and the settings
                        // copied below keep source, shuffle, repeat and activity class, so only
                        // the tracks change.
                        playlistExpander = new Playlist.PlaylistBuilder(this,
                                p.id,
                                p.title
                                );
                        String[] pathNames = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId); 
                        String[] trackTypeStrings = r.getStringArray(trackTypesResId);
                        playlistExpander.source = p.source;
                        playlistExpander.shuffleMode = p.shuffleMode;
                        playlistExpander.repeatMode = p.repeatMode;
                        playlistExpander.activityClass = p.activityClass;
                        expandedPlaylist = playlistExpander
                                .addTracks(
                                        pathNames,
                                        titles,
                                        descriptions,
                                        trackTypeStrings
                                        )
                                .build();
                    }
                }
                // A cancel that reached the builder during addTracks or build takes precedence
                // over any playlist it returned.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // notify listeners the playlist is expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Saving starts only after the EXPANDED broadcast, so status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left; savePlaylist reports an
                // error if there is none.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure and records the reason through setStatus. Only a fresh read
     * notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before opening, so the time spent opening is not counted in the age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // When the loader fails without throwing, the status stays LOADING.
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                p = null;
            } else {
                long age = now - playlistLoader.savedAtMillis;
                // With the default one-day limit, a save from 90,000,000 ms ago is stale. A
                // negative age, meaning a save time in the future, is stale too, and a maxAge of 0
                // or less skips the check.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    // playlist too old
                    p = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException e) {
            p = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            p = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null or empty filename or a missing playlist is reported without touching the loader.
        if(p==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the saving loader in the shared field lets a cancel request mark it, whereas
        // onDestroy skips it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(p);
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a broadcast that follows reports this status. commit writes
     * synchronously, so a readStatus issued right after returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Leaves out the filename and playlist id extras when they are null, so receivers should test
     * for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_PROBLEM_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
