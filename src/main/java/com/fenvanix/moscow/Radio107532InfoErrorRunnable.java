/*
 * Closes dialog 3 on Radio107532 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107532InfoErrorRunnable implements Runnable {

	final Radio107532 outer;

	Radio107532InfoErrorRunnable(Radio107532 radio107532)
	{
		outer = radio107532;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
