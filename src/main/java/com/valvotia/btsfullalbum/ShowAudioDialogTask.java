package com.valvotia.btsfullalbum;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowAudioDialogTask implements Runnable {
    private final Audio466782 audioActivity;
    private final AudioItem item;

    ShowAudioDialogTask(Audio466782 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public void run() {
        audioActivity.removeDialog(3);
        audioActivity.clearPendingTask();
        // The pending item is cleared before the fields are assigned here, whereas
        // AudioInfoCallback clears it after setting the flag.
        audioActivity.clearPendingItem();
        audioActivity.trackInfoTitle = item.title;
        // No track info is looked up, so artist, album, year and shoutcast are blank.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;
        audioActivity.resetTrackInfoScroll();
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
