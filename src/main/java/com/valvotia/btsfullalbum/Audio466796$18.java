package com.valvotia.btsfullalbum;

final class Audio466796$18 implements Runnable {

	final Audio466796 owner;
    final AudioItem item;
    
    Audio466796$18(Audio466796 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void run() {
		// Same fields as a null track info in Audio466796$17, except access$5500 runs before the
		// fields are set.
		owner.removeDialog(3);
        Audio466796.access$5300(owner);
        Audio466796.access$5500(owner);
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
        Audio466796.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
}
