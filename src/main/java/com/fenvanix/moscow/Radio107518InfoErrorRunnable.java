/*
 * Closes dialog 3 and shows a long failure toast; unlike the success paths it leaves the track
 * fields and task reference untouched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107518InfoErrorRunnable
    implements Runnable {

    Radio107518InfoErrorRunnable(Radio107518 radio) {
        this.radio = radio;
    }

    private final Radio107518 radio;

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
