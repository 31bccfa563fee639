/*
 * Ends a failed track info lookup on Audio466801 by removing dialog 3 and showing
 * unable_to_get_track_info as a long toast, with outer as the Context.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows an error toast.
 */
final class Audio466801_InfoErrorRunnable
    implements Runnable
{
	final Audio466801 outer;

	@Override
	public final void run()
	{
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio466801_InfoErrorRunnable(Audio466801 outer)
	{
		this.outer = outer;
	}
}
