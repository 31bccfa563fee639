/*
 * Completion callback for a track-info lookup on an AudioItem: it clears the host's track-info
 * fields and refills them. The title and description always come from the item, and artist, album
 * and year come from the result or are blanked when the result is null. It then removes dialog 3
 * and shows dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466783_AssetInfoCallback implements TaskCallbackListener {
	final Audio466783 audio;
	final AudioItem item;
	Audio466783_AssetInfoCallback(Audio466783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTaskComplete(Object result) {
		// A null result is allowed and handled by the blank fallback below.
		AudioItem trackInfo = (AudioItem) result;
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title; // Default.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = ""; //$NON-NLS-1$
			audio.trackInfoAlbum = ""; //$NON-NLS-1$
			audio.trackInfoYear = ""; //$NON-NLS-1$
		}
		audio.trackInfoShoutcast = ""; //$NON-NLS-1$
		audio.trackInfoDescription = item.description; // Default.
		// Fields must be set before showDialog, whose onPrepareDialog binds them to the views.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
	
}
