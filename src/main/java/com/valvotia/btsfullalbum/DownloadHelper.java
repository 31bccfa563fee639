/*
 * Turns a live stream's status page into TrackMetadata: it opens the page address derived from the
 * first uri, requires HTTP 200, reads the whole body into memory, decodes it as UTF-8 and parses
 * it.
 */
package com.valvotia.btsfullalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (7.html beside the stream) over HTTP; the result
 * is its TrackMetadata, or null when the page cannot be had or read.
 */
public class DownloadHelper extends TrackInfoTask<String> {
  private static final int TIMEOUT_MILLIS = 10000;

  public DownloadHelper(final TaskCallbackListener listener) {
    super(listener);
  }

  @Override
  protected Object doInBackground(final String... uris) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(AudioItem.statusPage(uris[0])).openConnection();
      // Connect and read each give up after 10 seconds, so a silent server ends in a caught
      // timeout and a null result.
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // A SHOUTcast server answers other clients with the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      final InputStream in = connection.getInputStream();
      final ByteArrayOutputStream page = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int count; (count = in.read(buffer)) != -1; ) {
        page.write(buffer, 0, count);
      }
      in.close();
      return TrackMetadata.parse(page.toString("UTF-8"));
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
