/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static cache, and answers each request with a local broadcast. Load reads
 * a saved file through a PlaylistLoader and may reject it as stale. Expand rebuilds the cached
 * playlist with tracks from four string-array resources through a PlaylistBuilder, and can then
 * save it. Save writes the cached playlist, so both expand and save need an earlier load or
 * setCurrentPlaylist. Every state change goes through setStatus, which also persists it so the
 * static query helpers can read it from other components, while cancel requests skip the queue in
 * onStartCommand.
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

/**
 * Service for loading, expanding, and saving audio playlists in worker threads.
 * 
 * Send a service Intent then register for the corresponding response Intent.
 */

public class Audio466783_PlaylistManager extends IntentService
{
	
	/**
	 * Set in onCreate and used for every reply, so replies go only to receivers registered in this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** Cache the loaded Playlist. */
	private static Playlist currentPlaylist;
	
	/** Current loading/expansion state. Used by the UI and also persisted in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set when a cancel request arrives; stops a running loader or expander. */
	private volatile boolean cancelled;
	
	/** Handle to running loader in order to cancel loading. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Handle to running expander in order to cancel expanding. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio466783_PlaylistManager() {
		super("Audio466783_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes this service load the given playlist file.
	 * A maximum age of 0 is passed, so the file's age is not checked.
	 * 
	 * @param context the context
	 * @param filename the filename
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466783_PlaylistManager.class);
	    intent.putExtra(Extras.FILENAME, filename);
	    intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The cache is static, so it outlives each short-lived service instance and can be read or
	 * seeded from other classes as long as the process lives.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress is not cut off; a running
		// expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before any checks, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// A missing extra falls back to one day, while createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				final long maxAgeInMilliseconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				// Cancellation is checked first, so a playlist read before the cancel arrived is
				// discarded, not cached.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					Intent reply = new Intent();
					reply.setAction(Broadcasts.PLAYLIST_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					reply.putExtra(Extras.FILENAME, filename);
					reply.putExtra(Extras.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(reply);
				}
				else {
					Intent reply = new Intent();
					reply.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(Extras.STATUS, status.name());
					reply.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(reply);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the cached playlist, so a load or setCurrentPlaylist must
				// come first; otherwise it ends with ERROR_EXPANDING.
				final Playlist origPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				
				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
		
				// The resource ids default to 0, so the sender must supply all four.
				final int resFilesId          = intent.getIntExtra(Extras.FILES_RES_ID,        0);
				final int resTitlesId         = intent.getIntExtra(Extras.TITLES_RES_ID,       0);
				final int resDescriptionsId   = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int resTrackTypesId     = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID,  0);
				final String filename         = intent.getStringExtra(Extras.FILENAME);
				// A null filename passes this check because "".equals(null) is false, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// Id, title, source, shuffle mode, repeat mode and activity class are
						// copied from the original, so only the track list changes.
						expander = new Playlist.PlaylistBuilder(this, origPlaylist.id, origPlaylist.title);
						String[] files        = resources.getStringArray(resFilesId);
						String[] titles       = resources.getStringArray(resTitlesId);
						String[] descriptions = resources.getStringArray(resDescriptionsId);
						String[] trackTypes   = resources.getStringArray(resTrackTypesId);
						expander.source       = origPlaylist.source;
						expander.shuffleMode  = origPlaylist.shuffleMode;
						expander.repeatMode   = origPlaylist.repeatMode;
						expander.activityClass = origPlaylist.activityClass;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// The status becomes EXPANDED before the reply, and before SAVING if a save
					// follows, so receivers that query it see the finished state.
					setStatus(PlaylistStatus.EXPANDED);
					// This is called with the expanded playlist, before the cache is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);
					Intent reply = new Intent();
					reply.setAction(Broadcasts.PLAYLIST_EXPANDED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					reply.putExtra(Extras.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(reply);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Saves whatever is cached now, which may be null, and that gives ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect during
	 * the running request and does not wait behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// The cancel intent still reaches onHandleIntent afterwards, where it is ignored.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		try
		{
			// The time is taken before opening, so a slow open makes the file look newer, not
			// older.
			final long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				final long age = now - loader.savedAtMillis;
				// With a one-day limit, a file saved 90000000 ms ago gives age above 86400000 and
				// is STALE; a save time in the future also counts as stale, and the playlist is
				// not read at all.
				if (maxAgeInMilliseconds > 0  && (age < 0 || age > maxAgeInMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with a saving loader, which is the one onDestroy spares
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent reply = new Intent();
				reply.setAction(Broadcasts.PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(Extras.FILENAME, filename);
				broadcastManager.sendBroadcast(reply);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves this instance, and the preferences serve other components through
	 * getStatus; commit writes synchronously, so a read right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always included, so receivers can tell which step failed;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent reply = new Intent();
		reply.setAction(Broadcasts.ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(Extras.STATUS, status.name());
		if (filename != null)
		{
			reply.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null)
		{
			reply.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Expansion counts as loading here, so callers treat both as the playlist not yet being ready.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Actions handled by this service. */
	private static final String ACTION_LOAD   = "com.example.btsfullalbum.Audio466783.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.btsfullalbum.Audio466783.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.example.btsfullalbum.Audio466783.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.btsfullalbum.Audio466783.PlaylistManager.action.CANCEL";
	
	/** Shared preferences file and key in which the status is persisted. */
	private static final String PREFS_NAME   = "com.example.btsfullalbum.Audio466783.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Only the broadcast actions are built from this prefix; the extra keys use their own literal
	 * prefix.
	 */
	public static final String getPrefix()
	{
		return "com.example.btsfullalbum.Audio466783.PlaylistManager.";
	}
	
	interface Broadcasts
	{
		public static final String PLAYLIST_SAVED      = getPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_LOADED     = getPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_EXPANDED   = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String ERROR               = getPrefix() + "broadcast.ERROR";
	}
	
	interface Extras
	{
		public static final String FILENAME                 = "com.example.btsfullalbum.PlaylistManager.extra.FILENAME";
		public static final String STATUS                   = "com.example.btsfullalbum.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID              = "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS        = "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID             = "com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID            = "com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID      = "com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID       = "com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING     = "com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	// 24*60*60*1000  = 86400000; // 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
}
