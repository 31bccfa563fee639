/*
 * Runs every inherited AlbumScreenJobs test under Robolectric, aimed at the album screen that
 * album() names.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen jobs on Audio466792. */
@RunWith(RobolectricTestRunner.class)
public class Audio466792Test extends AlbumScreenJobs {
  @Override
  String album() {
    return "Audio466792";
  }
}
