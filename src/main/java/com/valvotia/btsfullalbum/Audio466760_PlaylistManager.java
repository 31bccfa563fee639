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
 * A service that manages Playlists. Loading, expanding and saving.
 * 
 * @see Playlist
 *
 */
public class Audio466760_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the status prefs file name all derive from this prefix, so changing
	 * it also renames the prefs file and loses the stored status.
	 */
	private static final String ACTION_PREFIX = "com.example.btsfullalbum.Audio466760.";
	
	// The extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.example.btsfullalbum.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.";

	/**
	 * Action broadcast when the Manager has finished loading a playlist.
	 * The loaded playlist is available from {@link #getLastPlaylist()}.
	 * This Intent will always have the EXTRA_PLAYLIST_ID and EXTRA_FILENAME extras on it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	
	/**
	 * Action broadcast when the Manager has NOT loaded a playlist. 
	 * This Intent will always have the EXTRA_STATUS and EXTRA_FILENAME extras on it.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Action broadcast to when a Playlist has been expanded.
	 * The expanded playlist is available from {@link #getLastPlaylist()}.
	 * This Intent will always have the EXTRA_PLAYLIST_ID extra on it.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	
	/**
	 * Action broadcast to when a Playlist has been saved.
	 * This Intent will always have the EXTRA_FILENAME extra on it.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	
	/**
	 * Action broadcast to when there has been an error on a Playlist operation.
	 * This Intent will always have the EXTRA_STATUS extra with it. It might
	 * also have EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

	/**
	 * Static so it outlives each service instance. EXPAND and SAVE read it, so they only work
	 * after a load or expand in the same process.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, so once cancelled, every later load or expand handled by this
	 * instance reports cancelled. A new instance starts false.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Empty ctor need by Android when creating the Service.
	 */
	public Audio466760_PlaylistManager() {
		super("Audio466760_PlaylistManager");
	}

	/**
	 * Builds a load playlist Intent.
	 * @param context - your context.
	 * @param playlistFilename - the playlist filename.
	 * @return the intent to load a playlist.
	 */
	static Intent buildLoadIntent(final Context context, final String playlistFilename) {
		final Intent theIntent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audio466760_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero means never stale. Leaving the extra out would give the one day default in
		// onHandleIntent instead.
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}
	
	/**
	 * Convenience function to load a playlist from the local saved file.
	 * @param theFilename - the filename.
	 * @param maxAgeMillisecs - max age in millisecs when we should consider
	 * the playlist saved on the device to be stale.
	 * If this value is 0 or less, then the playlist is never stale
	 * and so it will always be returned even if it is very old.
	 * @return the playlist or null if not found or we couldn't load it.
	 */
	private Playlist loadPlaylist(final String theFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Create the loader.
		loader = new Playlist.PlaylistLoader();
		
		// Then load the thing.
		try {
			// Get the age.
			final long now = System.currentTimeMillis();
			// The current time is taken before the open, so the age includes the time spent
			// opening.
			loader.open(this, theFilename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long savedAt = loader.savedAtMillis;
				// With maxAgeMillisecs 86400000 (one day), a file saved 90000000 ms ago is
				// stale. A negative age, meaning it was saved in the future, is also treated
				// as stale.
				final long thePlaylistAgeMillisecs = now - savedAt;
				if (maxAgeMillisecs > 0) {
					// Only check for stale if the maxAgeMilliSec is > 0.
					// Otherwise, a playlist may never be stale.
					if (thePlaylistAgeMillisecs < 0 || thePlaylistAgeMillisecs > maxAgeMillisecs) {
						// Stale.
						setStatus(PlaylistStatus.STALE);
						// The caller then broadcasts PLAYLIST_NOT_LOADED with status STALE.
						return null;
					}
				}
				
				// Only if not cancelled.
				playlist = loader.readPlaylist(this);
				// FRESH is set only after readPlaylist returns. If it throws IOException, the
				// status becomes ERROR_LOADING instead.
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the playlist to the audio service.
				AudioService.onPlaylistLoaded(
						playlist
						);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay above the IOException one, because FileNotFoundException is
			// a subclass and would never be reached otherwise.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Convenience function to read the 
	 * playlist manager status from the shared prefs.
	 * @param theContext the ContextWrapper
	 * @return PlaylistStatus saved in the playlist manager shared preferences or UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper theContext) {
		PlaylistStatus thePlaylistStatus = PlaylistStatus.UNKNOWN;
		// This prefs name must match the one used in setStatus.
		final SharedPreferences prefs = theContext.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Set it.
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a name that is not a constant, so renaming a constant breaks
				// reads of values already stored.
				thePlaylistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return thePlaylistStatus;
	}
	
	public static String getActionPrefix() {
		// The common stem of every action and broadcast name in this class.
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Set the last playlist.
	 * @param thePlaylist the Playlist.
	 */
	static void setLastPlaylist(final Playlist thePlaylist) {
		Audio466760_PlaylistManager.lastPlaylist = thePlaylist;
	}

	/**
	 * Save the playlist to the file.
	 * @param topPlaylist - the top-level playlist.
	 * @param playlistFilename - the filename to save the playlist to.
	 */
	private void savePlaylist(final Playlist topPlaylist, final String playlistFilename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (topPlaylist != null && playlistFilename != null &&
				!"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist to the filename.
			loader = new Playlist.PlaylistLoader(topPlaylist);
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that it has been saved.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				
				// Returning here means the error path below runs only on an invalid argument or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Function to set the Status, both 
	 * for the instance and in the shared prefs.
	 * @param status - the Status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// Set it in the prefs too.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save it in here. 
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the static status readers see the new value
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that we've had an error.
	 * @param theFilename the playlist filename or null.
	 * @param thePlaylistId the playlist ID or null.
	 */
	private void broadcastError(final String theFilename, final String thePlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (theFilename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, theFilename);
		}
		if (thePlaylistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Get the last Playlist that was either loaded or expanded.
	 * It is saved when a broadcast of one of those occurs and 
	 * you can call it from the UI.
	 * @return the last Playlist that was either expanded or loaded via a broadcast or null if none.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Tells you if the specified context is expanding or not.
	 * @param theContext the ContextWrapper
	 * @return true if it is, else false.
	 */
	static boolean isExpanding(final ContextWrapper theContext) {
		final PlaylistStatus thePlaylistStatus = readStatus(theContext);
		boolean result = false;
		if (thePlaylistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Tells you if the specified context is currently
	 * busy which means either loading or expanding.
	 * We will use the shared prefs to check this.
	 * @param theContext The context to test for.
	 * @return true if busy, else false.
	 */
	static boolean isBusy(final ContextWrapper theContext) {
		// SAVING does not count as busy. Because status is persisted, a process killed mid-load
		// still reads as busy until the next setStatus.
		final PlaylistStatus thePlaylistStatus = readStatus(theContext);
		boolean result = false;
		if (thePlaylistStatus == PlaylistStatus.LOADING ||
				thePlaylistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Tells you if there is expanding going on or saving, which
	 * are different things.
	 * @param theContext ContextWrapper to check from.
	 * @return true if that's the case.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper theContext) {
		boolean result = false;
		final PlaylistStatus thePlaylistStatus = readStatus(theContext);
		if (thePlaylistStatus == PlaylistStatus.SAVING ||
				thePlaylistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it must be set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// We shouldn't cancel the loader in the middle of a save.
		boolean shouldCancel = true;
		if (status==PlaylistStatus.SAVING) {
			shouldCancel = false;
		}
		
		// The loader is cancelled by writing its state field, while the builder has its own
		// cancel().
		if (loader != null && (loader.isPending() || loader.isRunning()) && shouldCancel) {
			// Apply the cancellation signal.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (builder != null) {
			// Cancel that too.
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle an Intent coming our way wanting to do some work in the background.
	 */
	@Override
	protected void onHandleIntent(final Intent theIntent) {
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isBusy reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				// We have a filename and an max age to use.
				final String filename = 
						theIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = 
						theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load, so a playlist loaded just before a cancel is dropped
					// and never broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(builder != null && builder.isCancelled()) ) {
						// Cancelled during the Load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast an error that the load was cancelled.
						broadcastError(filename, null);
						return;
					}
					
					// Do it after we've loaded it to make sure.
					if (playlist != null) {
						// Its good, broadcast it out.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save it here as the last playlist returned via a broadcast.
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					} else {
						// Not loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why the load failed, for example NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// Bad filename. error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// We expect some Extra data.
				final Playlist topPlaylist = lastPlaylist;
				String topPlaylistId = null;
				
				if (topPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					// Remember the ID.
					topPlaylistId = topPlaylist.id;
				}
				
				// Load the resources.
				final int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				
				// Find out if we want to save or not.
				final boolean saveNow = !"".equals(filename) &&
						theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, topPlaylist.id);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel
						// it while tracks are being added.
						builder = new Playlist.PlaylistBuilder(this, topPlaylist.id, topPlaylist.title);
						// Read the track arrays.
						final String[] filenames = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descResId);
						final String[] trackTypes = res.getStringArray(typesResId);
						
						// Copy over attributes we need.
						builder.source = topPlaylist.source;
						builder.shuffleMode = topPlaylist.shuffleMode;
						builder.repeatMode = topPlaylist.repeatMode;
						builder.activityClass = topPlaylist.activityClass;
						
						expandedPlaylist = builder.addTracks(filenames, 
								titles, 
								descriptions, 
								trackTypes).build();
					}
				}
				
				// Catches a cancel that arrived during addTracks or build.
				if (builder != null && builder.isCancelled()) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, topPlaylistId);
					return;
				}
				
				// Only do this if the playlist wasn't cancelled.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Tell the audio service about the expanded playlist
					// and broadcast that we've been expanded.
					AudioService.onPlaylistExpanded(
							expandedPlaylist
							);
					// Its good, broadcast it out.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save it here as the last playlist returned via a broadcast.
					lastPlaylist = expandedPlaylist;
					// Remember the expanded playlist Id only.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				
					// The save follows the broadcast, so status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveNow) {
						// Save the expanded playlist.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, topPlaylistId);
					return;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever was most recently loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				// Save the last playlist.
				savePlaylist(
						lastPlaylist,
						theIntent.getStringExtra(EXTRA_FILENAME)
						);
			}
		}
	}
	
	/**
	 * Here, we will do something with the {@link Intent} so that
	 * we know to cancel things. Right now, we respond to ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(final Intent theIntent, final int flags, final int startId) {
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as the intent arrives. Handling it in
				// onHandleIntent would wait until the current job finished.
				cancelled = true;
				// Apply cancellation to the builder and the loader.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping leads to onDestroy, which applies the cancellation again unless a save
				// is running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(theIntent, flags, startId);
	}

}
