/*
 * Shows dialog 2 with only the item's title and location. Artist, album, year and comment are set
 * to empty strings, with no lookup result involved.
 */
package com.valvotia.btsfullalbum;

final class Audio466794_ItemInfoRunnable implements Runnable
{
    private final Audio466794 audio;

    final AudioItem item;

    Audio466794_ItemInfoRunnable(Audio466794 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoCache();
        // Runs before the fields are filled, unlike the lookup callback, which refreshes after
        // applyTrackInfoFields.
        audio.refreshTrackInfoView();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
