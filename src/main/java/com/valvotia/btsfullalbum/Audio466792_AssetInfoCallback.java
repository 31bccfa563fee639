/*
 * Completion listener that casts a task's result to an AudioItem, fills the activity's track-info
 * fields from it and from the item captured at construction, then removes dialog 3 and shows
 * dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466792_AssetInfoCallback
    implements TaskCallbackListener
{

    final Audio466792 activity;
    final AudioItem item;

    @Override
    public final void onTaskComplete(Object result)
    {
        AudioItem trackinfo = (AudioItem) result;
        activity.removeDialog(3);
        activity.clearTrackInfoCache();
        activity.trackInfoTitle = item.title;
        // A null result still opens the info view: title and description come from the captured
        // item, while artist, album and year are set to empty strings.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    Audio466792_AssetInfoCallback(Audio466792 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
