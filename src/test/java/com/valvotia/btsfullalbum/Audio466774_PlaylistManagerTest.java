/*
 * Runs the shared PlaylistManagerTestBase checks, passing "466774", Audio466774_PlaylistManager
 * and 2 to the base constructor.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466774_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466774_PlaylistManagerTest() {
		super("466774", Audio466774_PlaylistManager.class, 2);
	}
}
