/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. Intents reach onStartCommand, and
 * onPlayIntent either starts a track or, when the wanted list is missing, fires the album's load
 * PendingIntent and waits. PlaylistManager worker threads then reach the static instance through
 * adopt, which either starts that pending play on the main thread or swaps in a refreshed copy of
 * the current list. playTrack prepares asynchronously, onPrepared starts playback, and
 * onCompletion advances or stops. Every state, title, position and error change goes out as a
 * local broadcast.
 */
package com.valvotia.btsfullalbum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer, started by the album screens' intents
 * and bound by them through {@link ServiceBinder} (with the START action, which only binds). Every
 * change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The player state a screen shows; also kept on {@link Playlist#playbackState}. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Every action, extra and broadcast name below is this application id plus a fixed suffix,
	 * such as .audio.action.PLAY.
	 */
	private static final String PREFIX = BuildConfig.APPLICATION_ID;
	private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + ".audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	/** The cache file the screens switch AudioCacheService to; it holds the downloaded copies. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, null when the service is not running. */
	private static volatile AudioService instance;

	/**
	 * The track a pending auto start plays once the playlist it waits for arrives (see
	 * PLAYLIST_LOAD_INTENT). Screens reset it to 0 whenever they hand over a list.
	 */
	public int startIndex;

	/**
	 * Read on worker threads through isAwaiting; cleared by stop(), by a failed load intent and by
	 * a manager failure broadcast.
	 */
	private volatile boolean autoStart;
	/**
	 * null matches whatever playlist arrives next; otherwise only a playlist with this id starts
	 * the pending play.
	 */
	private volatile String pendingPlaylistId;
	private BroadcastReceiver managerReceiver;
	/**
	 * volatile because adopt may replace it from a worker thread.
	 */
	private volatile Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from the last play intent's extra, kept when the extra is absent, and echoed in every
	 * state broadcast.
	 */
	private int playerType;
	private boolean streaming;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Moves a pending auto start from the manager's worker thread onto the main thread, where the
	 * player is driven.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// ---- The playlist managers' calls (from their worker threads) ----

	/**
	 * Called by a PlaylistManager on its worker thread after loading a playlist.
	 * @param loadedPlaylist the playlist loaded.
	 * @see #adopt(Playlist)
	 */
	static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		adopt(loadedPlaylist);
	}

	/**
	 * Called by a PlaylistManager on its worker thread after expanding a playlist.
	 * @param expandedPlaylist the playlist the manager expanded.
	 * @see #adopt(Playlist)
	 */
	static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		adopt(expandedPlaylist);
	}

	/**
	 * A pending auto start (see PLAYLIST_LOAD_INTENT) waiting for this playlist plays its
	 * startIndex in it, on the main thread.
	 * Otherwise, when the service runs and holds the same playlist (same id) with other contents,
	 * it takes the new one if that has tracks, keeping the track it is on current (looked up by
	 * {@link AudioItem#isSame}, then by uri). An empty playlist, another playlist or no running
	 * service changes nothing.
	 */
	private static void adopt(final Playlist newPlaylist) {
		// instance is read once, so onDestroy nulling it meanwhile cannot leave the later lines
		// with null.
		final AudioService service = instance;
		if (service == null || newPlaylist == null || newPlaylist.size() == 0) {
			return;
		}
		if (service.isAwaiting(newPlaylist)) {
			service.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread, because stop() or a failure broadcast may
					// clear autoStart between the post and the run.
					if (service.isAwaiting(newPlaylist)) {
						service.autoStart = false;
						service.setPlaylist(newPlaylist);
						service.playTrack(service.startIndex);
					}
				}
			});
			return;
		}
		final Playlist current = service.playlist;
		// The same object needs no swap; a list with another id is not a refresh of the current
		// one.
		if (current == null || current == newPlaylist || !current.isSamePlaylist(newPlaylist)) {
			return;
		}
		final AudioItem currentItem = current.getCurrentItem();
		if (currentItem != null) {
			int index = newPlaylist.indexOf(currentItem);
			// When neither lookup finds the current track, -1 is what setCurrentIndex receives.
			if (index == -1) {
				index = newPlaylist.indexOfUri(currentItem.uri);
			}
			newPlaylist.setCurrentIndex(index);
		}
		// The MediaPlayer is not touched; only the list object is swapped, carrying the same
		// playback state.
		newPlaylist.playbackState = current.playbackState;
		service.playlist = newPlaylist;
	}

	private boolean isAwaiting(final Playlist arrived) {
		// With pendingPlaylistId "a", a playlist with id "b" does not match, while one with id "a"
		// does.
		return autoStart && (pendingPlaylistId == null || pendingPlaylistId.equals(arrived.id));
	}

	// ---- Service ----

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so adopt can reach the service as soon as it exists.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O; IMPORTANCE_LOW keeps the player
		// notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing; START_NOT_STICKY means the system does
		// not recreate the service after killing it.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// A track plays only when previous() or advance() reports that the current index
			// moved.
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unregisterManagerReceiver();
		instance = null;
		super.onDestroy();
	}

	private void onPlayIntent(Intent intent) {
		// Without an index extra, the current track is used, or 0 when there is no list yet.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
				playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Missing means no list yet, or a different id was asked for; a null id with a list
		// already loaded counts as present.
		boolean missing = playlist == null
				|| playlistId != null && !playlistId.equals(playlist.id);
		if (missing && loadIntent != null) {
			// The album's manager loads the list; onPlaylistLoaded then plays the track.
			startIndex = index;
			autoStart = true;
			pendingPlaylistId = playlistId;
			watchManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setNowPlayingText(title);
			}
			try {
				// If the PendingIntent was cancelled, nothing will arrive, so the wait ends at
				// once with an error broadcast.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				autoStart = false;
				sendError();
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Resuming requires Paused state, the same index and the same track at that index;
		// anything else restarts the track from the start through playTrack.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playTrack(index);
	}

	/**
	 * Drops a pending auto start when the album's manager reports that it could not load.
	 * @param managerPrefix the manager's getActionPrefix(), which ends in "PlaylistManager.".
	 */
	private void watchManager(String managerPrefix) {
		// Only one manager is watched at a time; a new wait drops the previous receiver.
		unregisterManagerReceiver();
		if (managerPrefix == null) {
			return;
		}
		// A prefix ending in PlaylistManager. gives the actions
		// PlaylistManager.broadcast.PLAYLIST_NOT_LOADED and PlaylistManager.broadcast.ERROR.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (autoStart) {
					autoStart = false;
					sendError();
				}
				// The first report ends the watch, whether or not a play was still pending.
				unregisterManagerReceiver();
			}
		};
		broadcastManager.registerReceiver(managerReceiver, filter);
	}

	private void unregisterManagerReceiver() {
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	// ---- Playing ----

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// The old player is always released first, so at most one MediaPlayer exists.
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		// The index and item are set before TRACK_CHANGED goes out, so receivers read the new
		// track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(item.title);
		player = new MediaPlayer();
		// The partial wake lock keeps the CPU running while playback continues with the screen
		// off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(item);
		} catch (IOException e) {
			// A data source that cannot be opened goes through onError, which stops the service
			// and broadcasts the error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		setState(PlaybackState.Preparing);
		// Playback starts later, in onPrepared; until then the state is Preparing.
		player.prepareAsync();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(item.title)
				.setOngoing(true)
				.build());
	}

	/**
	 * An asset track comes from the playlist's folder in the assets, a downloaded one from its
	 * copy in AudioCacheService, any other from the network.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isLocalAsset()) {
			String folder = playlist.folder;
			// With folder album1 and uri 01.mp3 the asset path is album1/01.mp3; an empty or null
			// folder leaves the uri as it is.
			AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ?
					item.uri : folder + "/" + item.uri);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// MediaPlayer has taken the descriptor by now, so it is closed here.
			fd.close();
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// A downloaded copy is used only while its file still exists; otherwise the uri is
		// streamed.
		String cachedPath = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
		if (cachedPath != null && new File(cachedPath).exists()) {
			player.setDataSource(cachedPath);
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat and shuffle rules choose the next track; none
	 * stops the player.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat and shuffle rules, where the next-track
		// intent passes MANUAL.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		sendError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Ignored while Preparing or Stopped, so player is only paused once it has started.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Clearing autoStart keeps a list still loading from starting playback after a stop.
		autoStart = false;
		releasePlayer();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		// stopSelf leads to onDestroy, which clears instance.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Mirrored on the playlist so screens reading the list see the same state.
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// null becomes "", so getNowPlayingText never returns null.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError() {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error));
		broadcastManager.sendBroadcast(intent);
	}

	// ---- What the screens call ----

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Hands the service a list; what plays changes only with the next play intent. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Whether a pending auto start plays startIndex when its playlist arrives. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** @return true while a prepared track is playing or paused. */
	public boolean hasCurrentTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** @return true when the current track comes from the network. */
	public boolean isStreaming() {
		return streaming;
	}

	/** @return the current track's position in ms, or -1 when there is no track. */
	public int getCurrentPosition() {
		// The state guard matters because player is null once stopped.
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	/** @return the current track's length in ms, or -1 when there is no track. */
	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	/** @return the track last started, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** @return the title of the track being played or loaded, or "". */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Seeks the current track to ms and broadcasts the new position. */
	public void seekTo(int ms) {
		// Ignored without a prepared track, so no position broadcast goes out then.
		if (hasCurrentTrack()) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a list, SEQUENTIAL and OFF are reported.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no list, the mode is dropped rather than kept for later.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}
}
