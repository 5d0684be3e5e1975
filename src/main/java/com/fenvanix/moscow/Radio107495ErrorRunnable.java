/*
 * Closes dialog 3 on the Radio107495 activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107495ErrorRunnable
        implements Runnable {
    Radio107495ErrorRunnable(Radio107495 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio107495 radio;
}
