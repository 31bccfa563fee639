/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466783_PlaylistManager, with id "466783" and the number 2.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466783_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466783_PlaylistManagerTest() {
		super("466783", Audio466783_PlaylistManager.class, 2);
	}
}
