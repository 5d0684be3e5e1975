package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107485InfoErrorRunnable implements Runnable {
    final Radio107485 this$0;

    Radio107485InfoErrorRunnable(Radio107485 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not left
        // behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
