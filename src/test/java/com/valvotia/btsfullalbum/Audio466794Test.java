/*
 * Runs the inherited Screens11Jobs tests under Robolectric, with album() naming the screen they
 * open and check.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio466794's jobs, opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio466794Test extends Screens11Jobs {
  @Override
  String album() {
    return "Audio466794";
  }
}
