package com.valvotia.btsfullalbum;

final class Audio466785_ItemInfoRunnable implements Runnable
{
	final Audio466785 owner;
	final AudioItem item;
	Audio466785_ItemInfoRunnable(final Audio466785 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, unlike in Audio466785_AssetInfoCallback. Only
		// title and description come from the item.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
