package com.valvotia.btsfullalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a {@link Playlist}. Only the part the PlaylistManagers call is here so far: a loaded or
 * expanded playlist is handed to the running service when it is the playlist the service holds.
 * Playback is another issue's.
 */
public class AudioService extends Service {

	/** The player state a screen shows; also kept on {@link Playlist#playbackState}. */
	public enum PlaybackState { Playing, Paused, Stopped }

	/** The running instance, null when the service is not running. */
	private static volatile AudioService instance;

	private volatile Playlist playlist;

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
	 * When the service runs and holds the same playlist (same id) with other contents, it takes
	 * the new one if that has tracks, keeping the track it is on current (looked up by
	 * {@link AudioItem#isSame}, then by uri). An empty playlist, another playlist or no running
	 * service changes nothing.
	 */
	private static void adopt(final Playlist newPlaylist) {
		final AudioService service = instance;
		if (service == null || newPlaylist == null || newPlaylist.size() == 0) {
			return;
		}
		final Playlist current = service.playlist;
		if (current == null || current == newPlaylist || !current.isSamePlaylist(newPlaylist)) {
			return;
		}
		final AudioItem currentItem = current.getCurrentItem();
		if (currentItem != null) {
			int index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOfUri(currentItem.uri);
			}
			newPlaylist.setCurrentIndex(index);
		}
		newPlaylist.playbackState = current.playbackState;
		service.playlist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
