/*
 * Closes dialog 3 on radio and shows a long toast with the track info error. No track field is
 * changed.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107509InfoErrorRunnable implements Runnable {
	final Radio107509 radio;

	Radio107509InfoErrorRunnable(Radio107509 outer) {
		radio = outer;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
