/*
 * Base class for the background tag and status lookups. Subclasses fill in doInBackground, and the
 * shared onPostExecute passes whatever they return to the listener. readTags gives subclasses one
 * shared way to turn a MediaMetadataRetriever into an AudioItem.
 */
package com.valvotia.btsfullalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup in the background; its result goes to the listener on the main thread,
 * unless the task was cancelled.
 *
 * @param <P> what the lookup reads from.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
  private final TaskCallbackListener listener;

  protected TrackInfoTask(final TaskCallbackListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(final Object result) {
    // A null result is passed on as well; listeners treat it as a failed lookup.
    listener.onTaskComplete(result);
  }

  /**
   * @return an item holding the retriever's title, album, artist and year tags, then releases it.
   */
  protected static AudioItem readTags(final MediaMetadataRetriever retriever) {
    try {
      final AudioItem item = new AudioItem(null,
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
      item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return item;
    } finally {
      // Because release runs in finally, the retriever is freed even when extractMetadata throws.
      // Any tag the file lacks stays null in the item.
      try {
        retriever.release();
      } catch (IOException e) {
        // The tags are read; nothing is lost.
      }
    }
  }
}
