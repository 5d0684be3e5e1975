/*
 * Closes dialog 3 on Radio107526 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107526InfoErrorRunnable implements Runnable {
	private final Radio107526 radio;

	Radio107526InfoErrorRunnable(Radio107526 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
