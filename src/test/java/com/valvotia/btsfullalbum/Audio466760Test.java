package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
  private TestDevice device;
  private Audio466760 screen;

  @Before
  public void setUp() {
    device = new TestDevice();
    // Every source the player opens plays for ten seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  @After
  public void tearDown() {
    device.stop();
  }

  private Audio466760 open() throws Exception {
    screen = device.openAlbum("Audio466760");
    return screen;
  }

  private RecyclerView list() {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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
    row(index).createContextMenu(menu);
    return menu;
  }

  private static List<Integer> groups(final ContextMenuBuilder menu) {
    final List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  private void choose(final ContextMenuBuilder menu, final int group) throws Exception {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    device.run();
  }

  private void option(final int id) throws Exception {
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
    final String live = device.serve("/live", "audio/mpeg", new byte[16]).replace("/live", "/");
    if (statusPage != null) {
      device.serve("/7.html", "text/html", statusPage);
    }
    final Playlist playlist = new Playlist.PlaylistBuilder(device.app,
        "Audio466760/playlist_894736_495624_466760", "Album 1")
        .addTracks(new String[] {"Audio466760_track3.wav", file, live},
            new String[] {"Track 3", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build();
    new Playlist.PlaylistLoader(playlist).save(device.app, "Audio466760_playlist.json");
    return new String[] {file, live};
  }

  @Test
  public void showsTheExpandedListAndMarksThePlayingRow() throws Exception {
    open();
    assertEquals(3, list().getAdapter().getItemCount());
    assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());

    row(1).performClick();
    device.run();
    assertTrue(service().isPlaying());
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
    assertEquals("Track 2", text(R.id.track_title));
  }
}
