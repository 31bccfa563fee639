/*
 * Handles the result of an asset-info task by copying track details into the owning Audio466796,
 * refreshing its track-info view and replacing dialog 3 with dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466796_AssetInfoCallback implements TaskCallbackListener {

	final Audio466796 owner;
    final AudioItem item;
    
    Audio466796_AssetInfoCallback(Audio466796 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void onTaskComplete(Object result) {
		// The result must be an AudioItem or null, or the cast throws ClassCastException.
		AudioItem trackInfo = (AudioItem) result;
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
        owner.clearTrackInfoCache();
    	// The title always comes from the item passed in, not from the task result.
    	owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings. Shoutcast is always
		// cleared, and title and description come from the item.
		if (trackInfo != null) {
	    	owner.trackInfoArtist = trackInfo.artist;
	    	owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
		} else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
		}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	// Runs only after every track-info field has been assigned.
    	owner.applyTrackInfoFields();
    	owner.showingTrackInfo = true;
    	owner.refreshTrackInfoView();
        owner.showDialog(2);
	}
	
}
