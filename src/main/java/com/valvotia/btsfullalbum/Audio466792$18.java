package com.valvotia.btsfullalbum;

final class Audio466792$18
    implements Runnable
{

    final Audio466792 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio466792.access$5300(activity);
        Audio466792.access$5500(activity);
        // Only the title and description come from the item. The other fields are cleared, as when
        // no track info is returned.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio466792.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio466792$18(Audio466792 audio466792, AudioItem audioitem)
    {
        activity = audio466792;
        item = audioitem;
    }
}
