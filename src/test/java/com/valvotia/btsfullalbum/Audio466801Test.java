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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs of the album screen Audio466801, opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio466801Test {
  private static final String ID = "Audio466801/playlist_894736_495624_466801";
  private final TestDevice device = new TestDevice();
  private Audio466801 screen;
  private ActivityController<Audio466801> controller;

  @Before
  public void setUp() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(75000, 0));
    screen = device.openAlbum("Audio466801");
  }

  @After
  public void tearDown() {
    device.stop();
  }

  private String text(final int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(final int index) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  private Menu menu() {
    final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  private void choose(final int id) throws Exception {
    menu().performIdentifierAction(id, 0);
    device.run();
  }

  /** Opens the row's menu as a long press does, and picks its item of the group. */
  private void rowMenu(final int index, final int group) throws Exception {
    pick(index, group);
    device.run();
  }

  private void pick(final int index, final int group) {
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no group " + group + " in the menu of row " + index);
  }

  /**
   * Gives the running service this album's list holding web tracks (".mp3" remote files, others
   * live streams), as a device has it from before; the screen, opened again, shows that list.
   */
  private void openWithWebTracks(final String... uris) throws Exception {
    final String[] types = new String[uris.length];
    final String[] titles = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      types[i] = uris[i].endsWith(".mp3") ? "remote" : "live";
      titles[i] = "Web " + i;
    }
    device.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder(screen, ID, null)
        .addTracks(uris, titles, titles, types).build());
    controller = Robolectric.buildActivity(Audio466801.class, screen.getIntent()).setup();
    screen = controller.get();
    device.run();
  }

  private Dialog dialogAfterLookup() throws Exception {
    device.runUntil(() -> screen.pendingItem == null
        && ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    final Dialog info = ShadowDialog.getLatestDialog();
    return info;
  }

  private static String field(final Dialog dialog, final int id) {
    final TextView view = (TextView) dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private Intent lastStarted() {
    return shadowOf(screen).getNextStartedActivity();
  }

  @Test
  public void showsItsTrackList() throws Exception {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void playsPausesStopsSkipsSeeksAndReconnects() throws Exception {
    final AudioService service = device.service(AudioService.class);
    row(1).performClick();
    device.run();
    assertTrue(service.isPlaying());
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals("1:15", text(R.id.time_total));
    assertNotNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
    screen.findViewById(R.id.pause).performClick();
    device.run();
    assertTrue(service.isPaused());
    final View time = screen.findViewById(R.id.time_current);
    final int before = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(before != time.getVisibility());
    screen.findViewById(R.id.prev).performClick();
    device.run();
    assertEquals("Track 1", text(R.id.track_title));
    screen.findViewById(R.id.next).performClick();
    device.run();
    assertEquals("Track 2", text(R.id.track_title));
    final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    device.run();
    assertEquals(30000, service.getCurrentPosition());
    assertEquals("0:30", text(R.id.time_current));
    screen.findViewById(R.id.pause).performClick();
    device.run();
    screen = device.openAlbum("Audio466801");
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("0:30", text(R.id.time_current));
    choose(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, device.service(AudioService.class).getRepeatMode());
    choose(R.id.repeat_mode_all);
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    choose(R.id.shuffle_mode_off);
    screen = device.openAlbum("Audio466801");
    assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());
  }

  @Test
  public void sharesWhatPlays() throws Exception {
    row(0).performClick();
    device.run();
    choose(R.id.share);
    Intent share = lastStarted();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    rowMenu(1, 4);
    share = lastStarted();
    assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void showsTrackInfoOfAssetRemoteAndLiveTracks() throws Exception {
    pick(0, 6);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    Dialog info = dialogAfterLookup();
    assertEquals("Track 1", field(info, R.id.title_text));
    assertEquals("Placeholder track 1", field(info, R.id.description_text));
    assertNull(field(info, R.id.artist_text));

    final String remote = device.serve("/a.mp3", "audio/mpeg", new byte[16]);
    final String live = remote.replace("a.mp3", "");
    device.serve("/7.html", "text/html", "<body>3,1,9,50,2,128,Song</body>".getBytes("UTF-8"));
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    openWithWebTracks(remote, live);
    rowMenu(0, 6);
    info = dialogAfterLookup();
    assertEquals("Artist", field(info, R.id.artist_text));
    assertEquals("2001", field(info, R.id.year_text));
    // Under Robolectric a dialog is prepared only once per screen: the next lookup opens afresh.
    openWithWebTracks(remote, live);
    rowMenu(1, 6);
    info = dialogAfterLookup();
    assertTrue(field(info, R.id.title_text).endsWith("Song"));
    assertTrue(field(info, R.id.shoutcast_text).contains("128"));

    // A rotation keeps the dialog's fields (Robolectric does not restore managed dialogs, so the
    // new screen's fields are read).
    screen = controller.recreate().get();
    assertTrue(screen.trackInfoShowing);
    assertTrue(screen.trackInfoShoutcast.contains("128"));
  }

  @Test
  public void setsASoundAfterTheSettingsAndStorageRequestsButNoLiveStream() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    final int uid = screen.getApplicationInfo().uid;
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, screen.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    rowMenu(0, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    device.run();
    final ShadowActivity.IntentForResult settings =
        shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(50, settings.requestCode);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, screen.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(SetRingtoneService.class.getName(),
        shadowOf(screen.getApplication()).peekNextStartedService().getComponent().getClassName());
    device.run();

    openWithWebTracks(device.serve("/live", "audio/mpeg", new byte[16]).replace("live", ""));
    rowMenu(0, 3);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
        screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void goesToTheCurrentTrackAndStopsFromTheOptionsMenu() throws Exception {
    row(0).performClick();
    device.run();
    choose(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    choose(R.id.stop);
    assertTrue(device.service(AudioService.class).isStopped());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void anUnexpandableListHasNoRefreshAndIsNotSaved() throws Exception {
    assertNull(menu().findItem(R.id.refresh));
    final ActivityController<Audio466801> other = Robolectric.buildActivity(Audio466801.class);
    other.setup();
    device.run();
    other.stop();
    for (Intent started; (started = shadowOf(screen.getApplication()).getNextStartedService())
        != null; ) {
      assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
    }
  }
}
