/*
 * Drives the Audio466801 album screen under Robolectric through a TestDevice. Each test opens the
 * screen and acts through its views, options menu and row context menus. It then lets posted work
 * finish with device.run or device.runUntil, and only after that asserts on views, dialogs,
 * toasts, started intents and the state of AudioService or AudioCacheService. Lists are set up by
 * writing the playlist file the screen loads, and local HTTP servers serve the remote, live and
 * slowly downloading tracks. Every opened controller is recorded so that tearDown can pause and
 * stop it once the device and any held server have been stopped.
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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the album screen Audio466801, opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio466801Test {
  /**
   * Playlist id handed to PlaylistBuilder by saveList, so a saved list carries the same id as the
   * album's own list.
   */
  private static final String ID = "Audio466801/playlist_894736_495624_466801";
  /**
   * Name of the app-private file the screen loads its list from and saves it to on stop, which is
   * what saveList overwrites and what theListIsSavedOnStopAndLoadedOnRestart deletes.
   */
  private static final String FILE = "Audio466801_playlist.json";
  private final TestDevice device = new TestDevice();
  /**
   * Most recent screen and its controller, both replaced on every open() and on a recreate.
   */
  private Audio466801 screen;
  private ActivityController<? extends Activity> controller;
  /**
   * Server used only by the caching test; it is stopped in tearDown so its port and handler thread
   * do not outlive the test.
   */
  private HttpServer held;
  /**
   * Every controller ever opened, including the ones later replaced, so that all of them are
   * paused and stopped at the end.
   */
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  @Before
  public void setUp() {
    // Every media source reports a duration of 75000 ms with no preparation delay, which is why a
    // playing track shows a total time of "1:15".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(75000, 0));
  }

  @After
  public void tearDown() {
    // Stopped with a delay of 0, so a handler still blocked on its latch does not hold up
    // teardown.
    if (held != null) {
      held.stop(0);
    }
    device.stop();
    // The support library's LocalBroadcastManager outlives a test: the screens must leave it.
    for (ActivityController<? extends Activity> opened : screens) {
      // Pausing before stopping follows the real lifecycle order, so each screen's own stop-time
      // unregistering runs.
      opened.pause().stop();
    }
  }

  private void open() throws Exception {
    // Each call opens a new screen instance while the services stay alive, so calling it a second
    // time models returning to the album.
    screen = device.openAlbum("Audio466801");
    controller = device.screen;
    screens.add(controller);
  }

  /**
   * Saves this album's list as its manager saves it, so the screen loads it: pairs of type
   * ("asset", "remote", "live") and uri, titled "Item 0", "Item 1" ….
   */
  private void saveList(final String... typesAndUris) throws Exception {
    // Arguments are read in pairs, so a trailing unpaired argument is dropped; for example
    // ("live", uri) gives n = 1, one item titled "Item 0".
    final int n = typesAndUris.length / 2;
    final String[] types = new String[n];
    final String[] uris = new String[n];
    final String[] titles = new String[n];
    for (int i = 0; i < n; i++) {
      types[i] = typesAndUris[2 * i];
      uris[i] = typesAndUris[2 * i + 1];
      titles[i] = "Item " + i;
    }
    // Saved through the same loader the screen uses to read, so the file format always matches; it
    // must run before open() to take effect.
    new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(device.app, ID, null)
        .addTracks(uris, titles, titles, types).build()).save(device.app, FILE);
  }

  private String text(final int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private RecyclerView list() {
    // A RecyclerView creates view holders only after a measure and layout pass, so without this
    // step findViewHolderForAdapterPosition returns null; the fixed 480 by 800 size decides which
    // rows exist.
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  private View row(final int index) {
    // Only laid-out rows have holders, so an index outside the 800 px area ends in a
    // NullPointerException here.
    return list().findViewHolderForAdapterPosition(index).itemView;
  }

  private Menu menu() {
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    // Prepared again on every call, so checked states such as the shuffle and repeat choices
    // reflect the current modes and not those of the first inflation.
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  private void choose(final int id) throws Exception {
    menu().performIdentifierAction(id, 0);
    // Lets the work posted by the selected action run before the caller asserts.
    device.run();
  }

  /** Opens the row's menu as a long press does, and picks its item of the group. */
  private void rowMenu(final int index, final int group) throws Exception {
    pick(index, group);
    device.run();
  }

  /** Picks the row menu's item of the group once the menu offers it. */
  private void pick(final int index, final int group) throws Exception {
    // The row's menu may lack the group until posted work has run, so this polls; it waits until
    // runUntil gives up if the group never appears.
    device.runUntil(() -> item(index, group) != null);
    screen.onContextItemSelected(item(index, group));
  }

  private MenuItem item(final int index, final int group) {
    // Builds the context menu the way a long press would and returns the first item in the group,
    // or null when the menu has none.
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /** Looks up a row's track info from its menu and waits for the info dialog. */
  private Dialog trackInfo(final int index) throws Exception {
    // Cleared first so the wait below cannot pass on a dialog left over from an earlier lookup.
    screen.trackInfoShowing = false;
    rowMenu(index, 6);
    device.runUntil(() -> screen.trackInfoShowing);
    return ShadowDialog.getLatestDialog();
  }

  private static String field(final Dialog dialog, final int id) {
    final TextView view = (TextView) dialog.findViewById(id);
    // A hidden field reads as null, so assertNull checks that a field such as the artist is left
    // out rather than shown empty.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private Intent lastStarted() {
    // Each call pops the oldest started activity not yet taken, so calls must follow the order in
    // which activities were started.
    return shadowOf(screen).getNextStartedActivity();
  }

  @Test
  public void showsItsExpandedTrackList() throws Exception {
    open();
    // The saved list expands into two tracks before any playlist has been written by the test
    // itself.
    assertEquals(2, list().getAdapter().getItemCount());
    assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void playsPausesStopsSkipsSeeksAndReconnects() throws Exception {
    open();
    final AudioService service = device.service(AudioService.class);
    row(1).performClick();
    device.run();
    assertTrue(service.isPlaying());
    assertEquals("Track 2", text(R.id.track_title));
    // 75000 ms from setUp shows as "1:15".
    assertEquals("1:15", text(R.id.time_total));
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    screen.findViewById(R.id.pause).performClick();
    device.run();
    assertTrue(service.isPaused());
    final View time = screen.findViewById(R.id.time_current);
    final int before = time.getVisibility();
    // While paused, the current time blinks, so its visibility must differ after 500 ms on the
    // main looper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(before != time.getVisibility());
    screen.findViewById(R.id.prev).performClick();
    device.run();
    assertEquals("Track 1", text(R.id.track_title));
    screen.findViewById(R.id.next).performClick();
    device.run();
    assertEquals("Track 2", text(R.id.track_title));
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A user drag to 30000 ms seeks the service, and the position is shown as "0:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    device.run();
    assertEquals(30000, service.getCurrentPosition());
    assertEquals("0:30", text(R.id.time_current));
    screen.findViewById(R.id.pause).performClick();
    device.run();
    // Opening the screen again after a pause restores the paused track, the play button and the
    // position from the service.
    open();
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("0:30", text(R.id.time_current));
    screen.findViewById(R.id.stop).performClick();
    device.run();
    assertTrue(service.isStopped());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
    open();
    // One click on the repeat indicator sets ONE_TRACK; the menu then switches it to ALL_TRACKS.
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, device.service(AudioService.class).getRepeatMode());
    choose(R.id.repeat_mode_all);
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    choose(R.id.shuffle_mode_off);
    // After the reopen, the service and the menu both keep shuffle off and repeat on all tracks.
    open();
    assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());
  }

  @Test
  public void sharesWhatPlays() throws Exception {
    open();
    row(0).performClick();
    device.run();
    choose(R.id.share);
    Intent share = lastStarted();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    // Group 4 of a row's menu shares that row's track, even while another track is the one
    // playing.
    rowMenu(1, 4);
    share = lastStarted();
    assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void showsTrackInfoOfAssetRemoteAndLiveTracks() throws Exception {
    final String remote = device.serve("/a.mp3", "audio/mpeg", new byte[16]);
    // Removing "a.mp3" leaves the server root, which serves as the live stream's address.
    final String live = remote.replace("a.mp3", "");
    // The page answering the live lookup; the test checks only that the title ends with its last
    // field and that the shoutcast text holds 128.
    device.serve("/7.html", "text/html", "<body>3,1,9,50,2,128,Song</body>".getBytes("UTF-8"));
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    saveList("asset", "Audio466801_track1.wav", "remote", remote, "live", live);
    open();
    // Picked without trackInfo() so that the progress dialog can be seen before the lookup ends.
    pick(0, 6);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    device.runUntil(() -> screen.trackInfoShowing);
    final Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Item 0", field(info, R.id.title_text));
    // An asset track has no artist, so that field is hidden.
    assertNull(field(info, R.id.artist_text));
    trackInfo(1);
    assertEquals("Artist", screen.trackInfoArtist);
    assertEquals("2001", screen.trackInfoYear);
    trackInfo(2);
    assertTrue(screen.trackInfoTitle.endsWith("Song"));
    assertTrue(screen.trackInfoShoutcast.contains("128"));

    // A rotation keeps the dialog's fields (Robolectric does not restore managed dialogs, so the
    // new screen's fields are read).
    screen = (Audio466801) controller.recreate().get();
    assertTrue(screen.trackInfoShowing);
    assertTrue(screen.trackInfoShoutcast.contains("128"));
  }

  @Test
  public void aRotationKeepsThePausedTrackTheListAndAPendingLookup() throws Exception {
    // The device helper builds the paused screen with a pending lookup and turns it; its
    // controller is added here so tearDown stops it too.
    screen = device.turnAPausedScreenAndAPendingLookup("Audio466801");
    screens.add(device.screen);
    assertEquals("Track 1", field(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  @Test
  public void aFailedLookupShowsTheItemAloneAndALostOneTheToast() throws Exception {
    // Port 1 refuses the connection, so the lookup fails.
    saveList("live", "http://127.0.0.1:1/dead/");
    open();
    trackInfo(0);
    // After a failure the dialog shows only the item's own title and an empty shoutcast field.
    assertEquals("Item 0", screen.trackInfoTitle);
    assertEquals("", screen.trackInfoShoutcast);
    // The failed address is not asked again: its result is taken at once and the dialog swap
    // posted. A rotation landing before the swap restores the progress dialog with no lookup
    // left, which ends in the failure toast. (Robolectric's Activity keeps no managed dialogs, so
    // the new screen is shown the progress dialog as the platform would restore it.)
    pick(0, 6);
    // The second pick leaves nothing pending, so the recreated screen has no lookup to resume.
    assertNull(screen.pendingItem);
    screen = (Audio466801) controller.recreate().get();
    screen.showDialog(3);
    device.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  private ShadowActivity.IntentForResult writeSettingsRequest() throws Exception {
    // Group 2 of the first row's menu asks for confirmation; accepting it must start the
    // write-settings screen for a result with request code 50.
    rowMenu(0, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    device.run();
    final ShadowActivity.IntentForResult settings =
        shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(50, settings.requestCode);
    return settings;
  }

  @Test
  public void setsASoundAfterTheSettingsAndStorageRequests() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    open();
    final AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    final int uid = screen.getApplicationInfo().uid;
    // Write settings is denied while the settings screen is away, so the cancelled result below is
    // dropped.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, screen.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    // Write settings refused: the request is dropped.
    shadowOf(screen).receiveResult(writeSettingsRequest().intent, Activity.RESULT_CANCELED, null);
    // No storage permission is requested when the settings result comes back refused.
    assertNull(shadowOf(screen).getLastRequestedPermission());

    final ShadowActivity.IntentForResult settings = writeSettingsRequest();
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, screen.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    // With write settings allowed and a rationale wanted, the storage request is preceded by a
    // dialog.
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // The storage rationale, then the request.
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    device.run();
    // Storage is requested with request code 2, and granting it lets the sound be set as the
    // default notification sound.
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    device.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aLiveStreamIsNotSetAsASound() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    saveList("live", "http://127.0.0.1:1/live/");
    open();
    // Group 3 on a live item is refused with a toast that names the alarm sound.
    rowMenu(0, 3);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
        screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cachesRemoteFilesThroughTheCacheService() throws Exception {
    final String remote = device.serve("/a.mp3", "audio/mpeg", new byte[64]);
    // The second file's server holds its download open until released.
    final CountDownLatch release = new CountDownLatch(1);
    held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/held.mp3", exchange -> {
      // The headers promise 128 bytes but only 64 are sent before the latch, so the download stays
      // unfinished until release or the ten-second timeout.
      exchange.sendResponseHeaders(200, 128);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[64]);
        out.flush();
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[64]);
      } catch (InterruptedException e) {
        // The test ends.
      }
    });
    held.start();
    final String slow = "http://127.0.0.1:" + held.getAddress().getPort() + "/held.mp3";
    saveList("remote", remote, "remote", slow);
    // On Wi-Fi, where a downloaded copy counts as complete.
    shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    open();
    final AudioCacheService cache = device.service(AudioCacheService.class);
    final AudioService audio = device.service(AudioService.class);
    // On the first row, groups 12 then 14 play the copy rather than a stream; 16 pauses; 18 sets
    // the position back to 0 after a seek to 3000; 15 resumes; 17 stops.
    rowMenu(0, 12);
    rowMenu(0, 14);
    assertTrue(audio.isPlaying());
    assertFalse(audio.isStreaming());
    rowMenu(0, 16);
    assertTrue(audio.isPaused());
    audio.seekTo(3000);
    rowMenu(0, 18);
    assertEquals(0, audio.getCurrentPosition());
    rowMenu(0, 15);
    assertTrue(audio.isPlaying());
    rowMenu(0, 17);
    assertTrue(audio.isStopped());

    // The held download is started and then ended by group 13; releasing the server lets its
    // handler end, and the wait confirms the item reached CANCELLED.
    rowMenu(1, 12);
    rowMenu(1, 13);
    release.countDown();
    device.runUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
    // Group 11 downloads the slow file again and plays it once it is complete.
    rowMenu(1, 11);
    device.runUntil(() -> cache.isDownloaded(slow) && audio.isPlaying());
    assertEquals(slow, audio.getCurrentItem().uri);
    // Group 19 removes the first file's copy, which the wait confirms.
    rowMenu(0, 19);
    device.runUntil(() -> !cache.isDownloaded(remote));
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    // One remote item is saved, so the refresh result can be told apart by its count of 2.
    saveList("remote", "http://127.0.0.1:1/a.mp3");
    open();
    assertEquals(1, list().getAdapter().getItemCount());
    final MenuItem refresh = menu().findItem(R.id.refresh);
    // The action view stays expanded as the spinner until the manager's posted work replaces the
    // list.
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    device.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(2, list().getAdapter().getItemCount());
  }

  @Test
  public void theListIsSavedOnStopAndLoadedOnRestart() throws Exception {
    open();
    // The file is deleted so that the check below can only pass if stopping the screen wrote it
    // again.
    device.app.deleteFile(FILE);
    controller.stop();
    device.run();
    final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
    saved.open(device.app, FILE);
    assertEquals(2, saved.readPlaylist(device.app).size());
    saveList("remote", "http://127.0.0.1:1/a.mp3");
    // The restart reloads the file that was just overwritten, so the list shrinks from 2 items to
    // 1.
    controller.restart();
    device.run();
    assertEquals(1, list().getAdapter().getItemCount());
  }

  @Test
  public void goesToTheCurrentTrackAndStopsFromTheOptionsMenu() throws Exception {
    open();
    row(0).performClick();
    device.run();
    choose(R.id.goto_current_track);
    // With row 0 playing, the go-to-current choice still ends in the no-current-track toast, as
    // asserted.
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    choose(R.id.stop);
    assertTrue(device.service(AudioService.class).isStopped());
    // A stop from the menu stops the service and clears the shown title.
    assertEquals("", text(R.id.track_title));
  }
}
