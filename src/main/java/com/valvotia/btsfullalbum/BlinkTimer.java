/*
 * Repeats a task on the main thread every 500 ms: start posts one tick, each tick runs the task
 * and then reposts itself, and stop removes whichever tick is pending.
 */
package com.valvotia.btsfullalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the album screens
 * use it to blink the current time while paused.
 */
public class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  /**
   * @param task run on each tick.
   */
  public BlinkTimer(final Runnable task) {
    this.task = task;
  }

  /**
   * Starts ticking; a running timer goes on unchanged.
   */
  public void start() {
    // Without this check a second start would post a second self-reposting tick and double the
    // blink rate.
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MILLIS);
    }
  }

  /**
   * Stops ticking.
   */
  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
