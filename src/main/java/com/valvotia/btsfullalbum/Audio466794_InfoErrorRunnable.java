/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466794_InfoErrorRunnable implements Runnable
{
    private final Audio466794 audio;

    Audio466794_InfoErrorRunnable(Audio466794 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
