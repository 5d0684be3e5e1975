/*
 * On a failed track info request, closes dialog 3 and shows the unable_to_get_track_info text,
 * read through getText, as a long toast.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107501InfoErrorRunnable implements Runnable {

	final Radio107501 activity;
	Radio107501InfoErrorRunnable(Radio107501 radio) { activity = radio;}

	@Override
	public final void run() {
		activity.removeDialog(3);

		CharSequence text = activity.getText(R.string.unable_to_get_track_info);
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
