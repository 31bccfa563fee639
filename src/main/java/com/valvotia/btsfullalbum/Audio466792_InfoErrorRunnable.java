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
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio466792_InfoErrorRunnable(Audio466792 audio466792)
    {
        activity = audio466792;
    }
}
