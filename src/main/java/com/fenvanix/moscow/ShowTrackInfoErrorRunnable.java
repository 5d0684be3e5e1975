/*
 * Closes dialog 3 on the given Radio107514 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
implements
    Runnable
{
    final Radio107514 radio;

    ShowTrackInfoErrorRunnable(Radio107514 parent) {
        radio = parent;
    }

    @Override
    public final void run()
    {
        // close the loading dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
