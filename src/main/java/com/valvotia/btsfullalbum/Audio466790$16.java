package com.valvotia.btsfullalbum;

final class TrackInfoDownloadCallback implements TrackMetadataDownloader.DownloadCallback {
    final Audio466790 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio466790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 fall through to record the url as lastFailedUrl. Every other code
        // returns and leaves it unchanged.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        this.audio.lastFailedUrl = url;
    }
}
