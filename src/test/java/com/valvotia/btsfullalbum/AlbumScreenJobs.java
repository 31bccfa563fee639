/*
 * Runs the album screen through its user-facing jobs on Robolectric: listing and playing rows,
 * keeping shuffle and repeat modes, refreshing, saving and reloading the list, sharing, track info
 * lookups, rotation, setting sounds and caching. Each test opens screens through TestDevice and
 * drives them with clicks, menu items and dialogs. It then calls device.run so posted work,
 * services and broadcasts finish before it asserts. Every opened screen is recorded so close can
 * stop them all. Lists of web tracks are written with saveList before open, so the screen loads
 * them instead of expanding the assets.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The jobs of ../shared/screen-jobs.md on an album screen opened from the home screen; each
 * screen's test names its album. Each album's first entry is an M3U asset of one track ("Track
 * 1") that the screen's manager expands, so rows read "Track 1", "Track 2", …; web tracks reach
 * the screen as a list its manager saved and loads.
 */
abstract class AlbumScreenJobs {
  private static final String APP = TestDevice.APP;

  /**
   * setUp makes a new one for every test.
   */
  TestDevice device;
  /**
   * The screen the test is driving. It is reassigned on every open and rotation, and the row, text
   * and menu helpers read it.
   */
  Activity screen;

  abstract String album();

  /**
   * Holds the controller of every screen opened, so close can pause and stop each one even when a
   * test opened several.
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  /** Opens the album from the home screen; close stops it. */
  private Activity open() throws Exception {
    final Activity opened = device.openAlbum(album());
    screens.add(device.screen);
    return opened;
  }

  @Before
  public void setUp() throws Exception {
    // Every media source reports a 60000 ms length and no preparation delay, so playback starts
    // within device.run without a real file.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    device = new TestDevice();
    // On Wi-Fi, where a downloaded copy counts as complete; the cache maps are static, as in a
    // process: each test starts from none.
    shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Clears the map of the same cache file PlaylistAdapter reads, so no cache state carries over
    // from an earlier test.
    AudioCacheService.putCache("audio_cache.dat", null);
  }

  @After
  public void close() {
    // The support library's LocalBroadcastManager outlives a test: the screens must leave it.
    for (final ActivityController<?> opened : screens) {
      // Pausing and then stopping, in lifecycle order, is what makes each screen unregister its
      // receivers.
      opened.pause().stop();
    }
    device.stop();
  }

  private AudioService service() {
    return device.service(AudioService.class);
  }

  private View row(final int index) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measures and lays out the list on a 480 by 800 area so the layout manager creates row views.
    // A row outside that area comes back null.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    return list.getLayoutManager().findViewByPosition(index);
  }

  private String text(final int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Selects a row menu entry of group for track index, as the row's context menu does. */
  private void rowMenu(final int group, final int index) throws Exception {
    // The item id carries the row index and the group id carries the action, the same convention
    // PlaylistAdapter uses for row menus.
    final RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    device.run();
  }

  private void option(final int id) throws Exception {
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    device.run();
  }

  private String rowTitle(final int index) {
    return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
  }

  private String listFile() {
    // The file the screen's manager saves its list in: album x gives x_playlist.json.
    return album() + "_playlist.json";
  }

  /** Saves a list of this album (same id) holding web tracks, as its manager saves it. */
  private void saveList(final String... typesAndUris) throws Exception {
    // Arguments come in type and URI pairs. ("remote", a, "live", b) gives two tracks, a remote
    // "Web 0" and a live "Web 1". An odd trailing argument is dropped by the integer division.
    final int n = typesAndUris.length / 2;
    final String[] uris = new String[n];
    final String[] titles = new String[n];
    final String[] types = new String[n];
    for (int i = 0; i < n; i++) {
      types[i] = typesAndUris[2 * i];
      uris[i] = typesAndUris[2 * i + 1];
      titles[i] = "Web " + i;
    }
    // substring(5) needs an album name of at least five characters. The list is saved under
    // listFile, so the next open loads it.
    new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(device.app, album() + "/playlist_894736_495624_"
        + album().substring(5), "").addTracks(uris, titles, titles, types).build()).save(device.app, listFile());
  }

  @Test
  public void listsPlaysAndReconnects() throws Exception {
    screen = open();
    // The expected row count is the length of the album's <album>_track_titles string array.
    final int size = screen.getResources().getStringArray(
        screen.getResources().getIdentifier(album() + "_track_titles", "array", screen.getPackageName())).length;
    assertEquals(size, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Track 1", rowTitle(0));
    assertEquals("Track 2", rowTitle(1));

    row(0).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertEquals("Track 1", text(R.id.track_title));
    // Only the current row gets a state icon; row 1's empty image is PlaylistAdapter's mark 0.
    assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
    assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the seek bar listener directly, as if the user dragged to 5000 ms. TimeFormat turns 5
    // s into "0:05".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
    assertEquals("0:05", text(R.id.time_current));

    screen.findViewById(R.id.prev).performClick();
    screen.findViewById(R.id.next).performClick();
    device.run();
    assertEquals("Track 2", service().getCurrentItem().title);
    // A screen opened again shows the playing service's track, then the paused one's.
    screen = open();
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    screen.findViewById(R.id.pause).performClick();
    device.run();
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    screen = open();
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    // After stop the service has no current track, so going to it only shows a toast.
    option(R.id.stop);
    assertTrue(service().isStopped());
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    // The stop button stops what a row plays.
    row(0).performClick();
    device.run();
    screen.findViewById(R.id.stop).performClick();
    device.run();
    assertTrue(service().isStopped());
  }

  @Test
  public void shuffleAndRepeatModesAreKept() throws Exception {
    screen = open();
    // One shuffle click turns shuffle on. Two repeat clicks step the repeat mode to ALL_TRACKS,
    // and then the options menu switches it to single.
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    option(R.id.repeat_mode_single);

    screen = open();
    // A real MenuBuilder inflated from the options menu lets onPrepareOptionsMenu set the checked
    // states, which the new screen reads from the service.
    final Menu menu = new MenuBuilder(screen);
    screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    option(R.id.shuffle_mode_off);
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    // The saved list makes row 0 a web row, so the refresh shows its effect when that row turns
    // back into "Track 1".
    saveList("remote", "http://127.0.0.1:1/a.mp3");
    screen = open();
    assertEquals("Web 0", rowTitle(0));
    final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // The refresh item's action view stays expanded while the manager works and collapses once
    // device.run lets it finish.
    assertTrue(refresh.isActionViewExpanded());
    device.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("Track 1", rowTitle(0));
  }

  /** Stops the screen (it saves its list), then restarts it with the saved list aged and edited. */
  private void stopAndRestart(final long age) throws Exception {
    // The file is deleted first, so the file read below can only come from the save this stop
    // makes.
    device.app.deleteFile(listFile());
    device.screen.pause().stop();
    device.run();
    final File file = device.app.getFileStreamPath(listFile());
    final JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // Moves the save time back by age milliseconds, so the list looks that much older when it is
    // loaded.
    saved.put("savedAtMillis", saved.getLong("savedAtMillis") - age);
    // The changed title on item 1 tells a loaded list apart from a freshly expanded one.
    saved.getJSONArray("items").getJSONObject(1).put("title", "Saved title");
    Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
    device.screen.restart().resume();
    device.run();
  }

  @Test
  public void savesTheListWhenStoppedAndLoadsItOnRestartWithinItsMaxAge() throws Exception {
    screen = open();
    stopAndRestart(0);
    assertEquals("Saved title", rowTitle(1));
    // Older than a day: the album is expanded anew.
    stopAndRestart(2 * 86400000L);
    // 2 * 86400000 ms is two days, past the one-day limit, so row 1 reads "Track 2" again instead
    // of "Saved title".
    assertEquals("Track 2", rowTitle(1));
  }

  @Test
  public void sharesListeningTo() throws Exception {
    screen = open();
    final String title = "Track 1";
    // Group 4 is the row menu's share action. It starts an ACTION_SEND whose text is the
    // listening_to string with the track title.
    rowMenu(4, 0);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(screen.getString(R.string.listening_to, title), sent.getStringExtra(Intent.EXTRA_TEXT));
    option(R.id.share);
    sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(screen.getString(R.string.listening_to, title), sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  /** OK on the info dialog, as the user closes it. */
  private void closeInfo() throws Exception {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    device.run();
  }

  private String infoTitle() {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
  }

  @Test
  public void showsTrackInfo() throws Exception {
    // The returned URLs are what the saved list holds. The status page parses to bitrate 128 and
    // the song "Some Song".
    final String remote = device.serve("/remote.mp3", "audio/mpeg", new byte[] {0});
    final String live = device.serve("/live", "audio/mpeg", new byte[] {0});
    device.serve("/7.html", "text/html", "<body>3,1,9,50,4,128,Some Song</body>".getBytes("UTF-8"));
    // Registered with an empty header map because RemoteInfoTask opens the URL with one, and the
    // data source must match for the shadow to return the artist.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
        android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
    screen = open();
    final String asset = ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
        .getAdapter()).getItem(0)).title;
    // Group 6 is the info action. runUntil waits until the info dialog is showing with its views
    // built.
    rowMenu(6, 0);
    device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals(asset, infoTitle());
    closeInfo();

    saveList("remote", remote, "live", live);
    screen = open();
    // Row 0 is now the remote track, so the lookup reads its tags and the dialog shows the
    // registered artist.
    rowMenu(6, 0);
    device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals("Some Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text))
        .getText().toString());
    closeInfo();
    // Robolectric's showDialog prepares a managed dialog only when it first creates it (a device
    // prepares it on every show), so each lookup here is the first on its screen.
    screen = open();
    rowMenu(6, 1);
    device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    // The live row's dialog title is the item title, then a blank line, then the song from the
    // status page.
    assertEquals("Web 1" + System.getProperty("line.separator") + System.getProperty("line.separator")
        + "Some Song", infoTitle());
    final String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text))
        .getText().toString();
    assertTrue(status, status.contains("128"));
    // The fields survive a rotation.
    rotate();
    device.run();
    assertTrue(infoTitle().contains("Some Song"));
  }

  /** Turns the screen (see TestDevice.rotate). */
  private void rotate() {
    // The old controller is taken out before rotating, so close does not try to stop the destroyed
    // screen.
    screens.remove(device.screen);
    screen = device.rotate();
    screens.add(device.screen);
  }

  @Test
  public void aRotationKeepsThePausedTrackTheListAndAPendingLookup() throws Exception {
    // TestDevice sets up the paused track, the list and a pending lookup, then rotates. The info
    // dialog showing "Track 1" afterwards shows that the lookup survived the rotation.
    screen = device.turnAPausedScreenAndAPendingLookup(album());
    screens.add(device.screen);
    assertEquals("Track 1", infoTitle());
  }

  @Test
  public void failedLookupsToastOrShowTheItem() throws Exception {
    // No status page is served in this test, so the live track's lookup fails and the dialog falls
    // back to the item's title.
    final String live = device.serve("/dead", "audio/mpeg", new byte[] {0});
    saveList("live", live);
    screen = open();
    rowMenu(6, 0);
    device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals("Web 0", infoTitle());
    closeInfo();
    // The failed address is not asked again: the dialog shows at once.
    rowMenu(6, 0);
    assertEquals("Web 0", infoTitle());
    // A progress dialog with no pending lookup ends in the toast.
    screen.showDialog(3);
    device.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setsSoundsAfterPermissions() throws Exception {
    screen = open();
    // With storage permission denied, the sound action on row 0 asks for it with request code 2.
    shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    rowMenu(2, 0);
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    // A denied answer must not start SetRingtoneService.
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(device.app).getNextStartedService());
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With permission granted, group 3 on row 1 sets the alarm sound straight away.
    rowMenu(3, 1);
    // SetRingtoneService set the track as the alarm sound.
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    saveList("live", "http://127.0.0.1:1/live");
    screen = open();
    // A live stream cannot be copied, so the alarm action only shows a toast naming the sound.
    rowMenu(3, 0);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  /**
   * Long-presses a row as the user does and chooses the item of group choose, if offered.
   * @return the cache groups the row's menu offered.
   */
  private List<Integer> cacheMenu(final int index, final int choose) throws Exception {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // createContextMenu runs the row's listener, so the menu holds the screen's items followed by
    // the cache items, just as a long press does.
    row(index).createContextMenu(menu);
    final List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == choose) {
        screen.onContextItemSelected(menu.getItem(i));
      }
      // Groups 11 and up are the cache items; they are collected in the order the adapter added
      // them.
      if (menu.getItem(i).getGroupId() >= 11) {
        groups.add(menu.getItem(i).getGroupId());
      }
    }
    device.run();
    return groups;
  }

  private void offers(final int index, final Integer... groups) throws Exception {
    // Rebuilds the menu until its cache groups equal the expected groups exactly and in the same
    // order, because the cache state changes while device work runs.
    device.runUntil(() -> cacheMenu(index, 0).equals(Arrays.asList(groups)));
  }

  @Test
  public void cachesWebTracksThroughTheCacheService() throws Exception {
    final String remote = device.serve("/cached.mp3", "audio/mpeg", new byte[] {1, 2, 3});
    // Two URLs for the same file, the second made distinct by a query string, give two separate
    // cache entries.
    saveList("remote", remote, "remote", remote + "?2");
    screen = open();
    // An uncached track offers download-and-play and download. Choosing 11 both plays the track
    // and downloads it.
    assertEquals(Arrays.asList(11, 12), cacheMenu(0, 11));
    device.runUntil(() -> service().isPlaying() && device.service(AudioCacheService.class).isDownloaded(remote));
    // Playing and downloaded: pause, stop and reset progress.
    offers(0, 16, 17, 18);
    cacheMenu(0, 16);
    assertTrue(service().isPaused());
    // Paused with a complete file: play, reset progress and delete.
    offers(0, 15, 18, 19);
    cacheMenu(0, 18);
    assertEquals(0, service().getCurrentPosition());
    cacheMenu(0, 15);
    assertTrue(service().isPlaying());
    cacheMenu(0, 17);
    assertTrue(service().isStopped());
    cacheMenu(1, 12);
    // Downloaded but not playing: start playing and delete. Deleting returns the row to the
    // uncached offers.
    offers(1, 14, 19);
    cacheMenu(1, 19);
    offers(1, 11, 12);
  }
}
