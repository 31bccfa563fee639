/*
 * Fills the screen's track info fields from the item's title and description alone, with no
 * lookup, then removes dialog 3 and shows dialog 2.
 */
package com.valvotia.btsfullalbum;

/**
 * Shows track info from the item alone, so artist, album, year and shoutcast are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio466790 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio466790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoCache();
        // The refresh here runs before the fields are assigned, unlike Audio466790_AssetInfoCallback,
        // which refreshes after.
        this.audio.refreshTrackInfoView();
        // The empty strings replace whatever an earlier lookup left in these fields.
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.applyTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
