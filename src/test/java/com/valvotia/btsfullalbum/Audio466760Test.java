/*
 * Drives the Audio466760 album screen under Robolectric, checking its list, playback controls,
 * shuffle and repeat, sharing, track info, refresh and saved-list handling. A TestDevice opens the
 * screen, serves bytes at local addresses, hands back running services and is run after each
 * action so the asserts see the work that action started. Small helpers lay out the RecyclerView,
 * find rows, click views, build a row's long-press menu and choose its items by group id. Every
 * opened controller is kept in screens so that tearDown can pause and stop them all after the
 * device stops. Tests that need web tracks first write a saved playlist file, which the screen
 * then loads instead of expanding its album.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio466760 opened from the home screen, with the app's services and a web server on
 * 127.0.0.1: one test per job of an album screen, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio466760Test {
  /**
   * Made anew for each test in setUp; its screen field is the controller of the latest album
   * opened, which open() and the rotation test record.
   */
  private TestDevice device;
  private Audio466760 screen;
  /**
   * Holds every controller opened during a test, not only the last, so that tearDown can pause and
   * stop each one.
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  @Before
  public void setUp() {
    device = new TestDevice();
    // Every source the player opens plays for ten seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  @After
  public void tearDown() {
    device.stop();
    // The support library's LocalBroadcastManager outlives a test: the screens must leave it.
    for (ActivityController<?> opened : screens) {
      opened.pause().stop();
    }
  }

  /**
   * Each call builds a new Activity and keeps its controller; a later call yields a second screen
   * that finds the service the first one started, which the reconnect checks rely on.
   */
  private Audio466760 open() throws Exception {
    screen = device.openAlbum("Audio466760");
    screens.add(device.screen);
    return screen;
  }

  private RecyclerView list() {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // RecyclerView places no children until it is measured and laid out, so findViewByPosition
    // would return null; an exact 480 by 800 pass lays out the rows the tests touch.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  private View row(final int index) {
    return list().getLayoutManager().findViewByPosition(index);
  }

  private String text(final int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(final int id) throws Exception {
    screen.findViewById(id).performClick();
    device.run();
  }

  /** The row menu as a long press opens it: group ids of its items. */
  private ContextMenuBuilder rowMenu(final int index) {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // createContextMenu asks the row's context-menu listener to fill the menu, giving the same
    // items a long press would show.
    row(index).createContextMenu(menu);
    return menu;
  }

  /**
   * Lists each item's group id in menu order, with duplicates kept.
   */
  private static List<Integer> groups(final ContextMenuBuilder menu) {
    final List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /**
   * Passes every item of the matching group to the screen's handler, not only the first, then runs
   * the device once so the chosen action's work completes.
   */
  private void choose(final ContextMenuBuilder menu, final int group) throws Exception {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    device.run();
  }

  private void option(final int id) throws Exception {
    // clickMenuItem routes the id through the activity's options-item handling, as a tap on the
    // toolbar would.
    shadowOf(screen).clickMenuItem(id);
    device.run();
  }

  private AudioService service() {
    return device.service(AudioService.class);
  }

  /**
   * Saves the album's list with a remote file and a live stream served here, as the manager
   * saves it, so the screen loads it.
   */
  private String[] saveListWithWebTracks(final byte[] statusPage) throws Exception {
    final String file = device.serve("/song.wav", "audio/wav", new byte[2048]);
    // The stream's address is the server root, because "/live" is replaced by "/" in the returned
    // URL, so the stream and the /7.html status page share one host.
    final String live = device.serve("/live", "audio/mpeg", new byte[16]).replace("/live", "/");
    // With null no status page is served, so a track-info lookup on the stream finds nothing.
    if (statusPage != null) {
      device.serve("/7.html", "text/html", statusPage);
    }
    // Four parallel arrays give each row its address, title, description and type; the first row
    // is the album's third track file.
    final Playlist playlist = new Playlist.PlaylistBuilder(device.app,
        "Audio466760/playlist_894736_495624_466760", "Album 1")
        .addTracks(new String[] {"Audio466760_track3.wav", file, live},
            new String[] {"Track 3", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build();
    // Written under the name the screen reads on start, so open() shows Track 3, Web song and Web
    // radio instead of the expanded album.
    new Playlist.PlaylistLoader(playlist).save(device.app, "Audio466760_playlist.json");
    return new String[] {file, live};
  }

  @Test
  public void showsTheExpandedListAndMarksThePlayingRow() throws Exception {
    open();
    assertEquals(3, list().getAdapter().getItemCount());
    assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    // No row carries a state icon before anything plays.
    assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());

    // Tapping a row starts that track on the service, moves the state icon to that row and names
    // the track in the player bar.
    row(1).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
    assertEquals("Track 2", text(R.id.track_title));
  }

  @Test
  public void playsPausesSeeksAndShowsAReconnectedServicesState() throws Exception {
    open();
    row(0).performClick();
    device.run();
    click(R.id.pause);
    assertTrue(service().isPaused());
    // While paused, the current time blinks: after 600 ms of main-looper time it is hidden, and
    // pressing play shows it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calling the listener directly with fromUser true acts as a user drag to 4000 ms, which the
    // service seeks to and the view shows as 0:04.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    device.run();
    assertEquals(4000, service().getCurrentPosition());
    assertEquals("0:04", text(R.id.time_current));

    // Another screen of the album binds to the playing, then to the paused service and shows
    // its state.
    open();
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals("0:04", text(R.id.time_current));
    // The ten-second media info set in setUp gives 0:10 as the total.
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Pausing here lets the third screen check the paused state: play is shown and pause is gone.
    click(R.id.pause);
    open();
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("0:10", text(R.id.time_total));
    click(R.id.stop);
    assertTrue(service().isStopped());
  }

  @Test
  public void shuffleAndRepeatFollowIndicatorsAndMenusAndOutliveTheScreen() throws Exception {
    open();
    // One tap on the repeat indicator turns on repeat of the current song; the menu then switches
    // it to repeat all.
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song),
        ShadowToast.getTextOfLatestToast());
    option(R.id.repeat_mode_all);
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    // The toolbar's menu is read after onPrepareOptionsMenu, which sets the check marks from the
    // modes chosen.
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

    // A fresh screen that plays a row hands the service a playlist carrying the modes chosen on
    // the first screen, so they outlive it.
    open();
    row(0).performClick();
    device.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
  }

  @Test
  public void sharesWhatPlaysFromTheMenuAndARowFromItsMenu() throws Exception {
    // web[0] is the remote file's URL and web[1] the stream's; the share text adds the address
    // after the title for web tracks.
    final String[] web = saveListWithWebTracks(null);
    open();
    row(1).performClick();
    device.run();
    option(R.id.share);
    final Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Web song " + web[0], sent.getStringExtra(Intent.EXTRA_TEXT));
    // Group 4 in the third row's menu shares that row, even though the second row is the one
    // playing.
    choose(rowMenu(2), 4);
    assertEquals("Listening to Web radio " + web[1],
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void nowPlayingTextNamesThePartsPresentAndTheWebAddress() throws Exception {
    open();
    // buildNowPlayingText is reached by reflection with access forced on.
    final Method build = Audio466760.class.getDeclaredMethod("buildNowPlayingText", AudioItem.class);
    build.setAccessible(true);
    final AudioItem song = new AudioItem("a.wav", "Song", "", AudioItem.TrackType.ASSET);
    song.artist = "Band";
    assertEquals("Listening to Song (Band)", build.invoke(screen, song));
    song.year = "2001";
    song.album = "LP";
    // With only an artist, the parentheses hold just the artist; with album and year as well, the
    // order is album, artist, year.
    assertEquals("Listening to Song (LP, Band, 2001)", build.invoke(screen, song));
    final AudioItem web = new AudioItem("http://127.0.0.1/a.mp3", "", "", AudioItem.TrackType.REMOTE);
    // A remote track without a title gives only its address; with a title and year it gives the
    // title, the year in parentheses, then the address.
    assertEquals("Listening to http://127.0.0.1/a.mp3", build.invoke(screen, web));
    web.title = "Web";
    web.year = "1999";
    assertEquals("Listening to Web (1999) http://127.0.0.1/a.mp3", build.invoke(screen, web));
  }

  /** Looks up a row's track info and waits for the info dialog. */
  private void trackInfo(final int index) throws Exception {
    // Cleared first so that runUntil waits for this lookup's dialog, not for a flag left by an
    // earlier lookup.
    screen.trackInfoShowing = false;
    choose(rowMenu(index), 6);
    device.runUntil(() -> screen.trackInfoShowing);
  }

  @Test
  public void aRotationKeepsThePausedTrackTheListAndAPendingLookup() throws Exception {
    // The device rotates the screen itself and returns the recreated one, which must still hold
    // the first row's description for the lookup that was pending.
    screen = device.turnAPausedScreenAndAPendingLookup("Audio466760");
    screens.add(device.screen);
    assertEquals(((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).description,
        screen.trackInfoDescription);
  }

  @Test
  public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    // The status page's comma-separated fields feed the stream's info: 128 becomes the bitrate
    // line and the last field the song title.
    final String[] web =
        saveListWithWebTracks("<html><body>5,1,9,100,4,128,Some song</body></html>".getBytes());
    // The asset's tag is keyed as an "fd@" source at the asset's start offset, so it is found only
    // if the screen opens the asset the same way.
    ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource("fd@"
            + device.app.getAssets().openFd("Audio466760_track3.wav").getStartOffset()),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
    // The remote file's tag is keyed by its URL with empty headers.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web[0], new HashMap<>()),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
    open();
    trackInfo(0);
    assertEquals("Tag artist", screen.trackInfoArtist);
    assertEquals("An asset", screen.trackInfoDescription);
    assertEquals("Tag artist", ((TextView) ShadowDialog.getLatestDialog()
        .findViewById(R.id.artist_text)).getText().toString());

    // The dialog's fields survive a rotation.
    device.screen.recreate();
    // recreate replaces the Activity, so the field is read again from the controller.
    screen = (Audio466760) device.screen.get();
    device.run();
    assertTrue(screen.trackInfoShowing);
    assertEquals("Tag artist", screen.trackInfoArtist);

    trackInfo(1);
    assertEquals("Tag album", screen.trackInfoAlbum);
    trackInfo(2);
    final String newline = System.getProperty("line.separator");
    // The stream's title joins its own title and the status page's song with a blank line between
    // them, using the platform line separator.
    assertEquals("Web radio" + newline + newline + "Some song", screen.trackInfoTitle);
    assertTrue(screen.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
    // The stream has no artist tag, so the field is empty rather than null.
    assertEquals("", screen.trackInfoArtist);

    // A status page that cannot be had leaves only the stream's title and description.
    device.stop();
    trackInfo(2);
    assertEquals("Web radio", screen.trackInfoTitle);
    assertEquals("", screen.trackInfoShoutcast);
  }

  private String rowTitle(final int index) {
    return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
  }

  @Test
  public void refreshSpinsWhileTheManagerExpandsAndReplacesTheList() throws Exception {
    saveListWithWebTracks(null);
    open();
    // The saved list shows first, so row 1 is the web song.
    assertEquals("Web song", rowTitle(1));
    final MenuItem refresh =
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());
    // The refresh item's action view is expanded from the click until the manager's work is run,
    // and collapsed after.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    device.run();
    assertFalse(refresh.isActionViewExpanded());
    // Afterwards the list is the expanded album again, so row 1 reads Track 2.
    assertEquals("Track 2", rowTitle(1));
  }

  /** Stops the screen (it saves its list), then restarts it with the saved list aged and edited. */
  private void stopAndRestart(final long age, final String title) throws Exception {
    // Pausing and stopping makes the screen write its list; the run lets that write finish before
    // the file is read.
    device.screen.pause().stop();
    device.run();
    final File file = device.app.getFileStreamPath("Audio466760_playlist.json");
    final JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // currentIndex 1 is the row the caller played.
    assertEquals(1, saved.getInt("currentIndex"));
    // Moving savedAtMillis back by age makes the file look that much older.
    saved.put("savedAtMillis", saved.getLong("savedAtMillis") - age);
    // Editing the third item's title shows after the restart whether the file was loaded (the
    // edited title) or the album expanded anew (Track 3).
    saved.getJSONArray("items").getJSONObject(2).put("title", title);
    Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
    // Restarting and resuming makes the screen read its list file again.
    device.screen.restart().resume();
    device.run();
  }

  @Test
  public void savesTheListWhenStoppedAndLoadsItOnRestartWithinItsMaxAge() throws Exception {
    open();
    row(1).performClick();
    device.run();
    stopAndRestart(0, "Saved title");
    // Loaded within its age, the third row shows the edit and the played track stays current.
    assertEquals("Saved title", rowTitle(2));
    assertEquals("Track 2", text(R.id.track_title));
    // Older than a day: the album is expanded anew.
    stopAndRestart(2 * 86400000L, "Stale title");
    assertEquals("Track 3", rowTitle(2));
  }

  @Test
  public void optionsMenuGoesToTheCurrentTrackAndStops() throws Exception {
    open();
    row(0).performClick();
    device.run();
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    // Stopping from the menu stops the service and brings the play button back.
    option(R.id.stop);
    assertTrue(service().isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }
}
