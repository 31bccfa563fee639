/*
 * Reads the tags of a track at a URI on a background thread and passes the retriever to readTags,
 * which also releases it.
 */
package com.valvotia.btsfullalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its address; the result is an AudioItem holding them, or null
 * when they cannot be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

  public RemoteInfoTask(final TaskCallbackListener listener) {
    super(listener);
  }

  @Override
  protected Object doInBackground(final String... uris) {
    try {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Only the first URI is used. Any RuntimeException while opening or reading it gives a null
      // result, which the listener takes as a failed lookup.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
