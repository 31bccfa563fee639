package com.valvotia.btsfullalbum;

/**
 * Listener that passes a fetched result for an audio item back to the activity.
 */
final class Audio466792_StreamInfoCallback implements TaskCallbackListener {
    final Audio466792 activity;
    final AudioItem item;

    Audio466792_StreamInfoCallback(Audio466792 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(Object result) {
        // Passes the result on together with the item captured when this listener was created.
        // A null result is a failed lookup (code -1).
        if (result == null)
            onStatus(item.uri, -1);
        activity.showTrackInfo(item, (TrackMetadata) result);
    }

    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 keep the url in lastFailedUrl. Other codes are ignored.
        if (code == -3 || code == -1)
            activity.lastFailedUrl = url;
    }
}
