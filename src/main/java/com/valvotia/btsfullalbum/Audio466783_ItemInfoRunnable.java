/*
 * Runnable that shows track info from the AudioItem alone: it clears the fields, removes dialog 3,
 * prepares the dialog, then sets the title and description from the item with artist, album, year
 * and shoutcast blank, and shows dialog 2.
 */
package com.valvotia.btsfullalbum;

final class Audio466783_ItemInfoRunnable implements Runnable {
	final Audio466783 audio;
	final AudioItem item;
	Audio466783_ItemInfoRunnable(Audio466783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; //$NON-NLS-1$
		audio.trackInfoAlbum = ""; //$NON-NLS-1$
		audio.trackInfoYear = ""; //$NON-NLS-1$
		audio.trackInfoShoutcast = ""; //$NON-NLS-1$
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
