package com.valvotia.btsfullalbum;

import android.widget.Toast;

/**
 * Displays an error when the track info hasn't been able to load.
 */
final class TrackInfoErrorTask implements Runnable {
    private final Audio466782 audioActivity;

    TrackInfoErrorTask(Audio466782 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public void run() {
        audioActivity.removeDialog(3);
        // Must run on the main thread, because Toast needs a Looper.
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
