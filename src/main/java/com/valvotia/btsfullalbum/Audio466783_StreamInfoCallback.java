package com.valvotia.btsfullalbum;

/**
 * Passes a lookup result for the captured item to the activity.
 */
final class Audio466783_StreamInfoCallback implements TaskCallbackListener {
	final Audio466783 audio;
	final AudioItem item;
	Audio466783_StreamInfoCallback(Audio466783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTaskComplete(Object resultItem) {
		if (resultItem == null)
			onError(item.uri, -1);
		audio.showTrackInfo(item, (TrackMetadata) resultItem);
	}
	
	public final void onError(String url, int responseCode) {
		// Only response codes -3 and -1 record the url as lastFailedUrl; other errors are ignored.
		if (responseCode == -3 || responseCode == -1)
			audio.lastFailedUrl = url;
	}
	
}
