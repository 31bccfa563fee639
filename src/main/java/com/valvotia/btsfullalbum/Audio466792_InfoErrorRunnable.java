/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.valvotia.btsfullalbum;

import android.widget.Toast;

final class Audio466792_InfoErrorRunnable
    implements Runnable
{

    final Audio466792 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio466792_InfoErrorRunnable(Audio466792 activity)
    {
        this.activity = activity;
    }
}
