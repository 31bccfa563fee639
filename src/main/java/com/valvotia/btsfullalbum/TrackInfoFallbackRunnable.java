package com.valvotia.btsfullalbum;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio466774 outer;
	
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(
			final Audio466774 theOuter,
			final AudioItem theAudioItem) {
		outer = theOuter;
		item = theAudioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio466774.resetTrackInfo(outer);
		// Unlike the loaded callback, state is saved right after the reset, before these fields
		// are filled.
		Audio466774.saveTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio466774.refreshTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
