/*
 * Fills the track-info fields of an Audio466790 from a finished task's AudioItem result and the
 * item's own title and description, then refreshes the view. It dismisses dialog 3 before updating
 * and shows dialog 2 afterwards; a null result leaves artist, album and year empty.
 */
package com.valvotia.btsfullalbum;

final class Audio466790_AssetInfoCallback implements TaskCallbackListener {
    final Audio466790 audio;
    final AudioItem item;

    Audio466790_AssetInfoCallback(Audio466790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(Object result) {
        final AudioItem info = (AudioItem) result;
        this.audio.removeDialog(3);
        // Clears the cache before the fields are overwritten, then applyTrackInfoFields and
        // refreshTrackInfoView run only after every field is set.
        this.audio.clearTrackInfoCache();
        this.audio.trackTitle = this.item.title;
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.applyTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoView();
        this.audio.showDialog(2);
    }
}
