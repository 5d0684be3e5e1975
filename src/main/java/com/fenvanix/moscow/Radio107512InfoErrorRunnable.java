/*
 * Closes dialog 3 on Radio107512 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107512InfoErrorRunnable implements Runnable {
	final Radio107512 radio;
	
	Radio107512InfoErrorRunnable(Radio107512 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(
        		radio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG)
        		.show();
	}
} // Radio107512InfoErrorRunnable
