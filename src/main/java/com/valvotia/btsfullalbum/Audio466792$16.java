package com.valvotia.btsfullalbum;

/**
 * Listener that passes a fetched result for an audio item back to the activity.
 */
final class Audio466792$16 implements ResultFetcher.ResultListener {
    final Audio466792 activity;
    final AudioItem item;

    Audio466792$16(Audio466792 audio466792, AudioItem audioitem) {
        activity = audio466792;
        item = audioitem;
    }

    @Override
    public final void onResult(ResultItem resultitem) {
        // Passes the result on together with the item captured when this listener was created.
        activity.showTrackInfo(item, resultitem);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
