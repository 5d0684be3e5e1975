/*
 * Closes dialog 3 and shows a long toast with the track info error, using radio as context. No
 * track fields are changed.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107506InfoErrorRunnable implements Runnable
{
    final Radio107506 radio;
    
    Radio107506InfoErrorRunnable(final Radio107506 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
