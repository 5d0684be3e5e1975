/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
  final Radio107503 radio;
  
  UnableToGetInfoTask(Radio107503 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
