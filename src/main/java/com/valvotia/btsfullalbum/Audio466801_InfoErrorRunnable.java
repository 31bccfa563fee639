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
	    // 1 equals Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio466801_InfoErrorRunnable(Audio466801 outer)
	{
		this.outer = outer;
	}
}
