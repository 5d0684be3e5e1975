/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio107531 radio;
	
	TrackInfoErrorTask(Radio107531 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
