/*
 * Closes dialog 3 on radio, then reports the track info failure with a long toast. No track fields
 * are changed.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107504InfoErrorRunnable implements Runnable {
    final Radio107504 radio;

    Radio107504InfoErrorRunnable(Radio107504 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
