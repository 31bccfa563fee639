/*
 * Runnable that removes dialog 3 from the given Audio466783 and shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466783_InfoErrorRunnable implements Runnable {
	final Audio466783 audio;
	Audio466783_InfoErrorRunnable(Audio466783 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
