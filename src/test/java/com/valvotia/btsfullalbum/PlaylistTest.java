/*
 * Exercises Playlist's order and navigation rules, its lookups, saving and loading through
 * PlaylistLoader, expansion from resource arrays, and AudioItem's parcel round trip. Most tests
 * build the same five-track list of four assets and a live stream. They walk it with advance and
 * previous, which return false when the order offers nothing further under the repeat mode.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The list, shuffle, repeat and advance rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist fiveTracks(final Playlist.ShuffleMode shuffle, final Playlist.RepeatMode repeat) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "key", "title");
		// The modes are set on the builder before build, so the list is made in them.
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		return builder.addTracks(new String[] {"a", "b", "c", "d", "http://127.0.0.1/e"},
				new String[] {"A", "B", "C", "D", "E"}, new String[] {"", "", "", "", ""},
				new String[] {"asset", "asset", "asset", "asset", "live"}).build();
	}

	/** Advances MANUAL until the end of the order and returns the indexes visited. */
	private List<Integer> playThrough(final Playlist playlist) {
		final List<Integer> visited = new ArrayList<Integer>();
		visited.add(playlist.getCurrentIndex());
		// Only OFF lists are walked here, where advance returns false past the last track of the
		// order and ends the loop.
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		return visited;
	}

	@Test
	public void shuffleKeepsCurrentTrackFirstAndPlaysEachOnce() {
		final Playlist playlist = fiveTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		// SHUFFLE plus shuffle() reorders only the play order: index 2 is visited first, and
		// getItem(2) is still C.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		final List<Integer> visited = playThrough(playlist);
		assertEquals(2, (int) visited.get(0));
		// Five distinct indexes in five visits means every track plays exactly once.
		assertEquals(5, new HashSet<Integer>(visited).size());
		assertEquals(5, visited.size());
		assertEquals("C", playlist.getItem(2).title);
		// Back in SEQUENTIAL, the order from 0 is the list order again.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(0);
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), playThrough(playlist));
	}

	@Test
	public void repeatModesAtTrackEndAndListEnd() {
		final Playlist off = fiveTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(4);
		// OFF at the last track: an AUTOMATIC advance fails and leaves the index at 4; previous at
		// 0 fails too.
		assertFalse(off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(4, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());

		final Playlist one = fiveTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats on AUTOMATIC and stays at 1, but a MANUAL advance still moves on to 2.
		assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		final Playlist all = fiveTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(4);
		// ALL_TRACKS wraps both ways: from 4 an advance goes to 0, and from 0 previous goes back
		// to 4.
		assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(4, all.getCurrentIndex());
	}

	@Test
	public void lookupsAndSamePlaylist() {
		final Playlist playlist = fiveTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(4, playlist.indexOfUri("http://127.0.0.1/e"));
		// indexOf matches the uri and title but not the description: a different description still
		// finds 3, while a different title gives -1.
		assertEquals(3, playlist.indexOf(new AudioItem("d", "D", "x", AudioItem.TrackType.ASSET)));
		assertEquals(-1, playlist.indexOf(new AudioItem("d", "other", "", AudioItem.TrackType.ASSET)));
		assertFalse(playlist.isValidIndex(5));
		assertNull(playlist.getItem(-1));
		assertTrue(playlist.getItem(4).trackType.isLive());
		// The same id means the same playlist whatever the shuffle mode; a different id does not.
		assertTrue(playlist.isSamePlaylist(fiveTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF)));
		assertFalse(playlist.isSamePlaylist(new Playlist.PlaylistBuilder(context, "other", "t").build()));
	}

	@Test
	public void saveThenLoadGivesTheSameList() throws Exception {
		final Playlist saved = fiveTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		saved.setCurrentIndex(3);
		saved.getItem(0).artist = "artist";
		// Saved with SHUFFLE, current index 3 and an artist set after building, to check that each
		// one survives the file.
		new Playlist.PlaylistLoader(saved).save(context, "Audio466760_playlist.json");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "Audio466760_playlist.json");
		final Playlist loaded = loader.readPlaylist(context);
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertTrue(AudioItem.isSame(saved.getItem(i), loaded.getItem(i)));
			assertEquals(saved.getItem(i).trackType, loaded.getItem(i).trackType);
		}
		assertEquals("artist", loaded.getItem(0).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// Six MANUAL steps from index 3 under ALL_TRACKS run past the end; matching indexes at
		// every step show the loaded list follows the same shuffled order.
		for (int i = 0; i < 6; i++) {
			assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
			saved.advance(Playlist.AdvanceReason.MANUAL);
			loaded.advance(Playlist.AdvanceReason.MANUAL);
		}
	}

	@Test
	public void expandableListsAndPlaylistFiles() {
		// The album's resource arrays expand: row 0 is a local asset titled Track 1, and row 2 is
		// Audio466760_track3.wav.
		assertTrue(Playlist.isExpandable(context, R.array.Audio466760_track_types,
				R.array.Audio466760_track_files));
		final Playlist expanded = new Playlist.PlaylistBuilder(context).addTracks(context,
				R.array.Audio466760_track_files, R.array.Audio466760_track_titles,
				R.array.Audio466760_track_descriptions, R.array.Audio466760_track_types).build();
		assertEquals("Track 1", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isLocalAsset());
		assertEquals("Audio466760_track3.wav", expanded.getUri(2));
		// A playlist-type track whose file cannot be found makes build return null instead of a
		// list.
		assertNull(new Playlist.PlaylistBuilder(context).addTracks(new String[] {"missing.m3u"},
				new String[] {""}, new String[] {""}, new String[] {"playlist"}).build());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		final AudioItem item = new AudioItem("http://127.0.0.1/s", "T", "D", AudioItem.TrackType.LIVE);
		// location is set outside the constructor, so the copy must carry it across the parcel
		// too.
		item.location = "http://127.0.0.1/status";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so it is rewound to 0 before reading.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSame(item, copy));
		assertEquals(item.location, copy.location);
		// A live http item counts as cacheable and playable but not as a local asset.
		assertTrue(copy.isCacheable() && copy.isPlayable() && !copy.isLocalAsset());
	}
}
