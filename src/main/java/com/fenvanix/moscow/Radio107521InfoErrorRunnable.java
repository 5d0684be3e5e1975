/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; no track field or task
 * reference changes.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107521InfoErrorRunnable implements Runnable {
	
	Radio107521InfoErrorRunnable(Radio107521 radio) {
		this.radio = radio;
	}
	
	private final Radio107521 radio;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
