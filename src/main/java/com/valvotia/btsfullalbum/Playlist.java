/*
 * Holds an album's tracks in a fixed list plus a current index, and walks them with advance and
 * previous along a play order: the saved shuffle order in SHUFFLE mode, or a fresh 0..n-1 list
 * otherwise. PlaylistBuilder gathers the tracks from an album's resource arrays, expanding M3U
 * playlist entries read from assets or the web, and can be cancelled from another thread through
 * its volatile state. PlaylistLoader writes a playlist to a private JSON file and reads it back;
 * open must succeed before readPlaylist, which works on the JSON that open parsed.
 */
package com.valvotia.btsfullalbum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An album's list of {@link AudioItem}s with its current index, shuffle order and modes.
 * Items keep their list index; the shuffle order only decides which index comes next.
 * Built by {@link PlaylistBuilder}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

	/** SEQUENTIAL plays in list order, SHUFFLE in the order {@link #shuffle()} made. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * OFF stops after the last track of the order, ONE_TRACK repeats the current track at its
	 * end, ALL_TRACKS goes from the last track of the order back to the first.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Where a playlist came from: the screens build theirs automatically from resources. */
	public enum PlaylistSource { AUTOMATIC }

	/** Why {@link #advance(AdvanceReason)} is called: the user (MANUAL) or a track end. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** The track type, in a track_types array, of an entry that is a playlist file to expand. */
	private static final String TYPE_PLAYLIST = "playlist";

	/** The storage key, e.g. "Audio466760/playlist_894736_495624_466760": the playlist's identity. */
	public String id;
	public String title;
	/** The asset folder the asset uris are relative to; null or empty for the assets' root. */
	public String folder;
	public PlaylistSource source;
	/** The class name of the screen that owns the playlist. */
	public String activityClass;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player state the screens show for this list; the service sets it. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Fixed at construction: no method here adds or removes tracks, so list indexes and the
	 * indexes held in order stay meaningful.
	 */
	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: list indexes. */
	private List<Integer> order;
	/** -1 when no track is selected. */
	private int currentIndex;

	/**
	 * A new list starts on track 0, or -1 when empty, in list order; for example three tracks give
	 * order [0, 1, 2]. Shuffling is left to shuffle().
	 */
	private Playlist(final String id, final String title, final List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
		order = sequentialOrder();
	}

	/**
	 * Tells whether an album's list must be expanded by its PlaylistManager: it has an entry of
	 * type "playlist" (a playlist file whose lines become the tracks).
	 * @param context a context.
	 * @param typesRes the album's track_types array.
	 * @param filesRes the album's track_files array.
	 * @return true if expandable.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, and a playlist entry with an empty file name does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of tracks.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * @param index a list index.
	 * @return true if there is a track at that index.
	 */
	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @param index a list index.
	 * @return the track or null if the index is not valid.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @param index a list index.
	 * @return the uri of the track or null if the index is not valid.
	 */
	public String getUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * @return the current list index, -1 if none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param index the list index to make current; an invalid one is ignored.
	 */
	public void setCurrentIndex(final int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/**
	 * @param index a list index.
	 * @return true if it is the current (valid) index.
	 */
	public boolean isCurrentIndex(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * @return the current track or null.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @param item a track.
	 * @return the first list index holding the same track ({@link AudioItem#isSame}), or -1.
	 */
	public int indexOf(final AudioItem item) {
		// Linear scan; with duplicates the lowest index wins.
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param uri a track uri.
	 * @return the first list index whose track has that uri, or -1.
	 */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks without a uri are skipped, and a null argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two playlists are the same playlist when they have the same id (storage key), whatever
	 * their tracks: a saved, loaded or expanded copy of a list is the same playlist.
	 * @param other a playlist or null.
	 * @return true if the same playlist.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		// With a null id only the same object counts as the same playlist.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Makes a new random play order. The current track stays current and comes first in it, so
	 * the rest of the list follows in random order. The list indexes do not change.
	 */
	public void shuffle() {
		final List<Integer> newOrder = sequentialOrder();
		Collections.shuffle(newOrder);
		// With no current track the new order stays fully random.
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove(Object), which removes the value, where
			// remove(int) would remove by position. For example four tracks, current 2 and
			// shuffled [3, 0, 2, 1] give [3, 0, 1] and then [2, 3, 0, 1].
			newOrder.remove(Integer.valueOf(currentIndex));
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	/**
	 * Moves to the next track in the play order (list order in SEQUENTIAL mode). At a track's
	 * end (AUTOMATIC) ONE_TRACK stays on the current track. After the last track ALL_TRACKS goes
	 * back to the first; otherwise the index stays and false is returned.
	 * With no current track the first of the order becomes current.
	 * @param reason MANUAL (next button) or AUTOMATIC (track end).
	 * @return true if there is a track to play now.
	 */
	public boolean advance(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		final List<Integer> playOrder = playOrder();
		// No current track: start at the head of the order, whatever the reason or repeat mode.
		if (!isValidIndex(currentIndex)) {
			currentIndex = playOrder.get(0);
			return true;
		}
		// Only a track end repeats one track; the next button still moves on in ONE_TRACK mode.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// A current index missing from the order gives -1, so the next step picks the first of the
		// order. For example, with order [2, 3, 0, 1] and current 0 the position is 2, so 1
		// becomes current; from 1 the order ends, where ALL_TRACKS goes to 2 and OFF returns
		// false.
		final int position = playOrder.indexOf(currentIndex);
		if (position + 1 < playOrder.size()) {
			currentIndex = playOrder.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in the play order. Before the first track ALL_TRACKS goes to
	 * the last; otherwise the index stays and false is returned.
	 * @return true if the index moved.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		final List<Integer> playOrder = playOrder();
		// -1 when there is no current track or it is not in the order; that case goes to the last
		// track of the order just as ALL_TRACKS does. ONE_TRACK plays no part here.
		final int position = playOrder.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = playOrder.get(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || position < 0) {
			currentIndex = playOrder.get(playOrder.size() - 1);
			return true;
		}
		return false;
	}

	private List<Integer> playOrder() {
		// In SHUFFLE mode this is the live order list itself, not a copy; the callers here only
		// read it.
		return shuffleMode == ShuffleMode.SHUFFLE ? order : sequentialOrder();
	}

	private List<Integer> sequentialOrder() {
		final List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			list.add(i);
		}
		return list;
	}

	/**
	 * Builds a Playlist from an album's resource arrays, expanding its "playlist" entries (a
	 * playlist file among the assets, or at a web address) into the tracks they list.
	 * Cancellable from another thread while it adds tracks.
	 */
	public static class PlaylistBuilder {

		/**
		 * PENDING until the first addTracks, RUNNING while adding, then FINISHED on build, FAILED
		 * on a read error or CANCELLED.
		 */
		private enum BuilderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public String id;
		public String title;
		public PlaylistSource source;
		public String activityClass;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the adding loops at their
		 * next check.
		 */
		private volatile BuilderState state = BuilderState.PENDING;

		/**
		 * @param context used to read resources and asset playlist files.
		 */
		public PlaylistBuilder(final Context context) {
			this.context = context;
		}

		/**
		 * @param context used to read asset playlist files.
		 * @param id the playlist id (storage key).
		 * @param title the playlist title.
		 */
		public PlaylistBuilder(final Context context, final String id, final String title) {
			this.context = context;
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of an album's four resource arrays.
		 * @return this builder.
		 * @see #addTracks(String[], String[], String[], String[])
		 */
		public PlaylistBuilder addTracks(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry; types are "asset", "remote", "live" or "playlist". A
		 * "playlist" entry is an M3U file (an asset path, or an http(s) address) whose lines
		 * become tracks: "#EXTINF:length,title" gives the title of the uri on the next line; a
		 * uri with "://" is a remote file, any other an asset. A file that cannot be read makes
		 * {@link #build()} return null.
		 * @return this builder.
		 */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// Only PENDING moves to RUNNING; a builder that is cancelled, failed or built keeps
			// its state, and the loop below then adds nothing.
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			// Runs over files; titles, descriptions and types are read at the same index and must
			// be at least as long.
			for (int i = 0; i < files.length && state == BuilderState.RUNNING; i++) {
				if (TYPE_PLAYLIST.equals(types[i])) {
					try {
						// Every track of the file gets this entry's description; the entry's title
						// is not used.
						addPlaylistFile(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						// FAILED ends the loop and makes build() return null, so the tracks added
						// so far are never built.
						state = BuilderState.FAILED;
					}
				} else {
					// Upper-casing with Locale.US maps "remote" to REMOTE whatever the device
					// locale; an unknown type makes valueOf throw IllegalArgumentException, which
					// is not caught here.
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
							AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			return this;
		}

		private void addPlaylistFile(final String file, final String description) throws IOException {
			// A "://" in the entry means a URL to open; anything else is an asset path.
			final InputStream in = file.contains("://") ?
					new URL(file).openStream() : context.getAssets().open(file);
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				String line;
				// The state is rechecked on every line, so a cancel stops a long file partway.
				while ((line = reader.readLine()) != null && state == BuilderState.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Takes the text after the first comma, so "#EXTINF:215,Song" gives
						// "Song"; without a comma indexOf is -1 and the whole trimmed line becomes
						// the title.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(line, title != null ? title : line, description,
								line.contains("://") ?
										AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
						// Reset so that a uri without its own #EXTINF line is titled by the uri
						// itself, not by an earlier title.
						title = null;
					}
				}
			} finally {
				// Closed even when a cancel or a read error ends the loop.
				in.close();
			}
		}

		/**
		 * @return the playlist (shuffled when its mode is SHUFFLE), or null if cancelled or a
		 * playlist file could not be read.
		 */
		public Playlist build() {
			if (state == BuilderState.CANCELLED || state == BuilderState.FAILED) {
				return null;
			}
			// FINISHED also keeps later addTracks calls from adding anything.
			state = BuilderState.FINISHED;
			// A copy, so the built playlist does not share its list with the builder.
			final Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.source = source;
			playlist.activityClass = activityClass;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The constructor gives list order, and shuffle keeps the current track 0 at the
				// front.
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stops adding tracks; {@link #build()} then returns null. */
		public void cancel() {
			// Overrides any state, even FINISHED, so a later build() returns null.
			state = BuilderState.CANCELLED;
		}

		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to, and loads it from, a JSON file in the app's private storage
	 * (Context.openFileOutput), e.g. "Audio466760_playlist.json". The file holds the save time,
	 * the playlist's fields, modes, current index, shuffle order and tracks, so saving then
	 * loading gives the same list. Cancelled by setting {@link #state} to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by open and readPlaylist.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened or saved file was saved (System.currentTimeMillis()). */
		public long savedAtMillis;

		private Playlist playlist;
		/**
		 * Filled by open and read by readPlaylist; null until open has parsed a file.
		 */
		private JSONObject json;

		/** A loader to {@link #open} a saved playlist. */
		public PlaylistLoader() {
		}

		/**
		 * @param playlist the playlist to {@link #save}.
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads a saved file and its save time into {@link #savedAtMillis}. Does nothing once
		 * cancelled.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if it cannot be read or is not a saved playlist.
		 */
		public void open(final Context context, final String filename) throws IOException {
			// A cancelled loader reads nothing and stays CANCELLED.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// Reads the whole file into memory before parsing.
					while ((count = in.read(buffer)) > 0) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedAtMillis is treated as not a saved playlist: its
				// JSONException becomes an IOException below.
				savedAtMillis = json.getLong("savedAtMillis");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * @return the playlist of the opened file, or null if cancelled.
		 * @throws IOException if the file does not hold a valid playlist.
		 */
		public Playlist readPlaylist(final Context context) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return null;
			}
			try {
				final JSONArray jsonItems = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < jsonItems.length(); i++) {
					final JSONObject jsonItem = jsonItems.getJSONObject(i);
					// uri, title, description, trackType, album, artist, year and location are all
					// required; a missing one throws JSONException.
					final AudioItem item = new AudioItem(jsonItem.getString("uri"),
							jsonItem.getString("title"), jsonItem.getString("description"),
							AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
					item.album = jsonItem.getString("album");
					item.artist = jsonItem.getString("artist");
					item.year = jsonItem.getString("year");
					item.location = jsonItem.getString("location");
					items.add(item);
				}
				// id, title, folder and activityClass are optional and come back as null when
				// absent.
				final Playlist loaded = new Playlist(json.optString("id", null),
						json.optString("title", null), items);
				loaded.folder = json.optString("folder", null);
				// save writes a null source with put, which org.json treats as removing the key,
				// so a missing key means null here.
				loaded.source = json.has("source") ?
						PlaylistSource.valueOf(json.getString("source")) : null;
				loaded.activityClass = json.optString("activityClass", null);
				// An unknown mode or track type name makes valueOf throw IllegalArgumentException,
				// caught below and rethrown as an IOException.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray jsonOrder = json.getJSONArray("order");
				loaded.order = new ArrayList<Integer>();
				for (int i = 0; i < jsonOrder.length(); i++) {
					loaded.order.add(jsonOrder.getInt(i));
				}
				// Set directly rather than through setCurrentIndex, so a saved -1 for no current
				// track survives; neither it nor order is checked against the items.
				loaded.currentIndex = json.getInt("currentIndex");
				state = LoaderState.FINISHED;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the current time as its save time.
		 * @throws IOException if it cannot be written.
		 */
		public void save(final Context context, final String filename) throws IOException {
			// save has no CANCELLED check and writes whatever the state.
			state = LoaderState.RUNNING;
			try {
				final JSONObject out = new JSONObject();
				// The time is taken before writing, so it is set even if the write then fails.
				savedAtMillis = System.currentTimeMillis();
				out.put("savedAtMillis", savedAtMillis);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("source", playlist.source != null ? playlist.source.name() : null);
				out.put("activityClass", playlist.activityClass);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				// The shuffle order is saved even in SEQUENTIAL mode, so switching back to SHUFFLE
				// after loading finds the same order.
				out.put("order", new JSONArray(playlist.order));
				final JSONArray jsonItems = new JSONArray();
				for (final AudioItem item : playlist.items) {
					jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year)
							.put("location", item.location).put("trackType", item.trackType.name()));
				}
				out.put("items", jsonItems);
				// MODE_PRIVATE replaces any earlier file of that name.
				final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// UTF-8 matches the decoding in open.
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				state = LoaderState.FINISHED;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
