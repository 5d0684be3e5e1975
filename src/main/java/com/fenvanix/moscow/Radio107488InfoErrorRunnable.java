/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast, leaving the station's other
 * state alone.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

  final class Radio107488InfoErrorRunnable implements Runnable {
      final Radio107488 owner;

      Radio107488InfoErrorRunnable(Radio107488 outer) {
          this.owner = outer;
      }

      @Override
      public final void run() {
          this.owner.removeDialog(3);
          Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }
