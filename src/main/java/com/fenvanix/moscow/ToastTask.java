package com.fenvanix.moscow;

import android.widget.Toast;

/**
 * Posts a toast message notifying the user that the activity was unable to get the track
 * info.
 */
final class ToastTask implements Runnable {
    ToastTask(Radio107524 a) {
        outer = a;
    }

    final Radio107524 outer;

    @Override
    public final void run() {
        /*
         * Since we're done trying to get the info, remove the dialog telling the user that
         * we're trying to get the info.
         */
        outer.removeDialog(3);

        // The value 1 is Toast.LENGTH_LONG. Toasts must be shown from the UI thread.
        Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
        t.show();
    }
}
