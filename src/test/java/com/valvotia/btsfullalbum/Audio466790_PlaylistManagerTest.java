/*
 * Runs the shared PlaylistManagerTestBase checks under Robolectric against
 * Audio466790_PlaylistManager, with id "466790" and the number 2.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466790_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466790_PlaylistManagerTest() {
		super("466790", Audio466790_PlaylistManager.class, 2);
	}
}
