/*
 * Runs the shared album-screen jobs against the album a subclass names through album(). Each test
 * opens the screen on a fresh TestDevice and drives it through row taps, row context-menu groups,
 * option items and dialogs. It calls device.run() so queued work finishes, then checks views, the
 * AudioService, dialogs, toasts and started intents. The screen field must always hold the live
 * activity, so open(), rotate() and device.rotate reassign it. Web tracks are served locally and
 * reach the screen through a list that saveList writes before open(), because the manager loads
 * that file when the screen opens.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of ../shared/screen-jobs.md for Audio466794 and Audio466796, each opened from the home
 * screen on the TestDevice. Their lists are expandable: the manager expands the album's M3U entry
 * (one track, "Track 1") and saves the list; remote files and live streams reach the screen as a
 * saved list its manager loads.
 */
public abstract class Screens11Jobs {
  /**
   * The app's package name, used to resolve the album's array resources by name and to set its
   * app-ops modes.
   */
  private static final String APP = TestDevice.APP;

  /**
   * Made anew in setUp and stopped in tearDown, so no screen, service or playback state carries
   * from one test to the next.
   */
  TestDevice device;
  /**
   * Reread after every rotation or reopen; helpers that kept an older instance would query a
   * destroyed activity.
   */
  Activity screen;

  /** @return the album, e.g. "Audio466794". */
  abstract String album();

  @Before
  public void setUp() {
    // Clears the audio_cache.dat record before the device starts, so a file downloaded in an
    // earlier test is not reported as cached here.
    AudioCacheService.putCache("audio_cache.dat", null);
    // Every source the player opens reports a duration of 10000 ms, which is why the total time is
    // expected to read 0:10.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    device = new TestDevice();
  }

  @After
  public void tearDown() {
    // Runs even when an assertion fails, so a failed test still stops its device.
    device.stop();
  }

  /** @return the row titles of the expanded album: the M3U's track, then the arrays' others. */
  private String[] titles() {
    // The clone lets slot 0 be replaced without touching the resource array; e.g. array titles {A,
    // B, C} give {"Track 1", B, C}.
    String[] titles = array("titles").clone();
    titles[0] = "Track 1";
    return titles;
  }

  private void open() throws Exception {
    // Layout right after opening creates the recycler's rows, which row(), rowTitle() and tapRow()
    // read.
    screen = device.openAlbum(album());
    layout();
  }

  private void layout() {
    // Measures the whole window at exactly 480 by 800 and lays it out; without a layout pass the
    // RecyclerView has no children and getChildAt or findViewByPosition return null.
    View root = screen.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
  }

  private AudioService audio() {
    return device.service(AudioService.class);
  }

  private String[] array(String name) {
    // Resolves "<album>_track_<name>", e.g. "Audio466794_track_titles", in the app's package; a
    // missing name resolves to 0 and getStringArray then throws.
    return screen.getResources().getStringArray(screen.getResources()
        .getIdentifier(album() + "_track_" + name, "array", APP));
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(int id) throws Exception {
    // The click alone only queues work; device.run() lets the screen and service finish it before
    // the caller asserts.
    screen.findViewById(id).performClick();
    device.run();
  }

  private void tapRow(int index) throws Exception {
    // Lays out again because the list may have changed since the last pass; getChildAt counts
    // laid-out children, which match adapter positions only while the list sits at its top.
    layout();
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
    device.run();
  }

  private View row(int index) {
    layout();
    // Looks up by adapter position rather than child index; null if that position is not laid out
    // in the 800-pixel window.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
  }

  private String rowTitle(int index) {
    return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
  }

  /** Picks the item of group from the row's menu, as a long press opens it. */
  private void rowMenu(int group, int index) throws Exception {
    // pick only selects the item; running the device afterwards completes the chosen action, while
    // callers that want work left pending across a rotation call pick alone.
    pick(group, index);
    device.run();
  }

  private void pick(int group, int index) {
    // Builds the menu a long press would build, then selects the first item whose group matches,
    // so tests need no item ids; a row without that group fails at once instead of doing nothing.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("row " + index + " offers no item of group " + group);
  }

  private void option(int id) throws Exception {
    // A RoboMenuItem carries only the id, so the screen handles the selection as if that option
    // were tapped, even when the toolbar is not showing it.
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    device.run();
  }

  private Menu optionsMenu() {
    Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    // Preparing the menu first makes the check marks reflect the service's current repeat and
    // shuffle modes before they are read.
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  private String sharedText() {
    // Each call consumes the next started activity, so shares are read back in the order they
    // happened; the action check fails if anything other than a send was started.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** Saves the album's list as its manager does, with a remote file and a live stream. */
  private void saveList(String remote, String live) throws Exception {
    // The list's name ends with the album name after its first five characters, e.g. "Audio466794"
    // contributes "466794"; rows are the remote file, then the live stream, with parallel arrays
    // for titles, descriptions and kinds.
    Playlist list = new Playlist.PlaylistBuilder(device.app,
        album() + "/playlist_894736_495624_" + album().substring(5), album())
        .addTracks(new String[] {remote, live}, new String[] {"Web file", "Web radio"},
            new String[] {"A file", "A stream"}, new String[] {"remote", "live"})
        .build();
    // Written as <album>_playlist.json, the file the manager loads when the screen opens, so this
    // must run before open().
    new Playlist.PlaylistLoader(list).save(device.app, album() + "_playlist.json");
  }

  private Dialog dialogShown() throws Exception {
    // Waits for a showing support AlertDialog specifically, so an earlier or different kind of
    // dialog is not taken as the lookup's result.
    device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  /** A rotation: the screen is destroyed and made again from its saved state. */
  private void rotate() throws Exception {
    // recreate destroys and rebuilds the activity from its saved state; the field must be reread
    // from the controller, or later lookups would hit the destroyed instance.
    device.screen.recreate();
    screen = device.screen.get();
    device.run();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A hidden field reads as "", which lets a test assert that a failed lookup left it empty.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  @Test
  public void showsItsTrackListMarkingThePlayingTrack() throws Exception {
    open();
    RecyclerView list = screen.findViewById(R.id.recycler);
    String[] titles = titles();
    // The row count must equal the expanded titles, so the album's M3U entry became exactly one
    // row.
    assertEquals(titles.length, list.getAdapter().getItemCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], rowTitle(i));
    }
    // After row 1 starts playing, only that row's state icon has a drawable and row 0's stays
    // empty.
    tapRow(1);
    layout();
    assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.row_state)).getDrawable());
    assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.row_state)).getDrawable());
  }

  @Test
  public void playsPausesSeeksMovesAndStops() throws Exception {
    open();
    String[] titles = titles();
    tapRow(0);
    assertTrue(audio().isPlaying());
    assertEquals(titles[0], text(R.id.track_title));
    // The provider's 10000 ms duration is shown as 0:10.
    assertEquals("0:10", text(R.id.time_total));
    assertTrue(shown(R.id.pause) && !shown(R.id.play));

    click(R.id.pause);
    assertTrue(audio().isPaused() && shown(R.id.play));
    // After 600 ms paused, the current time must be INVISIBLE (not GONE); pressing play shows it
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(audio().isPlaying() && shown(R.id.time_current));

    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; 4000 ms must reach the
    // service and read 0:04.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    device.run();
    assertEquals(4000, audio().getCurrentPosition());
    assertEquals("0:04", text(R.id.time_current));

    click(R.id.next);
    assertEquals(titles[1], text(R.id.track_title));
    click(R.id.prev);
    assertEquals(titles[0], text(R.id.track_title));
    click(R.id.stop);
    assertTrue(audio().isStopped() && shown(R.id.play));
  }

  @Test
  public void aNewScreenShowsThePausedService() throws Exception {
    open();
    tapRow(1);
    click(R.id.pause);
    // The service outlives the finished screen, paused on row 1; the new screen must take its
    // track and its play button from that service.
    screen.finish();
    open();
    assertEquals(titles()[1], text(R.id.track_title));
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
  }

  @Test
  public void shuffleAndRepeatFollowIndicatorsAndMenuAndOutliveTheScreen() throws Exception {
    open();
    // One tap on the repeat indicator from the starting state gives ONE_TRACK, and the menu's
    // single-track item follows it.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    // Off, then on again, checks that the menu can return to the same mode.
    option(R.id.shuffle_mode_off);
    option(R.id.shuffle_mode_on);

    screen.finish();
    // The modes must survive both the screen closing and the service dropping its playlist; the
    // new screen's menu and the service still show all-tracks and shuffle.
    audio().setPlaylist(null);
    open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
  }

  @Test
  public void sharesWhatPlaysAndARow() throws Exception {
    open();
    String[] titles = titles();
    tapRow(1);
    option(R.id.share);
    assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText());
    // Row 0's share item (group 4) shares that row's title even though row 1 is playing.
    rowMenu(4, 0);
    assertEquals(screen.getString(R.string.listening_to, titles[0]), sharedText());
  }

  @Test
  public void assetTrackInfoShowsItsTagsAndSurvivesARotation() throws Exception {
    // Maps every asset file descriptor to the data source "asset", so the tags added next are the
    // ones the retriever returns for the asset track.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    open();
    rowMenu(6, 0);
    Dialog dialog = dialogShown();
    assertEquals(titles()[0], text(dialog, R.id.title_text));
    assertEquals("An artist", text(dialog, R.id.artist_text));
    assertEquals("1999", text(dialog, R.id.year_text));

    // After the rotation the new screen shows the info dialog again, and its tags must still be
    // filled in.
    rotate();
    dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("An artist", text(dialog, R.id.artist_text));
    assertEquals("1999", text(dialog, R.id.year_text));
  }

  @Test
  public void aTurnedScreenShowsTheListItsBusyManagerHoldsAndGoesOnWithAPendingLookup() throws Exception {
    open();
    // Turned while its manager loads, the screen shows the list the manager holds.
    device.managerStatus(album(), "LOADING");
    // The manager is marked as loading first, so the turned screen must show the list the manager
    // already holds and not wait for a new one.
    screen = device.rotate();
    assertEquals(titles().length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    // An asset's lookup still running when the screen turns, before its list is loaded again.
    device.managerStatus(album(), "FRESH");
    // pick without device.run leaves row 0's lookup pending, so the rotation below happens while
    // it runs.
    pick(6, 0);
    // The dialog that appears after this turn must still be for row 0, so the lookup's result
    // outlives the screen that started it.
    screen = device.rotate(3);
    assertEquals(titles()[0], text(dialogShown(), R.id.title_text));
  }

  @Test
  public void remoteFileTrackInfoShowsItsTags() throws Exception {
    // Serves 16 zero bytes as MP3; the tag is registered under the data source built from that URL
    // with no headers, the key the retriever sees for it.
    String remote = device.serve("/file.mp3", "audio/mpeg", new byte[16]);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
    saveList(remote, "http://127.0.0.1/radio/");
    open();
    rowMenu(6, 0);
    Dialog dialog = dialogShown();
    assertEquals("Web file", text(dialog, R.id.title_text));
    assertEquals("An album", text(dialog, R.id.album_text));
  }

  @Test
  public void liveStreamTrackInfoShowsItsStatusPage() throws Exception {
    String live = device.serve("/radio/", "audio/mpeg", new byte[16]);
    // The status page is served beside the stream; the dialog must show a title ending "A song"
    // and a bitrate of 128, both taken from this page.
    device.serve("/7.html", "text/html", "<body>12,1,30,100,9,128,A song</body>".getBytes("UTF-8"));
    saveList("http://127.0.0.1/file.mp3", live);
    open();
    rowMenu(6, 1);
    Dialog dialog = dialogShown();
    // endsWith allows text before the song title from the page.
    assertTrue(text(dialog, R.id.title_text).endsWith("A song"));
    String status = text(dialog, R.id.shoutcast_text);
    assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    // Audio466794 shows the stream's location, its status page; Audio466796 its description.
    assertEquals(album().equals("Audio466794") ? live.replace("/radio/", "/7.html") : "A stream",
        text(dialog, R.id.description_text));
  }

  @Test
  public void aFailedLookupShowsWhatTheItemHolds() throws Exception {
    String live = device.serve("/radio/", "audio/mpeg", new byte[16]);
    // Both rows point at the stream and no status page is served, so the lookup fails and the
    // dialog shows the saved title with an empty status field.
    saveList(live, live);
    open();
    // The status page is missing (404).
    rowMenu(6, 1);
    Dialog dialog = dialogShown();
    assertEquals("Web radio", text(dialog, R.id.title_text));
    assertEquals("", text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void setsASoundAfterTheWriteSettingsAndStorageRequests() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager ops = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
    // With write settings denied, setting a sound must first send the user to the system settings
    // screen for this package.
    shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), APP, AppOpsManager.MODE_ERRORED);
    open();
    // The write-settings screen (request 50): refused first, which drops the request.
    Intent settings = writeSettingsRequest();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + APP, settings.getDataString());
    // Cancelling while the mode is still errored ends the flow: no storage permission is
    // requested.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(screen).getLastRequestedPermission());

    // A second attempt must start the settings request again.
    settings = writeSettingsRequest();
    shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), APP, AppOpsManager.MODE_ALLOWED);
    // With the mode now allowed, an OK result moves on to the storage permission request, which
    // must carry request code 2.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

    shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A result of 0 equals PERMISSION_GRANTED; with both granted the screen starts
    // SetRingtoneService for row 0's asset as a notification sound.
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    Intent set = shadowOf(device.app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    assertEquals(album() + "_track1.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
  }

  private Intent writeSettingsRequest() throws Exception {
    // Group 2 on row 0 asks first, then the dialog's positive button confirms.
    rowMenu(2, 0);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    device.run();
    ShadowActivity.IntentForResult request;
    // Skips recorded entries with request code -1 until the settings request appears; if the queue
    // runs out, null is returned and the loop throws.
    do {
      request = shadowOf(screen).getNextStartedActivityForResult();
    } while (request.requestCode == -1);
    assertEquals(50, request.requestCode);
    return request.intent;
  }

  @Test
  public void liveStreamsAreNotSetAsSounds() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    saveList("http://127.0.0.1/file.mp3", "http://127.0.0.1/radio/");
    AppOpsManager ops = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), APP, AppOpsManager.MODE_ALLOWED);
    // Both permissions are already granted before open, so the only reason group 3 can refuse row
    // 1 is that the row is a live stream.
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    rowMenu(3, 1);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    // Nothing was queued for SetRingtoneService.
    assertNull(shadowOf(device.app).getNextStartedService());
  }

  @Test
  public void cachesARemoteFile() throws Exception {
    // 64 zero bytes served as MP3 become row 0.
    String remote = device.serve("/file.mp3", "audio/mpeg", new byte[64]);
    saveList(remote, "http://127.0.0.1/radio/");
    open();
    AudioCacheService cache = device.service(AudioCacheService.class);
    // Group 12 downloads row 0 and group 19 deletes the copy; each is waited on because the
    // download runs off the main thread.
    rowMenu(12, 0);
    device.runUntil(() -> cache.isDownloaded(remote));
    rowMenu(19, 0);
    device.runUntil(() -> !cache.isDownloaded(remote));

    // Group 11 plays row 0; the service's now-playing text is the saved title.
    rowMenu(11, 0);
    device.runUntil(() -> audio().isPlaying());
    assertEquals("Web file", audio().getNowPlayingText());
    // Groups 16 and 15 pause and resume.
    rowMenu(16, 0);
    assertTrue(audio().isPaused());
    rowMenu(15, 0);
    assertTrue(audio().isPlaying());
    audio().seekTo(3000);
    // After a seek to 3000, group 18 must bring the position back to 0, and group 17 stops.
    rowMenu(18, 0);
    assertEquals(0, audio().getCurrentPosition());
    rowMenu(17, 0);
    assertTrue(audio().isStopped());
  }

  @Test
  public void cancelsADownloadTheServerHoldsOpen() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, read back when the URL is built.
    HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/held.mp3", exchange -> {
      // Announces 128 bytes but sends 64 and blocks, so the download stays DOWNLOADING until
      // released; the 10-second await bounds how long the thread blocks.
      exchange.sendResponseHeaders(200, 128);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[64]);
        out.flush();
        started.countDown();
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[64]);
      } catch (InterruptedException e) {
        // The test ends.
      }
    });
    held.start();
    try {
      String file = "http://127.0.0.1:" + held.getAddress().getPort() + "/held.mp3";
      saveList(file, "http://127.0.0.1/radio/");
      open();
      AudioCacheService cache = device.service(AudioCacheService.class);
      rowMenu(12, 0);
      device.runUntil(() -> started.getCount() == 0
          && cache.getCacheItem(file).state == CacheItem.CacheState.DOWNLOADING);
      // Group 13 cancels while the server holds the response open; only then is the rest released,
      // so the cancel cannot race a finished download.
      rowMenu(13, 0);
      release.countDown();
      device.runUntil(() -> cache.getCacheItem(file).state == CacheItem.CacheState.CANCELLED);
      assertFalse(cache.isDownloaded(file));
      // Downloaded again, to the end: no download outlives the test.
      rowMenu(12, 0);
      device.runUntil(() -> cache.isDownloaded(file));
    } finally {
      // Releasing again and stopping in finally frees the handler thread and the port even when an
      // assertion fails.
      release.countDown();
      held.stop(0);
    }
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    saveList("http://127.0.0.1/file.mp3", "http://127.0.0.1/radio/");
    open();
    assertEquals("Web file", rowTitle(0));
    // Row 0 first shows the saved list's web title.
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());
    // Selecting refresh expands its action view at once; it collapses only after device.run lets
    // the manager expand the album and replace the list.
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    device.run();
    assertFalse(refresh.isActionViewExpanded());
    // The expanded album's first title replaces the saved web title in row 0.
    assertEquals(titles()[0], rowTitle(0));
  }

  /** Stops the screen (it saves its list), then restarts it with the saved list aged and edited. */
  private void stopAndRestart(long age, String title) throws Exception {
    // Pausing and stopping the screen writes the list file, which is then read and edited below.
    device.screen.pause().stop();
    device.run();
    File file = device.app.getFileStreamPath(album() + "_playlist.json");
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // The saved index is 1 because each caller tapped row 1 first.
    assertEquals(1, saved.getInt("currentIndex"));
    // Backdates the save by age milliseconds: 0 keeps it fresh, while 2 * 86400000 must make the
    // restart ignore it.
    saved.put("savedAtMillis", System.currentTimeMillis() - age);
    // Changing row 0's title tells a list loaded from the file apart from a fresh expansion.
    saved.getJSONArray("items").getJSONObject(0).put("title", title);
    Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
    // Restart and resume reload the list from the edited file.
    device.screen.restart().resume();
    device.run();
  }

  @Test
  public void savesTheListWhenStoppedAndLoadsItOnRestartWithinItsMaxAge() throws Exception {
    open();
    tapRow(1);
    // A fresh save is loaded: row 0 shows the edited title and the player still shows the track of
    // row 1.
    stopAndRestart(0, "Saved title");
    assertEquals("Saved title", rowTitle(0));
    assertEquals(titles()[1], text(R.id.track_title));
    // Older than a day: the album is expanded anew.
    stopAndRestart(2 * 86400000L, "Stale title");
    assertEquals(titles()[0], rowTitle(0));
  }

  @Test
  public void optionsGoToTheCurrentTrackAndStop() throws Exception {
    open();
    tapRow(0);
    option(R.id.goto_current_track);
    // Going to the current track here leads to the no_current_track toast.
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    option(R.id.stop);
    assertTrue(audio().isStopped());
  }
}
