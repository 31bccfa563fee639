/*
 * Opens Audio466796's track info dialog from one AudioItem alone: title and description come from
 * the item, and artist, album, year and Shoutcast are blank. run() removes dialog 3 and clears the
 * owner's track info cache. applyTrackInfoFields then pushes the new values, and showingTrackInfo
 * is set before dialog 2 opens.
 */
package com.valvotia.btsfullalbum;

final class Audio466796_ItemInfoRunnable implements Runnable {

	final Audio466796 owner;
    final AudioItem item;
    
    Audio466796_ItemInfoRunnable(Audio466796 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void run() {
		// Same fields as a null track info in Audio466796_AssetInfoCallback, except refreshTrackInfoView runs
		// before the fields are set.
		owner.removeDialog(3);
        owner.clearTrackInfoCache();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
}
