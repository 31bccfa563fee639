/*
 * Runs shared LOAD, EXPAND, SAVE and CANCEL tests against one album's PlaylistManager
 * IntentService; a subclass names the album number, the service class and the expected track
 * count. Intents are built with the action and extra names the manager reads and handed to
 * onHandleIntent on the test thread. The main looper is then idled so the LocalBroadcastManager
 * answers reach the receiver registered in setUp. Each test then checks the newest answers in
 * heard and the STATUS string the manager keeps in its shared preferences.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of one album's PlaylistManager, run as the screens start it: an intent handled by the
 * IntentService, answers heard through LocalBroadcastManager. One subclass per manager.
 */
public abstract class PlaylistManagerTestBase {
	/**
	 * Action, broadcast and extra names all start with this prefix, which differs from the app's
	 * package name.
	 */
	private static final String PREFIX = "com.example.btsfullalbum.";
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	private final String album;
	private final Class<? extends IntentService> manager;
	/**
	 * Size of the list after EXPAND with the album's resource arrays; it differs from album to
	 * album.
	 */
	private final int expectedTracks;
	private Context context;
	/**
	 * Every answer, in arrival order; tests read from the end, so earlier answers in the same test
	 * do not get in the way.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();

	protected PlaylistManagerTestBase(final String album, final Class<? extends IntentService> manager,
			final int expectedTracks) {
		this.album = album;
		this.manager = manager;
		this.expectedTracks = expectedTracks;
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			// The filter lists each answer a manager can send; a name left out here would never
			// reach heard.
			filter.addAction(managerPrefix() + "broadcast." + name);
		}
		// The default category is added so that answers carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private String managerPrefix() {
		// For album 466760 this gives com.example.btsfullalbum.Audio466760.PlaylistManager.,
		// ending in a dot that status() strips off to get the preferences name.
		return PREFIX + "Audio" + album + ".PlaylistManager.";
	}

	private Intent intent(final String action, final String filename) {
		// An explicit intent: the action selects the job and the component selects the subclass's
		// manager.
		final Intent intent = new Intent(managerPrefix() + "action." + action, null, context, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private Intent load(final String filename, final long maxAge) {
		// loadFresh passes one day and gets FRESH; loadStale passes 1 ms and gets STALE.
		return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Creates the service as Android does and runs the intent on it, then delivers broadcasts. */
	private IntentService handle(IntentService service, final Intent... intents) throws Exception {
		if (service == null) {
			// Built and created with the first intent as its start intent, as when Android first
			// starts it; a service passed in is reused, so state such as a cancel carries over.
			service = Robolectric.buildService(manager, intents[0]).create().get();
		}
		// onHandleIntent is protected, so reflection calls it directly, running each intent in
		// order on this thread instead of on the service's worker thread.
		final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		for (Intent intent : intents) {
			onHandleIntent.invoke(service, intent);
		}
		// Answers are posted to the main looper; idling it delivers them to heard before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private int array(final String name) throws Exception {
		// Resolves the generated resource id by name, for example R.array.Audio466760_track_files,
		// so one base class serves every album.
		return R.array.class.getField("Audio" + album + "_" + name).getInt(null);
	}

	/** Saves an empty playlist, as a screen's pending playlist before its first expand. */
	private void saveShell(final String filename) throws Exception {
		// An empty list with id Audio<album>/key; LOAD's answer must carry that id back.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(context, "Audio" + album + "/key", "t").build())
				.save(context, filename);
	}

	private Intent last(final String broadcast) {
		// Fails if nothing was heard (index -1 throws) or if the newest answer is a different
		// broadcast.
		final Intent intent = heard.get(heard.size() - 1);
		assertEquals(managerPrefix() + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private String status() {
		// The preferences file is named by the manager prefix without its final dot.
		return context.getSharedPreferences(managerPrefix().substring(0, managerPrefix().length() - 1),
				Context.MODE_PRIVATE).getString("STATUS", null);
	}

	@Test
	public void loadFresh() throws Exception {
		saveShell(FILE);
		handle(null, load(FILE, 86400000L));
		final Intent loaded = last("PLAYLIST_LOADED");
		assertEquals("Audio" + album + "/key", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("FRESH", status());
	}

	@Test
	public void loadStale() throws Exception {
		saveShell(FILE);
		// With a max age of 1 ms, the 10 ms sleep makes the saved file older than allowed.
		Thread.sleep(10);
		handle(null, load(FILE, 1L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadMissingOrUnnamed() throws Exception {
		handle(null, load("missing.json", 0L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// An empty file name produces an ERROR answer, not NOT_FOUND.
		handle(null, load("", 0L));
		assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expand() throws Exception {
		return intent("EXPAND", "expanded.json")
				.putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandWithSave() throws Exception {
		saveShell(FILE);
		// The player holds the list as saved before expanding; it takes the expanded one.
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(new Playlist.PlaylistBuilder(context, "Audio" + album + "/key", "t").build());
		handle(null, load(FILE, 0L), expand());
		assertEquals(expectedTracks, player.getPlaylist().size());
		player.onDestroy();
		// The answer just before PLAYLIST_SAVED is PLAYLIST_EXPANDED, still carrying the id of the
		// loaded empty list.
		assertEquals("Audio" + album + "/key",
				heard.get(heard.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(managerPrefix() + "broadcast.PLAYLIST_EXPANDED", heard.get(heard.size() - 2).getAction());
		assertEquals("expanded.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reading expanded.json back shows the saved file holds every expanded track, not the
		// empty list.
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "expanded.json");
		assertEquals(expectedTracks, loader.readPlaylist(context).size());
	}

	@Test
	public void save() throws Exception {
		saveShell(FILE);
		handle(null, load(FILE, 0L), intent("SAVE", "copy.json"));
		assertEquals("copy.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("SAVED", status());
		assertTrue(context.getFileStreamPath("copy.json").exists());
	}

	@Test
	public void cancel() throws Exception {
		saveShell(FILE);
		handle(null, load(FILE, 0L));
		// A second instance receives CANCEL through onStartCommand, as a start request would
		// arrive, not through onHandleIntent; its next LOAD then answers CANCELLED_LOADING.
		final IntentService service = Robolectric.buildService(manager, load(FILE, 0L)).create().get();
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(service, load(FILE, 0L));
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// An expand after the cancel ends there, with one answer.
		final int answers = heard.size();
		handle(service, expand());
		assertEquals("CANCELLED_EXPANDING", status());
		// The cancel holds on this instance: the expand stops too, with exactly one answer added.
		assertEquals(answers + 1, heard.size());
	}
}
