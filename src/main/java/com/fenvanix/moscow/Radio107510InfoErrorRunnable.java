package com.fenvanix.moscow;

import android.widget.Toast;

/**
 * Closes loading dialog 3 and reports the failure.
 */
final class Radio107510InfoErrorRunnable implements Runnable {
    Radio107510InfoErrorRunnable(final Radio107510 radio) {
        radio_field = radio;
    }

    @Override
    public final void run() {
        radio_field.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio_field, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio107510 radio_field;
}
