/*
 * Runs the same album-screen checks for Audio466783 and Audio466785 through
 * ParameterizedRobolectricTestRunner, which builds one instance for each row of albums(), holding
 * the screen name, saved-list id and track count. Tests open screens through TestDevice, act
 * through clicks, options items and row context menus chosen by group id, then call device.run()
 * or runUntil before asserting. Web tracks come from saveWebList, which writes the list file the
 * screen loads. The cache test runs its own HttpServer, whose response is held back by the release
 * latch. tearDown opens that latch, stops the held server and the device, then pauses and stops
 * every controller in screens.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio466783 and Audio466785 opened from the home screen with the app's services and a web
 * server on 127.0.0.1: one test per job of an album screen, run for each of the two screens.
 * Every album is expandable: its list comes through its manager; web tracks reach a screen in
 * a list the manager saved and the screen loads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio466783And466785Test {
  /**
   * name = "{0}" labels each run with the album's screen name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> albums() {
    // Each row gives the screen name, the id of its saved list, and how many rows its album
    // expands to.
    return Arrays.asList(new Object[][] {
        {"Audio466783", "Audio466783/playlist_894736_495624_466783", 2},
        {"Audio466785", "Audio466785/playlist_894736_495624_466785", 3}});
  }

  private final String album;
  private final String listId;
  private final int tracks;
  private TestDevice device;
  /**
   * Typed as Activity because the two screens are different classes; their track-info fields are
   * read by reflection in field().
   */
  private Activity screen;
  /**
   * The cache test's own server, stopped in tearDown only if it was started.
   */
  private HttpServer held;
  private final List<ActivityController<?>> screens = new ArrayList<>();
  /**
   * Counted down in the cache test to let the held response finish, and again in tearDown, where a
   * second countDown does nothing, so the handler thread is not left waiting after a failed test.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  public Audio466783And466785Test(final String album, final String listId, final int tracks) {
    this.album = album;
    this.listId = listId;
    this.tracks = tracks;
  }

  @Before
  public void setUp() {
    device = new TestDevice();
    // Ten-second sources make the 4000 ms seek fall inside every track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  @After
  public void tearDown() {
    release.countDown();
    if (held != null) {
      held.stop(0);
    }
    device.stop();
    // The support library's LocalBroadcastManager outlives a test: the screens must leave it.
    for (ActivityController<?> opened : screens) {
      opened.pause().stop();
    }
  }

  private Activity open() throws Exception {
    screen = device.openAlbum(album);
    screens.add(device.screen);
    return screen;
  }

  private AudioService service() {
    return device.service(AudioService.class);
  }

  /**
   * Saves the album's list with a served remote file and live stream, as its manager saves it,
   * so the screen loads it (within its max age) instead of expanding its arrays. The remote file
   * is remote, or a song served here.
   */
  private String[] saveWebList(final String statusPage, final String remote) throws Exception {
    // A null remote means a 2048-byte song is served here; the cache test passes its held server's
    // address instead.
    final String file =
        remote != null ? remote : device.serve("/song.wav", "audio/wav", new byte[2048]);
    // Here the live stream keeps its /live path.
    final String live = device.serve("/live", "audio/mpeg", new byte[16]);
    if (statusPage != null) {
      device.serve("/7.html", "text/html", statusPage.getBytes("UTF-8"));
    }
    // Saved under album + "_playlist.json", so open() shows Track 1, Web song and Web radio in
    // place of the expanded album.
    new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(device.app, listId, "Album")
        .addTracks(new String[] {album + "_track1.wav", file, live},
            new String[] {"Track 1", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build()).save(device.app, album + "_playlist.json");
    return new String[] {file, live};
  }

  private View row(final int index) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measured and laid out at 480 by 800 on every call so the layout manager has laid-out
    // children to return.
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
    device.run();
  }

  /** Chooses the item of that group in the row's menu, as a long press shows it. */
  private boolean choose(final int index, final int group) throws Exception {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    // Only the first matching item is chosen; false tells the caller that the menu offered no item
    // of that group, which the asserts use to check what a row offers.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        device.run();
        return true;
      }
    }
    return false;
  }

  private MenuBuilder optionsMenu() {
    // A fresh MenuBuilder filled by create and then prepare carries the check marks the screen
    // would set when its menu opens, apart from the toolbar's own menu.
    final MenuBuilder menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** The user's "modify system settings" choice for the app. */
  private void canWriteSettings(final boolean allowed) {
    // Sets the write-settings app op for the app's uid and package to ALLOWED or ERRORED, which is
    // how the test grants or refuses that setting.
    shadowOf((AppOpsManager) device.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The write-settings screen the app asked for (the album's own start is listed first). */
  private ShadowActivity.IntentForResult settingsRequest() {
    ShadowActivity.IntentForResult started;
    // Takes started activities one by one, each taken from the queue, until the
    // MANAGE_WRITE_SETTINGS one comes up.
    do {
      started = shadowOf(screen).getNextStartedActivityForResult();
    } while (!"android.settings.action.MANAGE_WRITE_SETTINGS".equals(started.intent.getAction()));
    return started;
  }

  /** Presses a button of the dialog showing. */
  private void press(final int button) throws Exception {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // The run lets the button's work finish before the caller asserts.
    device.run();
  }

  /** A track-info field of the screen (466783 and 466785 name them alike). */
  private String field(final String name) throws Exception {
    // getDeclaredField on the runtime class finds the field in whichever screen class is under
    // test.
    final java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
    return (String) field.get(screen);
  }

  private boolean infoShowing() {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // Only a support AlertDialog that is still showing counts, so another kind of dialog left as
    // the latest does not end a wait.
    return dialog instanceof AlertDialog && dialog.isShowing();
  }

  private TextView infoText(final int id) {
    return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
  }

  @Test
  public void showsItsListAndMarksThePlayingRow() throws Exception {
    open();
    // tracks is the album's expanded length, 2 or 3.
    assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()
        .getItemCount());
    assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    row(1).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
    assertEquals("Track 2", text(R.id.track_title));
  }

  @Test
  public void playsPausesBlinksSeeksSkipsStopsAndReconnects() throws Exception {
    open();
    row(0).performClick();
    device.run();
    click(R.id.pause);
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // The blink may begin either way, so the test records the visibility and checks only that 600
    // ms of main-looper time changes it.
    final int shown = screen.findViewById(R.id.time_current).getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertNotEquals(shown, screen.findViewById(R.id.time_current).getVisibility());

    // Reconnecting to the paused service shows its state.
    final Activity first = screen;
    open();
    // open() builds a new Activity each time; this check proves the state below comes from a
    // second screen.
    assertTrue(screen != first);
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

    click(R.id.play);
    assertTrue(service().isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A user drag to 4000 ms seeks the service and shows 0:04.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    device.run();
    assertEquals(4000, service().getCurrentPosition());
    assertEquals("0:04", text(R.id.time_current));
    click(R.id.next);
    assertEquals("Track 2", service().getCurrentItem().title);
    click(R.id.prev);
    assertEquals("Track 1", service().getCurrentItem().title);
    // Stopping from the menu also clears the track title.
    option(R.id.stop);
    assertTrue(service().isStopped());
    assertEquals("", text(R.id.track_title));
    // The stop button stops what a row plays.
    row(0).performClick();
    device.run();
    click(R.id.stop);
    assertTrue(service().isStopped());
  }

  private void option(final int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    device.run();
  }

  @Test
  public void shuffleAndRepeatFollowTheButtonsAndMenuAndSurviveARestart() throws Exception {
    open();
    click(R.id.indicator_repeat);
    // Two taps move repeat on to all tracks, as the menu's check mark then shows.
    click(R.id.indicator_repeat);
    option(R.id.shuffle_mode_on);
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

    // A new screen reads the modes back: shuffle is checked before anything plays, and a played
    // row hands both modes to the service.
    open();
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    row(0).performClick();
    device.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    option(R.id.repeat_mode_off);
    option(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void sharesFromTheOptionsMenuAndTheRowMenu() throws Exception {
    open();
    row(1).performClick();
    device.run();
    option(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // These tracks have no artist, album or year, so the text is only the title.
    assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    // Group 4 in row 0's menu shares that row even though row 1 is playing.
    assertTrue(choose(0, 4));
    sent = shadowOf(screen).getNextStartedActivity();
    assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void showsTrackInfoOfRemoteFileAndLiveStreamAndKeepsItOnRotation() throws Exception {
    // The status page's bitrate field, 128, and its last field, the song, reach the stream's info
    // dialog; the remote file gets an artist tag.
    final String[] web = saveWebList("<body>5,1,9,50,4,128,Some Song</body>", null);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web[0], null),
        android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
    open();
    assertTrue(choose(0, 6));
    device.runUntil(this::infoShowing);
    // The asset row shows its title, and with no artist the artist line is hidden.
    assertEquals("Track 1", infoText(R.id.title_text).getText().toString());
    assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    press(DialogInterface.BUTTON_POSITIVE);
    // Robolectric's showDialog prepares a managed dialog only when it creates it (a device
    // prepares it on every show), so later lookups are read from the fields the dialog shows.
    assertTrue(choose(1, 6));
    device.runUntil(this::infoShowing);
    assertEquals("Some Artist", field("trackInfoArtist"));
    assertEquals("Web song", field("trackInfoTitle"));
    press(DialogInterface.BUTTON_POSITIVE);
    // A new screen makes the third lookup's dialog a newly created one, so its views can be read
    // directly.
    open();
    assertTrue(choose(2, 6));
    device.runUntil(this::infoShowing);
    assertTrue(infoText(R.id.title_text).getText().toString().endsWith("Some Song"));
    assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("128 kbps"));

    // Rotation: the info dialog comes back with its fields.
    final Bundle state = new Bundle();
    // Saving state and building a new Activity of the same class from that bundle acts as a
    // rotation; the restored dialog must still show the stream's bitrate.
    InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
    final Activity rotated = Robolectric.buildActivity(screen.getClass(), screen.getIntent())
        .setup(state).get();
    device.run();
    final Dialog restored = ShadowDialog.getLatestDialog();
    assertTrue(restored.isShowing());
    assertTrue(((TextView) restored.findViewById(R.id.shoutcast_text)).getText().toString()
        .contains("128 kbps"));
    assertNotNull(rotated);
  }

  @Test
  public void aRotationKeepsThePausedTrackTheListAndAPendingLookup() throws Exception {
    screen = device.turnAPausedScreenAndAPendingLookup(album);
    screens.add(device.screen);
    assertEquals("Track 1", infoText(R.id.title_text).getText().toString());
  }

  @Test
  public void trackInfoFallsBackWhenTheLookupFails() throws Exception {
    saveWebList(null, null);
    open();
    // A live stream without a status page shows its own title and description only.
    assertTrue(choose(2, 6));
    device.runUntil(this::infoShowing);
    assertEquals("Web radio", infoText(R.id.title_text).getText().toString());
    // With no status page the shoutcast line is hidden.
    assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    press(DialogInterface.BUTTON_POSITIVE);
    // The failed stream is not asked again, though its status page is served now: the info
    // shows at once.
    device.serve("/7.html", "text/html", "<body>5,1,9,50,4,128,Some Song</body>".getBytes("UTF-8"));
    assertTrue(choose(2, 6));
    // No run comes before this check: the dialog shows straight away because no lookup is made.
    assertTrue(infoShowing());
    assertEquals("Web radio", field("trackInfoTitle"));
    // A progress dialog with nothing to look up closes with the toast.
    screen.showDialog(3);
    device.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setsRingtoneAfterTheWriteSettingsAndStoragePermissions() throws Exception {
    // Mounted storage and refused write-settings send the flow through the settings screen first.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(false);
    saveWebList(null, null);
    open();
    // Group 2 on the asset row opens a dialog whose positive button asks for the write-settings
    // screen, under request code 50.
    assertTrue(choose(0, 2));
    press(DialogInterface.BUTTON_POSITIVE);
    final ShadowActivity.IntentForResult settings = settingsRequest();
    assertEquals(50, settings.requestCode);
    // Granting the op before delivering the result lets the screen go on to request storage, under
    // code 2.
    canWriteSettings(true);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A grant result of 0, PERMISSION_GRANTED, starts SetRingtoneService with 2 in its
    // ringtone-type extra.
    screen.onRequestPermissionsResult(2,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    final Intent set = shadowOf(device.app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(2, set.getIntExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", 0));

    // A live stream is refused with its toast.
    assertTrue(choose(2, 3));
    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
        screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void refusalsClearThePendingRequestAndTheRationaleAsksFirst() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(false);
    open();
    assertTrue(choose(0, 3));
    press(DialogInterface.BUTTON_NEGATIVE);
    // Back from the settings screen without the permission: nothing more is asked.
    assertTrue(choose(0, 3));
    press(DialogInterface.BUTTON_POSITIVE);
    // Back from settings with the op still refused, no storage permission is requested at all.
    shadowOf(screen).receiveResult(settingsRequest().intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(screen).getLastRequestedPermission());

    canWriteSettings(true);
    // With a rationale required, the positive press leads to the storage request under code 3.
    shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    assertTrue(choose(0, 3));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    // A result of -1 denies the permission, and no ringtone service is started.
    screen.onRequestPermissionsResult(3,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
    assertNull(shadowOf(device.app).peekNextStartedService());
  }

  /** The cache groups (11-19) the row's menu offers. */
  private List<Integer> cacheItems(final int index) {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    final List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() >= 11) {
        groups.add(menu.getItem(i).getGroupId());
      }
    }
    return groups;
  }

  private void offers(final Integer... groups) throws Exception {
    // The menu is rebuilt until it offers exactly these groups in this order, since the cache
    // state changes while work runs.
    device.runUntil(() -> cacheItems(1).equals(Arrays.asList(groups)));
  }

  @Test
  public void cachesARemoteFileThroughTheRowMenu() throws Exception {
    // On Wi-Fi a downloaded copy counts as complete; the cache maps are static, as in a process.
    shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    AudioCacheService.putCache("audio_cache.dat", null);
    // The first download is held open by the server until it is cancelled.
    final byte[] body = "bytes of a remote song".getBytes();
    // Counted down once the first half is written, so the test knows the download is under way.
    final CountDownLatch started = new CountDownLatch(1);
    held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/held.wav", exchange -> {
      // The declared length is twice the body, so the client keeps reading until release lets the
      // second write out.
      exchange.sendResponseHeaders(200, 2 * body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
        out.flush();
        started.countDown();
        release.await(10, TimeUnit.SECONDS);
        out.write(body);
      } catch (InterruptedException ex) {
        // The test ends.
      }
    });
    held.start();
    final String file = saveWebList(null,
        "http://127.0.0.1:" + held.getAddress().getPort() + "/held.wav")[0];
    open();
    final AudioCacheService cache = device.service(AudioCacheService.class);
    assertEquals(Arrays.asList(), cacheItems(0));
    assertEquals(Arrays.asList(11, 12), cacheItems(1));
    // Group 12 starts a download; while it runs only 13 is offered, which cancels it.
    choose(1, 12);
    device.runUntil(() -> started.getCount() == 0);
    offers(13);
    choose(1, 13);
    // The held response is let finish after the cancel, yet the entry ends CANCELLED and groups 11
    // and 12 come back.
    release.countDown();
    device.runUntil(() -> cache.getCacheItem(file).state == CacheItem.CacheState.CANCELLED);
    offers(11, 12);

    // Group 11 plays the track, and isStreaming false shows the downloaded copy is used.
    choose(1, 11);
    device.runUntil(() -> service().isPlaying());
    assertEquals(file, service().getCurrentItem().uri);
    assertFalse("plays the downloaded copy", service().isStreaming());
    // While playing, 16, 17 and 18 are offered: 16 pauses and then offers 15, 18 and 19; 18
    // returns a 4000 ms position to 0; 15 resumes; 17 stops.
    offers(16, 17, 18);
    choose(1, 16);
    assertTrue(service().isPaused());
    offers(15, 18, 19);
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    choose(1, 18);
    assertEquals(0, service().getCurrentPosition());
    choose(1, 15);
    assertTrue(service().isPlaying());
    offers(16, 17, 18);
    choose(1, 17);
    assertTrue(service().isStopped());
    // A stopped current track keeps its entry's state; another track played marks it stopped.
    row(0).performClick();
    offers(15, 18, 19);
    choose(1, 19);
    // Group 19 removes the downloaded copy.
    device.runUntil(() -> !cache.isDownloaded(file));
  }

  private String rowTitle(final int index) {
    return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    saveWebList(null, null);
    open();
    // The saved list shows first, so row 1 is the web song.
    assertEquals("Web song", rowTitle(1));
    final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    device.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()
        .getItemCount());
    // After refresh the list is the expanded album again, with tracks rows.
    assertEquals("Track 2", rowTitle(1));
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  /** Stops the screen (it saves its list), then restarts it with the saved list aged and edited. */
  private void stopAndRestart(final long age, final String title) throws Exception {
    // Pausing and stopping makes the screen write its list; the run lets that write finish before
    // the file is read.
    device.screen.pause().stop();
    device.run();
    final File file = device.app.getFileStreamPath(album + "_playlist.json");
    final JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertEquals(1, saved.getInt("currentIndex"));
    // Moving savedAtMillis back by age makes the file look that much older.
    saved.put("savedAtMillis", saved.getLong("savedAtMillis") - age);
    // Editing the last item's title shows after the restart whether the file was loaded or the
    // album expanded anew.
    saved.getJSONArray("items").getJSONObject(tracks - 1).put("title", title);
    Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
    device.screen.restart().resume();
    device.run();
  }

  @Test
  public void savesItsListWhenStoppedAndLoadsItOnRestartWithinItsMaxAge() throws Exception {
    open();
    row(1).performClick();
    device.run();
    stopAndRestart(0, "Saved title");
    // Loaded within its age, the last row shows the edit and the played track stays current.
    assertEquals("Saved title", rowTitle(tracks - 1));
    assertEquals("Track 2", text(R.id.track_title));
    // Older than a day: the album is expanded anew.
    stopAndRestart(2 * 86400000L, "Stale title");
    // Expanded anew, the last row is named after the track count again, Track 2 or Track 3.
    assertEquals("Track " + tracks, rowTitle(tracks - 1));
  }
}
