/*
 * Handles a finished track lookup: closes dialog 3, fills the activity's info fields from the item
 * and the lookup result, then shows dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466794_AssetInfoCallback implements TaskCallbackListener
{
    private final Audio466794 audio;

    final AudioItem item;

    Audio466794_AssetInfoCallback(Audio466794 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(Object result)
    {
        // The task must deliver an AudioItem or null; any other type fails this cast.
        AudioItem trackinfo = (AudioItem) result;
        audio.removeDialog(3);
        audio.clearTrackInfoCache();
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with artist, album and year left blank.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
