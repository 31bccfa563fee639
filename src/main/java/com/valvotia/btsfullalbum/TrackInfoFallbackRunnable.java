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
		Audio466774.clearPendingTask(outer);
		// Unlike the loaded callback, the pending item is forgotten right after the task, before
		// these fields are filled.
		Audio466774.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio466774.resetTrackInfoScroll(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
