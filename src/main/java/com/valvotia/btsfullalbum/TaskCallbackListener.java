package com.valvotia.btsfullalbum;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TaskCallbackListener {
  /**
   * @param result the task's result (an AudioItem with tags, or TrackMetadata), or null when the
   *     lookup failed.
   */
  void onTaskComplete(Object result);
}
