package com.valvotia.btsfullalbum;

/**
 * Listener that passes a fetched result for an audio item back to the activity.
 */
final class Audio466792_StreamInfoCallback implements TaskCallbackListener {
    final Audio466792 activity;
    final AudioItem item;

    Audio466792_StreamInfoCallback(Audio466792 audio466792, AudioItem audioitem) {
        activity = audio466792;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(Object resultitem) {
        // Passes the result on together with the item captured when this listener was created.
        // A null result is a failed lookup (code -1).
        if (resultitem == null)
            onStatus(item.uri, -1);
        activity.showTrackInfo(item, (TrackMetadata) resultitem);
    }

    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
