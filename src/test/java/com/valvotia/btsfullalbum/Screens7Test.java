package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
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

  @Test
  public void playsPausesMovesAndStops() throws Exception {
    screen = device.openAlbum(album);
    click(R.id.play);
    assertTrue(service().isPlaying());
    assertEquals("Track 1", text(R.id.track_title));
    click(R.id.pause);
    assertTrue(service().isPaused());
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    click(R.id.stop);
    assertTrue(service().isStopped());
  }

  @Test
  public void showsAnAssetTracksTags() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("fd@0"),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some band");
    screen = device.openAlbum(album);
    choose(0, 6);
    device.runUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
    final Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Some band", ((TextView) info.findViewById(R.id.artist_text)).getText()
        .toString());
  }
}
