package com.valvotia.btsfullalbum;

/**
 * Passes a lookup result for the captured item to the activity.
 */
final class Audio466783$16 implements ResultCallbacks.ResultListener {
	final Audio466783 audio;
	final AudioItem item;
	Audio466783$16(Audio466783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ResultItem resultItem) {
		audio.showTrackInfo(item, resultItem);
	}
	
	@Override
	public final void onError(String json, int responseCode) {
		// Only response codes -3 and -1 keep the returned text; other errors are ignored.
		if (responseCode == -3 || responseCode == -1)
			audio.lastBadHtml = json;
	}
	
} // end anonymous ResultCallbacks.ResultListener
