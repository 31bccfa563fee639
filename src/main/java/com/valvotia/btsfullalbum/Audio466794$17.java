package com.valvotia.btsfullalbum;

final class Audio466794$17 implements TrackInfoCallback
{
    private final Audio466794 audio;

    final AudioItem item;

    Audio466794$17(Audio466794 audioactivity, AudioItem audioitem)
    {
        audio = audioactivity;
        item = audioitem;
    }

    /**
     * Fills the info fields from trackinfo when present. A null trackinfo clears artist, album and
     * year, so values from an earlier track are not shown for this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio466794.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always cleared.
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio466794.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio466794.access$5500(audio);
        audio.showDialog(2);
    }
}
