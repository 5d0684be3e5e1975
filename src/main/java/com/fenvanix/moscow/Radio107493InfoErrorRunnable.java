/*
 * When run, removes dialog 3 from the Radio107493 and shows a long unable_to_get_track_info toast.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107493InfoErrorRunnable implements Runnable {

	Radio107493InfoErrorRunnable(Radio107493 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio107493 radio;
}
