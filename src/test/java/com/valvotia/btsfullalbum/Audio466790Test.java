/*
 * Runs every inherited AlbumScreenJobs test under Robolectric, aimed at the album screen that
 * album() names.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen jobs on Audio466790. */
@RunWith(RobolectricTestRunner.class)
public class Audio466790Test extends AlbumScreenJobs {
  @Override
  String album() {
    return "Audio466790";
  }
}
