/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466796_PlaylistManager, with id "466796" and the number 3.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466796_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466796_PlaylistManagerTest() {
		super("466796", Audio466796_PlaylistManager.class, 3);
	}
}
