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
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
