package com.valvotia.btsfullalbum;

/**
 * Shows the track info dialog filled from the received track info,
 * or with blank fields if there is none.
 */
final class AudioInfoCallback implements TaskCallbackListener {

    AudioInfoCallback(Audio466782 audioActivity,
                      AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public void onTaskComplete(Object result) {
        AudioItem trackInfo = (AudioItem) result;
        audioActivity.removeDialog(3);
        audioActivity.clearPendingTask();
        // Title and description always come from the item, never from trackInfo.
        audioActivity.trackInfoTitle = item.title;
        // Without track info the fields get empty strings rather than null.
        if (trackInfo != null) {
            audioActivity.trackInfoArtist = trackInfo.artist;
            audioActivity.trackInfoAlbum = trackInfo.album;
            audioActivity.trackInfoYear = trackInfo.year;
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;
        audioActivity.resetTrackInfoScroll();
        // The flag is set before clearPendingItem runs.
        audioActivity.showingTrackInfo = true;
        audioActivity.clearPendingItem();
        audioActivity.showDialog(2);
    }

    final Audio466782 audioActivity;
    final AudioItem item;
}
