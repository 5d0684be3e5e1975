package com.fenvanix.moscow;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that no track info could be fetched.
 */
final class Radio107491InfoErrorRunnable implements Runnable {
	final Radio107491 radio;

	Radio107491InfoErrorRunnable(final Radio107491 radio) {
        super();
        this.radio = radio;
    }

    /**
     * Runs when no track info is available, so only the toast is shown, not the track dialog.
     */
    @Override
    public final void
    run() {
        // Dialog 3: loading
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
             .show();
	}

}
