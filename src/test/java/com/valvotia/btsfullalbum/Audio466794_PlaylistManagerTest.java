/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466794_PlaylistManager, with id "466794" and the number 2.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466794_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466794_PlaylistManagerTest() {
		super("466794", Audio466794_PlaylistManager.class, 2);
	}
}
