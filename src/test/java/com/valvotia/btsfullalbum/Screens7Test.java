package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio466774 and Audio466782 opened from the home screen, with the app's services and a web
 * server on 127.0.0.1: one test per job of an album screen, each run on both screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens7Test {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> albums() {
    return Arrays.asList(new Object[] {"Audio466774", 2}, new Object[] {"Audio466782", 3});
  }

  private final String album;
  private final int tracks;
  private TestDevice device;
  private Activity screen;

  public Screens7Test(final String album, final int tracks) {
    this.album = album;
    this.tracks = tracks;
  }

  @Before
  public void setUp() throws Exception {
    device = new TestDevice();
    // Every source the player opens plays for ten seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  @After
  public void tearDown() {
    device.stop();
  }

  private View row(final int index) {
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
    device.run();
  }

  /** Chooses the row menu's item of that group, as a long press and a tap would. */
  private void choose(final int index, final int group) throws Exception {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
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
    assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    row(1).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    assertEquals("Track 2", text(R.id.track_title));
  }

  private void option(final int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    device.run();
  }

  /** Hands the running service this album's list with a web file and a live stream. */
  private String[] serviceHoldsWebTracks() throws Exception {
    final String file = device.serve("/song.wav", "audio/wav", new byte[2048]);
    final String live = device.serve("/live", "audio/mpeg", new byte[16]).replace("/live", "/");
    device.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Some song</body>".getBytes());
    service().setPlaylist(new Playlist.PlaylistBuilder(device.app,
        album + "/playlist_894736_495624_" + album.substring(5), "Album")
        .addTracks(new String[] {album + "_track1.wav", file, live},
            new String[] {"Track 1", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build());
    return new String[] {file, live};
  }

  @Test
  public void playsPausesMovesAndSeeks() throws Exception {
    screen = device.openAlbum(album);
    row(0).performClick();
    device.run();
    click(R.id.pause);
    assertTrue(service().isPaused());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    device.run();
    assertEquals(4000, service().getCurrentPosition());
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
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    option(R.id.repeat_mode_all);
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    screen = device.openAlbum(album);
    row(0).performClick();
    device.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
  }

  @Test
  public void sharesWhatPlaysAndARow() throws Exception {
    final String[] web = serviceHoldsWebTracks();
    screen = device.openAlbum(album);
    row(1).performClick();
    device.run();
    option(R.id.share);
    final Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Web song " + web[0], sent.getStringExtra(Intent.EXTRA_TEXT));
    choose(2, 4);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
        .startsWith("Listening to Web radio"));
  }

  @Test
  public void optionsGoToTheCurrentTrackAndStop() throws Exception {
    screen = device.openAlbum(album);
    row(1).performClick();
    device.run();
    option(R.id.goto_current_track);
    option(R.id.stop);
    assertTrue(service().isStopped());
  }
}
