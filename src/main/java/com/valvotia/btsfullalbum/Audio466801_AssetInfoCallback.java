/*
 * Completes Audio466801's asset track info lookup. The AudioItem result supplies artist, album and
 * year, while title and description always come from the requested item. Before dialog 2 opens,
 * the owner's task and pending item are dropped and its scroll offset is reset.
 */
package com.valvotia.btsfullalbum;

/**
 * Shows the track info dialog, using empty fields when no
 * track info is available.
 */
final class Audio466801_AssetInfoCallback
	implements TaskCallbackListener
{
    final AudioItem item;
    final Audio466801 outer;

    @Override
    public final void onTaskComplete(Object result)
    {
        // A non-null result of any type other than AudioItem throws ClassCastException here; null
        // means no info was found.
        final AudioItem info = (AudioItem) result;
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The lookup has finished, so the owner no longer holds its task.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if(info != null)
        {
	        outer.trackInfoArtist = info.artist;
	        outer.trackInfoAlbum  = info.album;
	        outer.trackInfoYear   = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.pendingItem = null;
        outer.trackInfoShowing = true;
        // trackInfoScrollY restarts at 0 for every new dialog rather than keeping a previous
        // value.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    Audio466801_AssetInfoCallback(Audio466801 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
