/*
 * When run, removes dialog 3 from the Radio107496 and shows a long unable_to_get_track_info toast.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107496InfoErrorRunnable implements Runnable {
    final Radio107496 radio;

    Radio107496InfoErrorRunnable(Radio107496 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
