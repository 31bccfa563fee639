/*
 * Holds the numbers and song title from a SHOUTcast status page, parsed from its comma list. Only
 * parse fills the fields.
 */
package com.valvotia.btsfullalbum;

/**
 * A live stream's state as its SHOUTcast status page (7.html) tells it: listeners, status,
 * bitrate and the song playing.
 */
public class TrackMetadata {
  /**
   * One shared instance that means "no metadata": all counts are 0 and the title is empty.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata();

  public int currentListeners;
  /** Nonzero while the stream is online. */
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  /** In kbps. */
  public int bitrate;
  public String songTitle = "";

  /**
   * @return the shared instance that stands for "no metadata".
   */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  /**
   * @param page the status page, "&lt;body&gt;current,status,peak,max,unique,bitrate,song&lt;/body&gt;".
   * @return its values, or null when the page does not hold them.
   */
  public static TrackMetadata parse(final String page) {
    // Tags are stripped first, then the text is split into at most 7 parts, so a song title
    // containing commas stays whole. Example: "<body>3,1,9,50,4,128,Some Song</body>" gives 3
    // current listeners, status 1, peak 9, max 50, unique 4, bitrate 128 and "Some Song".
    final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    // The six numbers are required. The song is optional and stays "" when it is missing.
    if (fields.length < 6) {
      return null;
    }
    final TrackMetadata metadata = new TrackMetadata();
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.status = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    if (fields.length > 6) {
      metadata.songTitle = fields[6].trim();
    }
    return metadata;
  }

  /**
   * @return the song playing, or "" when the page names none.
   */
  public String getSummary() {
    return songTitle;
  }
}
