/*
 * Runnable that removes dialog id 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107511ToastTask implements Runnable {

  final Radio107511 radio;
  
  Radio107511ToastTask(Radio107511 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
