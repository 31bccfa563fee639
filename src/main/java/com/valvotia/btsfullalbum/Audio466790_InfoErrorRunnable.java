/*
 * Dismisses dialog 3 on the given Audio466790 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466790_InfoErrorRunnable implements Runnable {
    final Audio466790 audio;

    Audio466790_InfoErrorRunnable(Audio466790 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
