/*
 * Takes Audio466796's stream lookup result for one item and passes it to showTrackInfo. A null
 * result also stores the item's uri in the owner's lastFailedUrl through onItemError.
 */
package com.valvotia.btsfullalbum;

final class Audio466796_StreamInfoCallback implements TaskCallbackListener {

	final Audio466796 owner;
    final AudioItem item;
    
    Audio466796_StreamInfoCallback(Audio466796 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }
    
	/**
	 * A null result is a failed lookup (code -1).
	 */
	@Override
	public final void onTaskComplete(Object result) {
		if (result == null)
			onItemError(item.uri, -1);
		// Also reached after a failure, so showTrackInfo is called with null as well; a result of
		// any other type than TrackMetadata throws ClassCastException.
		owner.showTrackInfo(item, (TrackMetadata) result);
	}
	
	public final void onItemError(String url, int code) {
		// Only errors -3 and -1 store the url in lastFailedUrl. Every other code is ignored.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastFailedUrl = url;
	}
}
