/*
 * Takes the result of the status-page lookup and hands it to the screen. When the lookup failed,
 * it first records the address in lastFailedUrl so the screen does not ask for it again.
 */
package com.valvotia.btsfullalbum;

final class TrackInfoDownloadCallback implements TaskCallbackListener {
    final Audio466790 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio466790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the status page's metadata; null means the lookup failed (code -1), and the dialog
     * then shows the item alone.
     */
    @Override
    public final void onTaskComplete(Object result) {
        if (result == null) {
            // There is no return after onError, so showTrackInfo still runs, with null metadata.
            onError(this.item.uri, -1);
        }
        this.audio.showTrackInfo(this.item, (TrackMetadata) result);
    }

    public final void onError(String url, int code) {
        // Only codes -3 and -1 fall through to record the url as lastFailedUrl. Every other code
        // returns and leaves it unchanged.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        // The screen keeps only the most recent failed address.
        this.audio.lastFailedUrl = url;
    }
}
