/*
 * Runnable that, when run, removes dialog 3 from the owner and shows a long toast saying track
 * info could not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio107494 owner;

    TrackInfoFailedRunnable(Radio107494 activity) {

    	owner = activity;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
