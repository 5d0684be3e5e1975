/*
 * Handles a failed info lookup by removing dialog 3 and showing a long toast, leaving every track
 * field unchanged. It must run on a thread with a Looper, as Toast requires.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

// Referenced classes of package com.fenvanix.moscow:
//            Radio107498, R

final class Radio107498InfoErrorRunnable implements Runnable {

    Radio107498InfoErrorRunnable(Radio107498 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio107498 radio;
}
