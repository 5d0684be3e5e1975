/*
 * Runnable that removes dialog 3 from outer and shows a long toast saying that track info could
 * not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    TrackInfoErrorToast(Radio107490 outer_this1)
    {
        super();
        outer = outer_this1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio107490 outer;
}
