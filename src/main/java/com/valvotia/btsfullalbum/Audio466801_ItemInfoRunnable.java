/*
 * Opens Audio466801's track info dialog for an item with no looked-up details. It removes dialog 3
 * and drops the pending task and item. It then resets the scroll to 0, fills the title and
 * description from the item, marks the dialog as showing, and shows dialog 2.
 */
package com.valvotia.btsfullalbum;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio466801_ItemInfoRunnable
	implements Runnable
{
    final AudioItem item;
    final Audio466801 outer;

    @Override
    public final void run()
	{
	    // Leaves the same end state as Audio466801_AssetInfoCallback with null info: artist, album, year and
	    // Shoutcast are all empty.
	    outer.removeDialog(3);
	    outer.trackInfoTask = null;
	    outer.trackInfoScrollY = 0;
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.pendingItem = null;
	    outer.trackInfoShowing = true;
	    outer.showDialog(2);
	}

	Audio466801_ItemInfoRunnable(Audio466801 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
