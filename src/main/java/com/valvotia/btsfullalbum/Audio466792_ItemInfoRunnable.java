/*
 * Runnable that fills the activity's track-info fields from the captured AudioItem alone, then
 * removes dialog 3 and shows dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466792_ItemInfoRunnable
    implements Runnable
{

    final Audio466792 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoCache();
        activity.refreshTrackInfoView();
        // No lookup result is used here, so only title and description carry values; artist,
        // album, year and shoutcast are always empty.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio466792_ItemInfoRunnable(Audio466792 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
