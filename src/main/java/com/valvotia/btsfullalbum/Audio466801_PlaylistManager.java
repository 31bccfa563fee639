/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time.
 * Each request reports progress by writing a status name to shared preferences, so the static
 * query methods can read it from any context. Results go out as local broadcasts. The most
 * recently loaded or expanded playlist is held in a static field, which the expand and save
 * actions work from. A cancel request is acted on in onStartCommand, before queuing: it sets the
 * cancelled flag and marks the live loader and builder so that running work stops early.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.btsfullalbum.Playlist.PlaylistBuilder;
import com.valvotia.btsfullalbum.Playlist.PlaylistLoader;
import com.valvotia.btsfullalbum.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Manages all functions pertaining to playlists: loading, expanding, saving and
// cancelling such operations.
public class Audio466801_PlaylistManager extends IntentService {
  public static String getPrefix() {
    return "com.example.btsfullalbum.Audio466801.PlaylistManager.";
  }

  /**
   * Created in onCreate; every broadcast in this service is sent through it, so it must be set
   * before any request is handled.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Static, so it outlives a single service instance. EXPAND and SAVE read it, and a successful
   * load or expansion replaces it.
   */
  private static Playlist currentPlaylist;

  // Most recent status of attempted playlist operation.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread and cancel them
   * while the worker thread is using them. The same loader field is reused for both loading and
   * saving.
   */
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistBuilder playlistExpander;

  // Whether an ongoing loading or expansion should be halted.
  private volatile boolean cancelled;

  public Audio466801_PlaylistManager() {
    super("Audio466801_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the freshness check in loadPlaylist, so a file saved at any time
   * is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.example.btsfullalbum.Audio466801.PlaylistManager.action.LOAD", null, context, Audio466801_PlaylistManager.class);
    intent.putExtra(
        "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra(
        "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // Attempts to load a playlist contained in the specified filename.
  private Playlist loadPlaylist(
      String filename,
      long maxAgeMilliseconds) {
    Playlist playlist = null;

    // Stored in the field rather than a local so that a cancel request arriving meanwhile can mark
    // this loader.
    playlistLoader = new PlaylistLoader();
    try {
      long currentTimeMillis = System.currentTimeMillis();
      playlistLoader.open(this, filename);
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        // Loading was aborted.
      } else {
        // Age is measured from the time taken just before open. For example, with a max age of
        // 86,400,000 ms, a file saved 7,200,000 ms earlier loads as FRESH. A file stamped in the
        // future gives a negative age and is treated as STALE unless the max age is 0 or less.
        long ageMilliseconds = currentTimeMillis - playlistLoader.savedAtMillis;
        if (maxAgeMilliseconds <= 0
            || (ageMilliseconds >= 0
                && ageMilliseconds <= maxAgeMilliseconds)) {
          playlist = playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is notified only on a fresh read. Stale, aborted and failed loads
          // return null.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          // Cached playlist file is stale.
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  // Obtains the status of whichever playlist operation is ongoing or most
  // recently completed.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The status is read from shared preferences rather than from the instance field, so callers
    // without a reference to the service can still see the last persisted value. If nothing has
    // been written yet, UNKNOWN is returned.
    SharedPreferences preferences = context.getSharedPreferences("com.example.btsfullalbum.Audio466801.PlaylistManager", MODE_PRIVATE);
    if (preferences != null
        && preferences.contains("STATUS")) {
      status =
          PlaylistStatus.valueOf(
              preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // Saves playlist with the specified filename.
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast without touching the file system.
    if (playlist != null
        && filename != null
        && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy's SAVING check is what keeps a save from being
      // cancelled.
      playlistLoader = new PlaylistLoader(playlist);
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
            "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
        // The early return skips the error path below. Reaching the end of the method means either
        // the input was rejected or the save threw an exception.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The status is set before broadcasting because broadcastError copies the current status into
    // its intent.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Updates and persists the status of the most recent playlist operation.
  private void setStatus(PlaylistStatus status) {
    // The in-memory copy is used for broadcasts and for the onDestroy check. The preference copy
    // is what readStatus sees.
    this.status = status;

    SharedPreferences preferences = getSharedPreferences("com.example.btsfullalbum.Audio466801.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made right after this returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers compare the persisted status only. They reflect the last status written, not
   * whether a worker thread is actually running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel ongoing operations.
    if (status != PlaylistStatus.SAVING // Allow saving to complete.
        && playlistLoader != null
        && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      // Setting the state directly is how this loader is cancelled, since the builder is stopped
      // through its cancel method instead.
      playlistLoader.state = LoaderState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isRunning()
            || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  // Broadcasts that a playlist operation has failed or been cancelled.
  private void broadcastError(String filename, String playlistID) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra tells receivers which operation failed or was cancelled, such as
    // ERROR_LOADING or CANCELLED_EXPANDING.
    localIntent.putExtra(
        "com.example.btsfullalbum.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      localIntent.putExtra(
          "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null) {
      localIntent.putExtra(
          "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    localBroadcastManager.sendBroadcast(localIntent);
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    // Gets data from the incoming Intent
    if (workIntent != null) {
      String action = workIntent.getAction();

      if ("com.example.btsfullalbum.Audio466801.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first so that isLoadingOrExpanding is true for the whole time the
        // load runs.
        setStatus(PlaylistStatus.LOADING);

        String filename =
            workIntent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the age limit defaults to one day, 86,400,000 ms. An intent
        // built by createLoadIntent always carries 0, which disables the limit.
        long maxAgeMilliseconds = workIntent.getLongExtra(
            "com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
            24 * 60 * 60 * 1000L); // 24 hours

        Playlist playlist = null;

        if (filename != null && !"".equals(filename)) {
          playlist =
              loadPlaylist(
                  filename, maxAgeMilliseconds);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Cancellation is checked after the load returns, so a cancel that arrives mid-load wins
        // even if a playlist was read.
        if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(
              "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra(
              "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        } else {
          // This covers stale, missing and failed loads. The status extra carries whichever of
          // these loadPlaylist set.
          Intent localIntent = new Intent();
          localIntent.setAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra(
              "com.example.btsfullalbum.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra(
              "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(localIntent);
        }
      } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist =
            currentPlaylist;

        // Expansion builds on the playlist already loaded or expanded, so it fails at once if
        // there is none.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistID = playlist.id;

        // The four resource IDs each name a string array. addTracks receives the arrays in files,
        // titles, descriptions, track-types order.
        int playlistFilesResourceID =
            workIntent.getIntExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
        int playlistTitlesResourceID =
            workIntent.getIntExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
        int playlistDescriptionsResourceID =
            workIntent.getIntExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int playlistTrackTypesResourceID =
            workIntent.getIntExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String playlistFilename =
            workIntent.getStringExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.FILENAME");
        // Saving needs the flag set and a filename that is not empty. A missing filename still
        // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(playlistFilename)
            && workIntent.getBooleanExtra(
                "com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        String[] playlistFiles = null;
        String[] playlistTitles = null;
        String[] playlistDescriptions = null;
        String[] playlistTrackTypes = null;

        Playlist expanded = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // The builder is stored in the field before any work starts, so a cancel request can
            // reach it during addTracks or build.
            playlistExpander = new PlaylistBuilder(this, playlist.id, playlist.title);
            playlistFiles = resources.getStringArray(
                playlistFilesResourceID);
            playlistTitles = resources.getStringArray(
                playlistTitlesResourceID);
            playlistDescriptions = resources.getStringArray(
                playlistDescriptionsResourceID);
            playlistTrackTypes = resources.getStringArray(
                playlistTrackTypesResourceID);

            // The playback settings are copied so that the expanded playlist keeps the source,
            // shuffle and repeat modes, and the activity class of the original.
            playlistExpander.source =
                playlist.source;
            playlistExpander.shuffleMode =
                playlist.shuffleMode;
            playlistExpander.repeatMode =
                playlist.repeatMode;
            playlistExpander.activityClass =
                playlist.activityClass;

            expanded =
                playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
          }
        }

        // A cancelled builder takes priority over any result it returned.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        } else if (expanded != null) { // Expansion was successful.
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is told before the static playlist is replaced and the broadcast is
          // sent. Saving happens only after the expansion has been published.
          AudioService.onPlaylistExpanded(expanded);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcastIntent.putExtra(
              "com.example.btsfullalbum.PlaylistManager.extra.PLAYLIST_ID",
              expanded.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          if (saveAfterExpanding) {
            savePlaylist(expanded, playlistFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself. Setting it here also covers the persisted status
        // before its argument checks run.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
                workIntent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME"));
      } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && "com.example.btsfullalbum.Audio466801.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
      // reach work already running on the worker thread instead of waiting behind it in the queue.
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service triggers onDestroy, which also cancels any loader or builder that is
      // still running or pending.
      stopSelf();
    }
    // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
