/*
 * Handles one request at a time on the IntentService worker thread. It opens the track as an asset
 * or a URL stream and picks the public folder for the requested sound type. On Android 10 and
 * later it writes the copy through the media store; before that it writes a file directly. The
 * resulting media store URI becomes the default for that type. Any IOException or RuntimeException
 * during copy and registration ends in the ERROR broadcast, and each request sends exactly one
 * broadcast.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the folder
 * where that sound type lives, registers the copy with the media store and makes it the default.
 * Broadcasts RINGTONE_SET when done, or ERROR (with ERROR_MESSAGE) when it failed.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.example.btsfullalbum.SetRingtoneService.";
  /** The AudioItem to set. */
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  /** The playlist's asset folder, or null. */
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
  public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra means a ringtone. A value other than the three types also gets the
    // ringtone folder below, with none of the IS_ flags set.
    final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    // An asset path is relative to the playlist's folder when one is given: folder "album" and uri
    // "a.mp3" open "album/a.mp3". The try-with-resources closes the input on every path.
    try (InputStream track = item.isLocalAsset()
        ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream()) {
      final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
          : Environment.DIRECTORY_RINGTONES;
      // The last path segment serves as the file name, the display name and the fallback title.
      // Its extension drives the MIME guess.
      final String name = Uri.parse(item.uri).getLastPathSegment();

      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
      final String mimeType = URLConnection.guessContentTypeFromName(name);
      // audio/mpeg is used when the extension gives no known type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      final Uri sound;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the media store makes the file in the sound type's folder (and refuses
        // a path of ours); the copy is written through it and shown once complete.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 keeps the entry hidden while it is being written. It is cleared only after
        // copy returns.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
          throw new IOException("The media store did not take " + name);
        }
        // copy closes the output stream itself, so the write is finished before IS_PENDING is
        // cleared.
        copy(track, getContentResolver().openOutputStream(sound));
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(sound, values, null, null);
      } else {
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // If the folder cannot be made, the FileOutputStream below fails with an IOException and
        // the request ends in ERROR.
        file.getParentFile().mkdirs();
        copy(track, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A copy set before is registered afresh rather than twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
            new String[] {file.getAbsolutePath()});
        sound = getContentResolver().insert(table, values);
        if (sound == null) {
          throw new IOException("The media store did not take " + file);
        }
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      result = new Intent(ACTION_RINGTONE_SET);
    } catch (IOException | RuntimeException e) {
      // String.valueOf turns a null message into the text "null", so the extra is never absent.
      result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
    }
    // This is a local broadcast: only receivers registered through LocalBroadcastManager in this
    // process hear the result.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Reads 8 KiB at a time until read returns -1. It closes the output but not the input, which the
   * caller's try-with-resources owns.
   */
  private static void copy(final InputStream in, final OutputStream to) throws IOException {
    try (OutputStream out = to) {
      final byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, count);
      }
    }
  }
}
