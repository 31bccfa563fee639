/*
 * Removes dialog 3 from the owner activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466785_InfoErrorRunnable implements Runnable
{
	final Audio466785 owner;
	Audio466785_InfoErrorRunnable(final Audio466785 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
