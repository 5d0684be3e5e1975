/*
 * Closes dialog 3 on the radio screen and shows a long toast saying the track info could not be
 * loaded.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107486InfoErrorRunnable implements Runnable {

    Radio107486InfoErrorRunnable(Radio107486 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio107486 radio;
}
