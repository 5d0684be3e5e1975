/*
 * Closes dialog 3, then shows a long toast with the track info error. Radio's track fields are
 * left as they were.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107507InfoErrorRunnable implements Runnable
{
    final Radio107507 radio;

    Radio107507InfoErrorRunnable(Radio107507 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
