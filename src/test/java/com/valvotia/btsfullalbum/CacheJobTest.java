/*
 * Drives the album screen's row context menu through its cache groups. It checks, through
 * AudioCacheService and AudioService, the files and player states each choice leads to. Each test
 * saves a three-row list and opens the screen, then repeats one cycle: build the remote row's
 * menu, pick a group, run the device, and wait until the menu offers the groups the new state
 * allows. Row 0 is an asset and row 2 a live stream, so only row 1 ever offers cache groups. A
 * server held open by its handler, together with the release latch, lets one download be cancelled
 * midway.
 */
package com.valvotia.btsfullalbum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 7, the row menu's cache items (groups 11-19), on Audio466760 opened from the home screen.
 * The album's saved list, which its manager loads, holds an asset, a remote file served on
 * 127.0.0.1 and a live stream. The device is on Wi-Fi, where a downloaded copy counts as complete.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {
  /**
   * Served as the remote file; the downloaded copy must match it byte for byte, and the held
   * server sends it twice.
   */
  private static final byte[] BODY = "bytes of a remote song".getBytes();

  private TestDevice device;
  private Audio466760 screen;
  /**
   * Set only by the cancel test; tearDown stops it when it is present.
   */
  private HttpServer held;
  /**
   * Opened in tearDown as well, so a held-open handler stops waiting and the server can stop even
   * when a test fails before releasing it.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void setUp() {
    device = new TestDevice();
    // Every source reports a 10000 ms length with no preparation delay, so playback starts at once
    // and a seek to 4000 stays in range.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // On Wi-Fi a downloaded copy counts as complete; the last test switches to mobile to see the
    // other case.
    network(ConnectivityManager.TYPE_WIFI);
    // The cache maps are static, as in a process: each test starts from none.
    AudioCacheService.putCache("audio_cache.dat", null);
  }

  @After
  public void tearDown() {
    // Released before the server stops, so its handler thread returns at once instead of waiting
    // out its 10-second limit.
    release.countDown();
    if (held != null) {
      held.stop(0);
    }
    device.stop();
  }

  private void network(final int type) {
    // Makes the shadowed connectivity manager report a connected, available network of the given
    // type.
    shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
  }

  private AudioService player() {
    return device.service(AudioService.class);
  }

  private AudioCacheService cache() {
    return device.service(AudioCacheService.class);
  }

  /** Saves the album's list with the remote file at uri (as its manager saves it) and opens it. */
  private void open(final String uri) throws Exception {
    // Row order is 0 asset, 1 the remote file at uri, 2 a live stream; the helpers below always
    // act on row 1.
    final Playlist playlist = new Playlist.PlaylistBuilder(device.app,
        "Audio466760/playlist_894736_495624_466760", "Album 1")
        .addTracks(new String[] {"Audio466760_track3.wav", uri, "http://127.0.0.1:1/"},
            new String[] {"Track 3", "Web song", "Web radio"},
            new String[] {"An asset", "A remote file", "A live stream"},
            new String[] {"asset", "remote", "live"})
        .build();
    // Saved under the name the album's manager loads, so opening the screen shows these three
    // rows.
    new Playlist.PlaylistLoader(playlist).save(device.app, "Audio466760_playlist.json");
    screen = device.openAlbum("Audio466760");
  }

  private ContextMenuBuilder rowMenu(final int index) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The recycler creates no row views until it is measured and laid out; a 480x800 frame holds
    // all three rows, so findViewByPosition finds the row.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // Builds the menu the row would show on a long press.
    list.getLayoutManager().findViewByPosition(index).createContextMenu(menu);
    return menu;
  }

  /** The cache groups the row's menu offers. */
  private List<Integer> cacheItems(final int index) {
    final ContextMenuBuilder menu = rowMenu(index);
    final List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      // Groups below 11 are the row's other items; only cache groups are kept, in menu order, so
      // callers compare whole ordered lists.
      if (menu.getItem(i).getGroupId() >= 11) {
        groups.add(menu.getItem(i).getGroupId());
      }
    }
    return groups;
  }

  /** Waits until the remote row's menu offers exactly these cache groups. */
  private void offers(final Integer... groups) throws Exception {
    // Polls because downloads and player changes finish on other threads; the menu is rebuilt from
    // the current state on each check.
    device.runUntil(() -> cacheItems(1).equals(asList(groups)));
  }

  private void choose(final int group) throws Exception {
    final ContextMenuBuilder menu = rowMenu(1);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        // Every item of the group is selected; device.run then runs the work the choice queued.
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    device.run();
  }

  @Test
  public void downloadsARemoteFileAndDeletesIt() throws Exception {
    final String file = device.serve("/song.wav", "audio/wav", BODY);
    open(file);
    // The asset and the live stream offer no cache group; the remote row starts with 11 and 12.
    assertEquals(asList(), cacheItems(0));
    assertEquals(asList(), cacheItems(2));
    assertEquals(asList(11, 12), cacheItems(1));

    // 12 downloads without playing; once DOWNLOADED the row offers 14 and 19, and 19 deletes the
    // copy and brings back 11 and 12.
    choose(12);
    offers(14, 19);
    final CacheItem entry = cache().getCacheItem(file);
    assertEquals(CacheItem.CacheState.DOWNLOADED, entry.state);
    assertArrayEquals(BODY, Files.readAllBytes(new File(entry.filePath).toPath()));
    assertFalse(player().isPlaying());

    choose(19);
    offers(11, 12);
    assertFalse(new File(entry.filePath).exists());
    assertFalse(cache().isDownloaded(file));
  }

  @Test
  public void downloadsAndPlaysThenPausesResetsAndStopsFromTheMenu() throws Exception {
    final String file = device.serve("/song.wav", "audio/wav", BODY);
    open(file);
    // 11 downloads and then plays the downloaded copy rather than streaming; while it plays the
    // row offers 16, 17 and 18.
    choose(11);
    device.runUntil(() -> player().isPlaying());
    assertEquals(file, player().getCurrentItem().uri);
    assertFalse("plays the downloaded copy", player().isStreaming());
    offers(16, 17, 18);

    // 16 pauses; while paused the row offers 15, 18 and 19.
    choose(16);
    assertTrue(player().isPaused());
    offers(15, 18, 19);
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the seek bar's listener as a user drag would (fromUser true), moving playback to 4000
    // ms.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    device.run();
    assertEquals(4000, player().getCurrentPosition());
    // 18 resets: the player position and the cache entry's stored progress both return to 0.
    choose(18);
    assertEquals(0, player().getCurrentPosition());
    assertEquals(0, cache().getCacheItem(file).progress);

    // 15 resumes playback and 17 stops it.
    choose(15);
    assertTrue(player().isPlaying());
    offers(16, 17, 18);
    choose(17);
    assertTrue(player().isStopped());
  }

  @Test
  public void cancelsADownloadTheServerHoldsOpen() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, which is read back below to build the uri.
    held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    held.createContext("/held.wav", exchange -> {
      // Announces twice the body length but sends only one copy, then holds the stream open until
      // release opens or 10 seconds pass, so the download stays DOWNLOADING.
      exchange.sendResponseHeaders(200, 2 * BODY.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(BODY);
        out.flush();
        started.countDown();
        release.await(10, TimeUnit.SECONDS);
        out.write(BODY);
      } catch (InterruptedException ex) {
        // The test ends.
      }
    });
    held.start();
    final String file = "http://127.0.0.1:" + held.getAddress().getPort() + "/held.wav";
    open(file);
    choose(12);
    // Waits for both the first bytes and the DOWNLOADING state, so 13, the only group offered
    // mid-download, cancels a transfer that is really in progress.
    device.runUntil(() -> started.getCount() == 0
        && cache().getCacheItem(file).state == CacheItem.CacheState.DOWNLOADING);
    offers(13);

    choose(13);
    // Released only after the cancel, so the cancel ends the download, not the end of the body;
    // the partial file must then be gone and the row back to 11 and 12.
    release.countDown();
    device.runUntil(() -> cache().getCacheItem(file).state == CacheItem.CacheState.CANCELLED);
    offers(11, 12);
    assertFalse(new File(cache().getCacheItem(file).filePath).exists());
  }

  @Test
  public void aDownloadedCopyCountsAsCompleteOnlyOnWifi() throws Exception {
    final String file = device.serve("/song.wav", "audio/wav", BODY);
    open(file);
    choose(12);
    offers(14, 19);
    // The copy was completed on Wi-Fi; on mobile the reopened screen must treat it as not
    // downloaded and offer 11 and 12 again.
    network(ConnectivityManager.TYPE_MOBILE);
    // The screen opened again reconciles its entries with the network when it binds the cache.
    screen = device.openAlbum("Audio466760");
    offers(11, 12);
    assertFalse(cache().isDownloaded(file));
  }
}
