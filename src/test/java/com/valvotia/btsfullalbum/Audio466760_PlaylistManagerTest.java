/*
 * Runs the shared PlaylistManagerTestBase checks, passing "466760", Audio466760_PlaylistManager
 * and 3 to the base constructor.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466760_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466760_PlaylistManagerTest() {
		super("466760", Audio466760_PlaylistManager.class, 3);
	}
}
