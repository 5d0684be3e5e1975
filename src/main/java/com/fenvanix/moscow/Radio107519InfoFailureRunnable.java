/*
 * Handles a failed track info lookup: it closes dialog 3 and shows a long toast that the info
 * could not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107519InfoFailureRunnable implements Runnable {
	Radio107519InfoFailureRunnable(final Radio107519 radio) {
		this.radio = radio;
	}

	final Radio107519 radio;

	@Override
	public final void run() {
					radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
