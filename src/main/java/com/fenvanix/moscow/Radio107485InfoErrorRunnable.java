/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast; no other state of the
 * station changes.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107485InfoErrorRunnable implements Runnable {
    final Radio107485 radio;

    Radio107485InfoErrorRunnable(Radio107485 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
