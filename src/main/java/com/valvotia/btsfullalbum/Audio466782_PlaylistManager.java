/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to shared
 * preferences through setStatus, so other components can poll it with the static readStatus
 * helpers. Loading and expanding replace the static sharedPlaylist before their success broadcast,
 * and expand and save both start from that field, so a playlist must be loaded or set first. A
 * cancel request is acted on in onStartCommand on the main thread, where it raises volatile flags
 * that the worker checks after loading or building.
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

public class Audio466782_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use the separate EXTRA_PREFIX, so
	 * receivers must read extras with these exact keys.
	 */
	private static final String ACTION_PREFIX = "com.example.btsfullalbum.Audio466782.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
	
	private static final String EXTRA_PREFIX = "com.example.btsfullalbum.PlaylistManager."; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int arithmetic; it applies
	 * only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * ACTION_PREFIX without its trailing dot, giving
	 * "com.example.btsfullalbum.Audio466782.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio466782_PlaylistManager() {
		super("Audio466782_PlaylistManager"); //$NON-NLS-1$
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; PlaylistStatus.valueOf expects a name written by
	 * setStatus and throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			ps = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ps;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. For example,
	 * a file saved 25 hours ago with the one-day default gives elapsed 90,000,000 > 86,400,000, so
	 * the status becomes STALE. A savedAtMillis later than now gives a negative elapsed time and
	 * is also stale. When the loader is cancelled or has failed, no status is set here, and the
	 * status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long elapsedMillis = currentTimeMillis - playlistLoader.savedAtMillis;
				if (maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the caller stores it in
					// sharedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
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
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				// Broadcast that a playlist has been saved.
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			} catch (IOException e) { e.printStackTrace(); }
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING. Otherwise a pending or running loader
		// or expander is marked cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * commit() writes synchronously, so the stored status is already updated before any broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;
		String playlistId = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent always passes 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the cancel flag, the loader or the expander; any
					// one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that a new playlist has been loaded.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers that call getSharedPlaylist
							// get the new playlist.
							sharedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
							
						} else {
							// Broadcast that a playlist was not loaded.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set during loading, such as STALE or NOT_FOUND,
							// or LOADING when the loader stopped without setting one.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = sharedPlaylist;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					// All four array resource ids are expected in the intent; 0 is only the
					// fallback read when an extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "" does not equal null; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					Resources res = null;
					if (cancelled) { // Solo se quiere cancelar la expansión.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if ((res = getResources()) != null) {
						// The builder reuses the existing id and title, and the lines below copy
						// source, shuffle, repeat and activity class, so receivers can match the
						// result to the old playlist.
						playlistExpander = new Playlist.PlaylistBuilder(this, existingPlaylist.id, existingPlaylist.title);
						String[] addedFilenames = res.getStringArray(filesResId);
						String[] addedTitles = res.getStringArray(titlesResId);
						String[] addedDescriptions = res.getStringArray(descriptionsResId);
						String[] addedTrackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.source = existingPlaylist.source;
						playlistExpander.shuffleMode = existingPlaylist.shuffleMode;
						playlistExpander.repeatMode = existingPlaylist.repeatMode;
						playlistExpander.activityClass = existingPlaylist.activityClass;
						playlist = playlistExpander.addTracks(addedFilenames, addedTitles, addedDescriptions, addedTrackTypes).build();
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) { // Se quiere cancelar la expansión.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as sharedPlaylist below does.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast that a playlist was expanded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast, and
						// the save below reads it from the local variable.
						sharedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
						
						// Saving runs only after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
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
				// Saves whatever is currently shared; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				playlist = sharedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, so a cancel takes effect at once
	 * instead of waiting behind queued work. The cancel intent is still passed to super, queued,
	 * and ignored by onHandleIntent. The cancelled flag is never cleared, but it belongs to this
	 * instance only, so a later start after destruction begins with it false.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Sends the current status name, plus the filename or playlist id when the caller supplies
	 * one.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error.
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}
	

}
