package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107493InfoErrorRunnable implements Runnable {

	Radio107493InfoErrorRunnable(Radio107493 radio107493) {
		radio = radio107493;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio107493 radio;
}
