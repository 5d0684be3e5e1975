/*
 * Shows the track info error as a long toast with radio as context. Radio's track fields and
 * trackInfoTask are not touched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

/**
 * Closes loading dialog 3 and reports the failure.
 */
final class Radio107510InfoErrorRunnable implements Runnable {
    Radio107510InfoErrorRunnable(final Radio107510 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio107510 radio;
}
