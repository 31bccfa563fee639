package com.valvotia.btsfullalbum;

final class TrackInfoLoadedCallback implements TaskCallbackListener {
	final Audio466774 outer;
	
	private final AudioItem item;
	
	TrackInfoLoadedCallback(
			final Audio466774 theOuter,
			final AudioItem theAudioItem) {
		outer = theOuter;
		item = theAudioItem;
	}
	
	@Override
	public final void onTaskComplete(final Object theResult) {
		final AudioItem theTrackInfo = (AudioItem) theResult;
		// Dialog 3 is removed before dialog 2 is shown. Null track info blanks the artist, album
		// and year rather than keeping old values.
		outer.removeDialog(3);
		Audio466774.clearPendingTask(outer);
		outer.trackInfoTitle = item.title;
		if (theTrackInfo != null) {
			outer.trackInfoArtist = theTrackInfo.artist;
			outer.trackInfoAlbum = theTrackInfo.album;
			outer.trackInfoYear = theTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio466774.resetTrackInfoScroll(outer);
		outer.trackInfoShowing = true;
		// The pending item is forgotten after the fields are filled, so a saved state holds this
		// track's info rather than a lookup to restart.
		Audio466774.clearPendingItem(outer);
		outer.showDialog(2);
	}
}
