/*
 * Handles a failed track info lookup by closing dialog 3 and showing unable_to_get_track_info as a
 * long toast, leaving the track fields untouched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107497InfoErrorRunnable implements Runnable {
	final Radio107497 radio;

	Radio107497InfoErrorRunnable(Radio107497 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
        // dismiss dialog
        radio.removeDialog(3);
        // show error message
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
