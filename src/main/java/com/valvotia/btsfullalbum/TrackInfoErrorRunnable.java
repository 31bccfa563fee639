/*
 * Removes dialog 3 from the outer activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio466774 outer;
	
	TrackInfoErrorRunnable(
			final Audio466774 theOuter) {
		outer = theOuter;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
