/*
 * Runs the checks shared in PlaylistManagerTestBase against Audio466801_PlaylistManager under
 * Robolectric, passing "466801" and 2.
 */
package com.valvotia.btsfullalbum;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio466801_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio466801_PlaylistManagerTest() {
		super("466801", Audio466801_PlaylistManager.class, 2);
	}
}
