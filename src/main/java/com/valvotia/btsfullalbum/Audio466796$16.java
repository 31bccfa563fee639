package com.valvotia.btsfullalbum;

final class Audio466796$16 implements ResultCallbacks.ResultListener {

	final Audio466796 owner;
    final AudioItem item;
    
    Audio466796$16(Audio466796 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void onItemResult(ResultItem result) {
		Audio466796.access$3300(owner, item, result);
	}
	
	@Override
	public final void onItemError(String errorHtml, int error) {
		// Only errors -3 and -1 store the error HTML in lastBadHtml. Every other code is ignored.
		if (error != -3 && error != -1) {
			return;
		}
		owner.lastBadHtml = errorHtml;
	}
}
