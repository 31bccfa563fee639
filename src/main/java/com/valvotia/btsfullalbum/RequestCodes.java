/*
 * Gives out increasing request codes from one process-wide atomic counter, so callers on any
 * thread never get the same value.
 */
package com.valvotia.btsfullalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one new, so that no two pending intents of
 * the app match and one replaces the other.
 */
public final class RequestCodes {
  /** Starts above the screens' own request codes (1 to 3 and 50). */
  private static final AtomicInteger NEXT = new AtomicInteger(1000);

  private RequestCodes() {
  }

  /**
   * @return a request code not handed out before in this process.
   */
  public static int next() {
    // getAndIncrement returns the value before the increment: the first call gets 1000, the next
    // 1001.
    return NEXT.getAndIncrement();
  }
}
