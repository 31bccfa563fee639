/*
 * Loads, expands and saves playlists on the IntentService worker thread, and records each stage as
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static status helpers. A load reads a saved file through a PlaylistLoader
 * and keeps it only if it is recent enough. An expand rebuilds the shared static current playlist
 * with tracks taken from string-array resources through a PlaylistBuilder, and can save the result
 * afterwards. A save writes the current playlist to a file. Results go out as local broadcasts
 * carrying the status name, filename or playlist id, and cancel intents are caught in
 * onStartCommand, which sets flags that the worker checks after each long step.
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

public class Audio466794_PlaylistManager extends IntentService {

    /**
     * The broadcast actions below are private and built from this prefix, which getActionPrefix
     * exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.example.btsfullalbum.Audio466794.PlaylistManager.";
    private static final String PREFS_NAME = "com.example.btsfullalbum.Audio466794.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.btsfullalbum.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Only createLoadIntent sets this extra, and it sets it to 0, which turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Key under PREFS_NAME where setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mCancelled;
    
    /**
     * The same field holds the reader during a load and the writer during a save, which is why
     * onDestroy looks at mStatus before cancelling it.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder mPlaylistExpander;

    private LocalBroadcastManager mBroadcastManager;

	/**
	 * Shared by every caller of the static accessors; a successful load or expand replaces it from
	 * the worker thread.
	 */
	private static Playlist sCurrentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio466794_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	sCurrentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than mStatus, so it reflects the last status written even
	 * when no service instance is alive; with no key stored it returns UNKNOWN, and a stored name
	 * that is not a constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public Audio466794_PlaylistManager() {
        super("Audio466794_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A pending or running load is cancelled, but a save is left alone, because during SAVING
    	// this field holds the writer.
    	if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null &&
    			(mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
    		mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null &&
        		(mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
    		mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A load sets LOADING first, so getStatus reports progress while the file is read.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked after the read, so a playlist that was read anyway
	                // is dropped and CANCELLED_LOADING overwrites whatever status loadPlaylist
	                // set.
	                if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
	                		(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                	return;
	                }
	                if (playlist != null) {
	                    broadcastPlaylistLoaded(playlist, filename);
	                } else {
	            		// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE,
	            		// ERROR_LOADING, or still LOADING when the loader reported cancelled or
	            		// failed without throwing.
	            		Intent notLoadedIntent = new Intent();
	            		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
	                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    mBroadcastManager.sendBroadcast(notLoadedIntent);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// The static field is copied to a local so a concurrent setCurrentPlaylist cannot
            	// swap the playlist partway through the expansion.
            	Playlist currentPlaylist = sCurrentPlaylist;
        		String currentPlaylistId = null;
            	if (currentPlaylist != null) {
            		currentPlaylistId = currentPlaylist.id;
	            	// A missing extra leaves 0 here, and getStringArray rejects 0 with
	            	// Resources.NotFoundException.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still passes this check; savePlaylist then reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
	            			&& !"".equals(filename);
		            // A cancel that arrives before the build starts skips the resource reads
		            // entirely.
		            if (mCancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
		            } else {
		            	Resources resources = getResources();
		            	if (resources != null) {
		            	   	mPlaylistExpander = new Playlist.PlaylistBuilder(this,
		            	   			currentPlaylist.id, currentPlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Source, shuffle, repeat and activity class are copied from the
							// current playlist so the rebuilt one plays the same way.
							mPlaylistExpander.source = currentPlaylist.source;
							mPlaylistExpander.shuffleMode = currentPlaylist.shuffleMode;
							mPlaylistExpander.repeatMode = currentPlaylist.repeatMode;
							mPlaylistExpander.activityClass = currentPlaylist.activityClass;
							playlist = mPlaylistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
		            	}
		            }
		            // This catches a cancel made through cancel() while addTracks or build was
		            // running on this thread.
		            if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
		               	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		               	broadcastError(null, currentPlaylistId);
		               	return;
		            }
		            // Order matters: status becomes EXPANDED, AudioService is told, the broadcast
		            // replaces the current playlist, and only then does an optional save move the
		            // status on to SAVING and SAVED or ERROR_SAVING.
		            if (playlist != null) {
		               	setStatus(PlaylistStatus.EXPANDED);
		               	AudioService.onPlaylistExpanded(playlist);
	            	   	broadcastPlaylistExpanded(playlist);
		            	if (saveAfterExpanding) {
		            	   	savePlaylist(playlist, filename);
		            	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
		            }
	            } else {
            		// There is no current playlist to expand, so the error carries neither a
            		// filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is current at handling time; a null playlist becomes ERROR_SAVING
            	// in savePlaylist.
            	Playlist playlist = sCurrentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	mCancelled = true;
            	if (mPlaylistLoader != null) {
            		mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (mPlaylistExpander != null) {
            		mPlaylistExpander.cancel();
            	}
        		stopSelf();
            }
        }
		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: with maxAgeMillis 86400000 and a file saved two hours earlier, age is 7200000,
	 * within range, so the status becomes FRESH; a save time later than now gives a negative age
	 * and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Load saved playlist files.
    	Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before open, so time spent opening the file does not add to the
			// age.
			long now = System.currentTimeMillis();
			mPlaylistLoader.open(this, filename);
			// Neither a cancelled nor a failed open sets a status here, so the status stays
			// LOADING.
			if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
				long age = now - mPlaylistLoader.savedAtMillis;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = mPlaylistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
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
	 * A new loader wrapping the playlist replaces mPlaylistLoader, and onDestroy skips it while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	        mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlist, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers get the status name in every case, and the filename and playlist id only when they
	 * are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, mStatus.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent playlistExpandedIntent = new Intent();
		playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before sending, so a receiver that calls
		// getCurrentPlaylist gets the expanded one.
		sCurrentPlaylist = playlist;
		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        mBroadcastManager.sendBroadcast(playlistExpandedIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent playlistLoadedIntent = new Intent();
		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with expansion, the loaded playlist becomes current before receivers are told.
		sCurrentPlaylist = playlist;
		playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        mBroadcastManager.sendBroadcast(playlistLoadedIntent);
	}

}
