/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466785_PlaylistManager, with id "466785" and the number 3.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466785_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466785_PlaylistManagerTest() {
		super("466785", Audio466785_PlaylistManager.class, 3);
	}
}
