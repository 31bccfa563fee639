/*
 * Runs each album-screen job twice through a parameterized Robolectric runner, once per album with
 * its expected row count, on a fresh TestDevice with the app's own services. Tests open a screen
 * and act through row clicks, context-menu groups chosen with choose(), options and dialogs. After
 * running the device's queued work they assert on views, the AudioService, the cache service,
 * toasts and intents. Web tracks come from a list saved as <album>_playlist.json before the screen
 * opens, pointing at files served on 127.0.0.1. One test starts its own HttpServer, kept in a
 * field so tearDown can release and stop it.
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
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio466774 and Audio466782 opened from the home screen, with the app's services and a web
 * server on 127.0.0.1: one test per job of an album screen, each run on both screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens7Test {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> albums() {
    // Each pair is an album and the number of rows its expanded list must have; the album name
    // labels each test run.
    return Arrays.asList(new Object[] {"Audio466774", 2}, new Object[] {"Audio466782", 3});
  }

  private final String album;
  private final int tracks;
  private TestDevice device;
  private Activity screen;
  /**
   * Set only by the held-download test; null otherwise, hence the check in tearDown.
   */
  private HttpServer held;
  /**
   * The held handler blocks on this latch; tearDown counts it down too, so a blocked server thread
   * is freed even when a test fails before releasing it.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  public Screens7Test(final String album, final int tracks) {
    this.album = album;
    this.tracks = tracks;
  }

  @Before
  public void setUp() throws Exception {
    device = new TestDevice();
    // Every source the player opens plays for ten seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // On Wi-Fi, where a downloaded copy counts as complete; the cache maps are static, as in a
    // process: each test starts from none.
    shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    AudioCacheService.putCache("audio_cache.dat", null);
  }

  @After
  public void tearDown() {
    // Releasing before stop(0) lets a handler still blocked in await finish instead of holding its
    // thread.
    release.countDown();
    if (held != null) {
      held.stop(0);
    }
    device.stop();
  }

  private View row(final int index) {
    // Lays out only the recycler at exactly 480 by 800, then asks by adapter position; null if
    // that position is not laid out.
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getLayoutManager().findViewByPosition(index);
  }

  private String text(final int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(final int id) throws Exception {
    screen.findViewById(id).performClick();
    // Lets the click's work in the screen and service finish before the caller asserts.
    device.run();
  }

  /** Chooses the row menu's item of that group, as a long press and a tap would. */
  private void choose(final int index, final int group) throws Exception {
    // Builds the menu a long press would build and selects every item in the group; a group the
    // row lacks selects nothing and only fails at a later assertion.
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    // Running afterwards completes the chosen action before the caller asserts.
    device.run();
  }

  private AudioService service() {
    return device.service(AudioService.class);
  }

  @Test
  public void showsItsTracksAndMarksThePlayingRow() throws Exception {
    screen = device.openAlbum(album);
    assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()
        .getItemCount());
    // Before anything plays, row 1 has no state drawable.
    assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    row(1).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    // Row 1 is the album's second track, so the player shows "Track 2".
    assertEquals("Track 2", text(R.id.track_title));
  }

  @Test
  public void aRotationKeepsThePausedTrackTheListAndAPendingLookup() throws Exception {
    // The dialog left showing on the returned screen must name row 0's track.
    screen = device.turnAPausedScreenAndAPendingLookup(album);
    assertEquals("Track 1", field(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  private void option(final int id) throws Exception {
    // Clicks the option through the shadow, as a tap would, then runs the resulting work.
    shadowOf(screen).clickMenuItem(id);
    device.run();
  }

  /** The file the album's manager saves its list to and loads it from. */
  private File saved() {
    return device.app.getFileStreamPath(album + "_playlist.json");
  }

  /**
   * Saves the album's list with a web file and a live stream, as its manager saves it, so the
   * screen loads it.
   */
  private String[] saveListWithWebTracks() throws Exception {
    // 2048 zero bytes served as WAV become the list's web file.
    return saveListWithWebTracks(device.serve("/song.wav", "audio/wav", new byte[2048]));
  }

  private String[] saveListWithWebTracks(final String file) throws Exception {
    // The stream is served at /live, but the saved URL is the server root, with /live replaced by
    // "/".
    final String live = device.serve("/live", "audio/mpeg", new byte[16]).replace("/live", "/");
    // The status page holds the 128 that the live row's info dialog must show.
    device.serve("/7.html", "text/html",
        "<html><body>5,1,9,100,4,128,Some song</body></html>".getBytes());
    // Rows: 0 the asset "Track 1", 1 the web file, 2 the live stream; the four arrays are
    // parallel, one entry per row, and the file name matches the one the manager loads.
    new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(device.app,
        album + "/playlist_894736_495624_" + album.substring(5), "Album")
        .addTracks(new String[] {album + "_track1.wav", file, live},
            new String[] {"Track 1", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build()).save(device.app, saved().getName());
    // Returns the web file and stream URLs so tests can build expected share text and metadata
    // keys.
    return new String[] {file, live};
  }

  /** Closes the info dialog shown, then looks up a row's track info and waits for its dialog. */
  private Dialog infoDialog(final int index) throws Exception {
    // Dismissing the earlier dialog first keeps the wait below from accepting it while the new
    // lookup still runs.
    if (ShadowDialog.getLatestDialog() != null) {
      ShadowDialog.getLatestDialog().dismiss();
    }
    choose(index, 6);
    // Requires a title_text field, so a showing dialog without that field is not taken for the
    // info dialog.
    device.runUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
        && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  private static String field(final Dialog dialog, final int id) {
    final TextView view = (TextView) dialog.findViewById(id);
    // A hidden field reads as null, so assertions fail on it rather than matching an empty string.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void playsPausesMovesAndSeeks() throws Exception {
    screen = device.openAlbum(album);
    row(0).performClick();
    device.run();
    click(R.id.pause);
    assertTrue(service().isPaused());
    // After 600 ms paused, the current time must be INVISIBLE; play resumes the service.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would; the service must be at 4000 ms after the run.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    device.run();
    assertEquals(4000, service().getCurrentPosition());
    // Paused before a second screen opens, which must show the service's track and its play
    // button.
    click(R.id.pause);
    // Another screen of the album shows the paused service's state.
    screen = device.openAlbum(album);
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.stop);
    assertTrue(service().isStopped());
  }

  @Test
  public void shuffleAndRepeatFollowIndicatorsAndMenusAndOutliveTheScreen() throws Exception {
    screen = device.openAlbum(album);
    click(R.id.indicator_shuffle);
    // The indicator tap announces shuffle with the audio_shuffle_is_on toast.
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    option(R.id.repeat_mode_all);
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    // Preparing the menu makes its check marks follow both modes, the one set by the indicator and
    // the one set by the option.
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    // A new screen's first play must carry both modes into the service's playlist.
    screen = device.openAlbum(album);
    row(0).performClick();
    device.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
  }

  @Test
  public void sharesWhatPlaysAndARow() throws Exception {
    final String[] web = saveListWithWebTracks();
    screen = device.openAlbum(album);
    row(1).performClick();
    device.run();
    option(R.id.share);
    final Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The share text is the title, a space and the track's URL, e.g. "Listening to Web song "
    // followed by web[0].
    assertEquals("Listening to Web song " + web[0], sent.getStringExtra(Intent.EXTRA_TEXT));
    // Group 4 on the live row shares it; only the prefix is checked because the stream's URL
    // follows it.
    choose(2, 4);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
        .startsWith("Listening to Web radio"));
  }

  @Test
  public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    final String[] web = saveListWithWebTracks();
    // The asset is opened through a file descriptor, whose data source is "fd@" plus the asset's
    // start offset, so the tag is registered under that key.
    ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource(
            "fd@" + device.app.getAssets().openFd(album + "_track1.wav").getStartOffset()),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
    // The remote file's tag is keyed by its URL with empty headers.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web[0], new HashMap<>()),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
    screen = device.openAlbum(album);
    assertEquals("Tag artist", field(infoDialog(0), R.id.artist_text));
    // The dialog and its fields survive a rotation.
    device.screen.recreate();
    screen = device.screen.get();
    device.run();
    assertEquals("Tag artist", field(ShadowDialog.getLatestDialog(), R.id.artist_text));
    // infoDialog dismisses the row 0 dialog before looking up row 1.
    assertEquals("Tag album", field(infoDialog(1), R.id.album_text));
    // Robolectric prepares a managed dialog only when it first creates it (a device prepares it on
    // every show), so the live stream's lookup is the first on a fresh screen.
    screen = device.openAlbum(album);
    final String status = field(infoDialog(2), R.id.shoutcast_text);
    // The status must include 128 from the served page.
    assertTrue(status, status.contains("128"));
    // A lookup with no item left closes the progress dialog with its toast.
    screen.showDialog(3);
    device.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setsANotificationSoundAfterBothPermissionsAndRefusesALiveStream() throws Exception {
    // The saved list makes row 2 a live stream for the refusal at the end.
    saveListWithWebTracks();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final ShadowAppOpsManager appOps =
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE));
    // Write settings denied, so choosing group 2 on row 0 and confirming must first start the
    // settings request.
    appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), TestDevice.APP,
        AppOpsManager.MODE_ERRORED);
    screen = device.openAlbum(album);
    choose(0, 2);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    device.run();
    ShadowActivity.IntentForResult settings;
    // Skips recorded entries with request code -1 until the settings request, which must carry
    // code 50.
    do {
      settings = shadowOf(screen).getNextStartedActivityForResult();
    } while (settings.requestCode == -1);
    assertEquals(50, settings.requestCode);
    appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), TestDevice.APP,
        AppOpsManager.MODE_ALLOWED);
    // With the mode allowed, an OK result moves on to the storage permission request, code 2.
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With both permissions held, the asset row starts SetRingtoneService.
    screen.onRequestPermissionsResult(2,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(SetRingtoneService.class.getName(),
        shadowOf(device.app).getNextStartedService().getComponent().getClassName());
    // Row 2 is the live stream: even with both permissions held it is refused, and the toast names
    // the notification sound.
    choose(2, 2);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
        screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
  }

  /** Waits until row 1's menu offers exactly these cache groups (11-19). */
  private void offers(final Integer... groups) throws Exception {
    // Keeps only groups from 11 up, in menu order, and waits until they equal the given list
    // exactly; a missing or extra item keeps it waiting.
    device.runUntil(() -> {
      final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      row(1).createContextMenu(menu);
      final List<Integer> shown = new ArrayList<>();
      for (int i = 0; i < menu.size(); i++) {
        if (menu.getItem(i).getGroupId() >= 11) {
          shown.add(menu.getItem(i).getGroupId());
        }
      }
      return shown.equals(Arrays.asList(groups));
    });
  }

  @Test
  public void downloadsDeletesThenDownloadsAndPlaysPausesResetsAndStops() throws Exception {
    final String[] web = saveListWithWebTracks();
    screen = device.openAlbum(album);
    final AudioCacheService cache = device.service(AudioCacheService.class);
    // Not cached: groups 11 and 12 are offered, and choosing 12 downloads the file.
    offers(11, 12);
    choose(1, 12);
    // Once downloaded, the menu changes to 14 and 19, and 19 deletes the copy, bringing back 11
    // and 12.
    offers(14, 19);
    assertTrue(cache.isDownloaded(web[0]));
    choose(1, 19);
    offers(11, 12);
    assertFalse(cache.isDownloaded(web[0]));
    // Group 11 plays row 1; while it plays the menu offers 16, 17 and 18.
    choose(1, 11);
    device.runUntil(() -> service().isPlaying());
    offers(16, 17, 18);
    choose(1, 16);
    assertTrue(service().isPaused());
    // Paused: 15, 18 and 19 are offered; 18 must move the position from 4000 back to 0.
    offers(15, 18, 19);
    service().seekTo(4000);
    choose(1, 18);
    assertEquals(0, service().getCurrentPosition());
    // Group 15 resumes and group 17 stops.
    choose(1, 15);
    device.runUntil(() -> service().isPlaying());
    choose(1, 17);
    assertTrue(service().isStopped());
  }

  @Test
  public void cancelsADownloadTheServerHoldsOpen() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, read back when the URL is built.
    held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/held.wav", exchange -> {
      // Announces 4096 bytes, sends half and blocks on the latch, so the download stays
      // DOWNLOADING until released or cancelled.
      exchange.sendResponseHeaders(200, 4096);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[2048]);
        out.flush();
        started.countDown();
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[2048]);
      } catch (InterruptedException ex) {
        // The test ends.
      }
    });
    held.start();
    final String file = saveListWithWebTracks(
        "http://127.0.0.1:" + held.getAddress().getPort() + "/held.wav")[0];
    screen = device.openAlbum(album);
    final AudioCacheService cache = device.service(AudioCacheService.class);
    choose(1, 12);
    device.runUntil(() -> started.getCount() == 0
        && cache.getCacheItem(file).state == CacheItem.CacheState.DOWNLOADING);
    // While downloading, only group 13 is offered, and choosing it cancels.
    offers(13);
    choose(1, 13);
    // The rest is released only after the cancel, so the download cannot finish first.
    release.countDown();
    device.runUntil(() -> cache.getCacheItem(file).state == CacheItem.CacheState.CANCELLED);
    // After the cancel the menu offers 11 and 12 again and no partial file is left at the item's
    // path.
    offers(11, 12);
    assertFalse(new File(cache.getCacheItem(file).filePath).exists());
  }

  @Test
  public void optionsGoToTheCurrentTrackAndStop() throws Exception {
    screen = device.openAlbum(album);
    row(1).performClick();
    device.run();
    // Runs going to the current track after row 1 plays, then checks that the stop option stops
    // the service.
    option(R.id.goto_current_track);
    option(R.id.stop);
    assertTrue(service().isStopped());
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    saveListWithWebTracks();
    screen = device.openAlbum(album);
    // The saved list's web file is row 1 before the refresh.
    assertEquals("Web song", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh spinner is expanded right after the click, before any queued work runs.
    assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
    // Once the manager's work runs, the expanded album replaces the saved list: the album's row
    // count, "Track 2" in row 1, and the spinner collapsed.
    device.run();
    assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()
        .getItemCount());
    assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
  }

  @Test
  public void savesTheListOnStopAndLoadsItOnlyWithinItsMaxAge() throws Exception {
    screen = device.openAlbum(album);
    // The list file already exists after opening; deleting it shows that the stop below writes it
    // again.
    assertTrue(saved().delete());
    device.screen.pause().stop();
    device.run();
    assertTrue(saved().exists());
    // A new list is saved, and a new screen loads it while it is fresh.
    saveListWithWebTracks();
    screen = device.openAlbum(album);
    assertEquals("Web song", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    // A list saved two days ago is too old: the album is expanded again.
    final String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
    // replaceFirst changes only the first savedAtMillis value and leaves the rest of the JSON as
    // written; 172800000 ms is 2 × 86400000.
    Files.write(saved().toPath(), json.replaceFirst("\"savedAtMillis\":\\d+",
        "\"savedAtMillis\":" + (System.currentTimeMillis() - 172800000L))
        .getBytes(StandardCharsets.UTF_8));
    screen = device.openAlbum(album);
    // The aged list is ignored and the album is expanded again, so row 1 reads "Track 2".
    assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
  }
}
