/*
 * Closes dialog 3 on Radio107529 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107529InfoErrorRunnable implements Runnable {
    final Radio107529 radio;

    Radio107529InfoErrorRunnable(Radio107529 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
