/*
 * Checks the launcher's album list and the navigation between it and an album screen, using the
 * started intents Robolectric records instead of real activity switches.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void launcherListsTheAlbumsAndOpensTheTappedOne() {
    final HomeActivity home = (HomeActivity) StartApp.launch();
    final ListView list = (ListView) home.findViewById(R.id.albums);
    // Ten albums are listed; position 2 is Audio466782, whose title string is the list item and
    // whose class a tap on it starts.
    assertEquals(10, list.getAdapter().getCount());
    assertEquals(home.getString(R.string.Audio466782_activity_title), list.getAdapter().getItem(2));

    shadowOf(list).performItemClick(2);
    final Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals("com.valvotia.btsfullalbum.Audio466782", started.getComponent().getClassName());
  }

  @Test
  public void upFromAnAlbumReturnsHome() throws Exception {
    final Audio466760 album = new TestDevice().openAlbum("Audio466760");
    // Up on the album starts HomeActivity and finishes the album, so the album does not stay on
    // the back stack.
    shadowOf(album).clickMenuItem(android.R.id.home);
    final Intent started = shadowOf(album).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(album.isFinishing());
  }
}
