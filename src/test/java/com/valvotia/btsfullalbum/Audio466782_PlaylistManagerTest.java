/*
 * Runs the shared PlaylistManagerTestBase checks, passing "466782", Audio466782_PlaylistManager
 * and 3 to the base constructor.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466782_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466782_PlaylistManagerTest() {
		super("466782", Audio466782_PlaylistManager.class, 3);
	}
}
