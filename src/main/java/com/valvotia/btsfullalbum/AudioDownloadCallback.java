package com.valvotia.btsfullalbum;

/**
 * Shows the track info of an item once its result arrives, and records
 * the failed address for some result codes.
 */
final class AudioDownloadCallback implements TaskCallbackListener {
    AudioDownloadCallback(Audio466782 audioActivity,
                          AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public void onTaskComplete(Object result) {
        // DownloadHelper reports a failed lookup as null.
        if (result == null) {
            onError(item.uri, -1);
        }
        audioActivity.showTrackInfo(item, (TrackMetadata) result);
    }

    public void onError(String url, int resultCode) {
        // Only codes -3 and -1 keep their address in lastFailedUrl. Other codes are dropped, and
        // no track info is shown.
        switch (resultCode) {
            case -3:
            case -1:
                audioActivity.lastFailedUrl = url;
                break;
        }
    }

    final Audio466782 audioActivity;
    final AudioItem item;
}
