/*
 * Fills the owner's track-info fields from an asynchronous result, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the item; artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.valvotia.btsfullalbum;

final class Audio466785_AssetInfoCallback implements TaskCallbackListener
{
	final Audio466785 owner;
	final AudioItem item;
	Audio466785_AssetInfoCallback(final Audio466785 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onTaskComplete(Object result)
    {
		AudioItem trackInfo = (AudioItem) result;
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
    }
}
