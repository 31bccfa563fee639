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
		Audio466774.resetTrackInfo(outer);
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
		Audio466774.refreshTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		// State is saved after the fields are filled, so the saved copy holds this track's info.
		Audio466774.saveTrackInfoState(outer);
		outer.showDialog(2);
	}
}
