/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466792_PlaylistManager, with id "466792" and the number 3.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466792_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466792_PlaylistManagerTest() {
		super("466792", Audio466792_PlaylistManager.class, 3);
	}
}
