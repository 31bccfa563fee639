/*
 * Sets a row's track as the ringtone, notification or alarm sound from the album screen's row menu
 * and checks each step of the permission flow. A choice first needs write-settings access; without
 * it, a dialog offers the system screen, requested with code 50, and its result resumes the choice
 * only when access is then allowed. Next comes the external storage permission, code 2, with a
 * rationale dialog when one is due. A grant hands the job to SetRingtoneService, whose
 * RINGTONE_SET or ERROR broadcast lands in results. A refusal at any step drops the pending
 * choice, so later results set nothing.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6 on Audio466760 opened from the home screen: set a track as the ringtone, notification
 * or alarm sound through the write-settings screen, the storage permission and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobTest {
  private TestDevice device;
  private Audio466760 screen;
  /** The actions of SetRingtoneService's broadcasts, as the screens' receivers filter them. */
  private final List<String> results = new ArrayList<>();

  @Before
  public void setUp() {
    device = new TestDevice();
    // Every test runs with external storage mounted; only the permissions and the track source
    // vary.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final IntentFilter filter =
        new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        results.add(intent.getAction());
      }
    }, filter);
  }

  @After
  public void tearDown() {
    device.stop();
  }

  private void canWriteSettings(final boolean allowed) {
    // Write-settings access is an app op for this app's uid: ALLOWED grants it and ERRORED refuses
    // it.
    shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), TestDevice.APP,
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Chooses the row menu item of group (1 ringtone, 2 notification, 3 alarm) for a row. */
  private void choose(final int index, final int group) throws Exception {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measured and laid out at 480x800 so the row views exist for findViewByPosition.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list.getLayoutManager().findViewByPosition(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        // Each matching item is selected; device.run then runs what the choice queued, such as the
        // service job.
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    device.run();
  }

  private void press(final int button) throws Exception {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    device.run();
  }

  /** The write-settings screen the app asked for (the album's own start is listed first). */
  private ShadowActivity.IntentForResult settingsRequest() {
    ShadowActivity.IntentForResult started;
    do {
      // Skips any other start recorded first; if no write-settings request was made, the queue
      // runs out, started is null, and the test fails.
      started = shadowOf(screen).getNextStartedActivityForResult();
    } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction()));
    return started;
  }

  private void permissionResult(final int requestCode, final int result) throws Exception {
    // Delivered straight to the screen, as the system would after its permission dialog; 0 is
    // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
    screen.onRequestPermissionsResult(requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
    device.run();
  }

  private static byte[] read(final InputStream in) throws Exception {
    try (InputStream source = in) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      // Reads to the end of the stream in 8 KB chunks; the try block closes the stream it was
      // given.
      for (int count; (count = source.read(buffer)) != -1; ) {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  @Test
  public void setsTheNotificationSoundAfterTheWriteSettingsAndStoragePermissions()
      throws Exception {
    canWriteSettings(false);
    screen = device.openAlbum("Audio466760");
    // Group 2 on row 0, an asset from the album's own list, asks for the notification sound;
    // without write access, a dialog comes first.
    choose(0, 2);
    press(DialogInterface.BUTTON_POSITIVE);
    final ShadowActivity.IntentForResult settings = settingsRequest();
    assertEquals(50, settings.requestCode);
    // The request opens this app's page of the write-settings screen and expects a result with
    // code 50.
    assertEquals(Uri.parse("package:" + TestDevice.APP), settings.intent.getData());

    canWriteSettings(true);
    // Returning with access now allowed resumes the choice at the storage request, code 2.
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    permissionResult(2, 0);

    // Exactly one broadcast, RINGTONE_SET: the notification sound now reads back as the asset's
    // bytes, and the alarm stays unset.
    assertEquals("[com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET]", results.toString());
    final Uri sound =
        RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
    assertNotNull(sound);
    assertArrayEquals(read(device.app.getAssets().open("Audio466760_track1.wav")),
        read(device.app.getContentResolver().openInputStream(sound)));
    assertNull(
        RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void refusalsClearThePendingRequestAndTheRationaleAsksFirst() throws Exception {
    canWriteSettings(false);
    screen = device.openAlbum("Audio466760");
    choose(0, 3);
    // Declining the write-settings dialog drops the choice, so an OK result with code 50
    // afterwards requests no storage permission.
    press(DialogInterface.BUTTON_NEGATIVE);
    // A write-settings result after a refusal resumes nothing.
    canWriteSettings(true);
    screen.onActivityResult(50, Activity.RESULT_OK, null);
    assertNull(shadowOf(screen).getLastRequestedPermission());
    // Back from the settings screen without the permission: nothing more is asked.
    canWriteSettings(false);
    choose(0, 3);
    press(DialogInterface.BUTTON_POSITIVE);
    // Cancelled from settings with access still refused, the choice is dropped, and a later code
    // 50 result asks nothing.
    shadowOf(screen).receiveResult(settingsRequest().intent, Activity.RESULT_CANCELED, null);
    canWriteSettings(true);
    screen.onActivityResult(50, Activity.RESULT_OK, null);
    assertNull(shadowOf(screen).getLastRequestedPermission());

    // The rationale comes before the storage request; cancelling it asks nothing.
    shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    choose(1, 2);
    // With a rationale due, the choice first shows the file_save_permission_request message; its
    // negative button asks for nothing.
    assertEquals(screen.getString(R.string.file_save_permission_request), ((TextView)
        ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(screen).getLastRequestedPermission());
    choose(1, 2);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    // A refused storage permission clears the request: a later grant sets nothing.
    permissionResult(2, -1);
    permissionResult(2, 0);
    assertEquals("[]", results.toString());
  }

  @Test
  public void refusesALiveStreamSetsARemoteFileAndReportsOneOutOfReach() throws Exception {
    final byte[] song = "RIFF a remote song".getBytes("UTF-8");
    // Both sources are served by the device; the list saved under the manager's file name puts
    // them in rows 0 and 1.
    final String file = device.serve("/song.wav", "audio/wav", song);
    final String live = device.serve("/live", "audio/mpeg", new byte[16]);
    // The list as the album's manager saved it, so the screen loads it.
    new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(device.app,
        "Audio466760/playlist_894736_495624_466760", "Album 1")
        .addTracks(new String[] {file, live}, new String[] {"Web song", "Web radio"},
            new String[] {"A remote file", "A live stream"}, new String[] {"remote", "live"})
        .build()).save(device.app, "Audio466760_playlist.json");
    canWriteSettings(true);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen = device.openAlbum("Audio466760");

    // The live stream is refused at once with a toast naming the alarm sound, and no broadcast
    // follows.
    choose(1, 3);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
        screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

    // The remote file is fetched and stored, so the alarm sound reads back as the served bytes.
    choose(0, 3);
    assertArrayEquals(song, read(device.app.getContentResolver().openInputStream(
        RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM))));
    // After device.stop() the remote file is out of reach: setting it as the ringtone answers
    // ERROR and leaves the ringtone unset.
    device.stop();
    choose(0, 1);
    assertEquals("[com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET, "
        + "com.example.btsfullalbum.SetRingtoneService.ERROR]", results.toString());
    assertNull(
        RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
  }
}
