/*
 * Closes dialog 3 on Radio107527 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107527InfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio107527 radio;

	Radio107527InfoErrorRunnable(Radio107527 radio107527)
	{
		radio = radio107527;
	}
}
