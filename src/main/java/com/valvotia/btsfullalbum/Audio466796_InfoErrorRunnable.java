/*
 * Reports a failed track info lookup on Audio466796: run() removes dialog 3, then shows the
 * unable_to_get_track_info text as a long toast, with the owner as the toast's Context.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466796_InfoErrorRunnable implements Runnable {

	final Audio466796 owner;
    
    Audio466796_InfoErrorRunnable(Audio466796 owner) {
    	this.owner = owner;
    }
    
	@Override
	public final void run() {
		// Removes dialog 3 and shows only a long toast, opening no other dialog.
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
