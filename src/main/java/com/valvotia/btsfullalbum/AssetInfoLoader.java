package com.valvotia.btsfullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags; the result is an AudioItem holding them, or null when they
 * cannot be read.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

  public AssetInfoLoader(final TaskCallbackListener listener) {
    super(listener);
  }

  @Override
  protected Object doInBackground(final AssetFileDescriptor... files) {
    final AssetFileDescriptor file = files[0];
    try {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        file.close();
      } catch (IOException e) {
        // Nothing was written, so nothing is lost.
      }
    }
  }
}
