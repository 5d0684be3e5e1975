/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    UnableToGetTrackInfoRunnable(Radio107523 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio107523 radio;
}
