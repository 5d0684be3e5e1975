/*
 * Closes dialog 3 on Radio107528 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107528InfoErrorRunnable
  implements Runnable
{
  final Radio107528 radio;

  Radio107528InfoErrorRunnable(Radio107528 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
