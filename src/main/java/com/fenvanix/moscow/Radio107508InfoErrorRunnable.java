/*
 * Closes dialog 3 on radio and reports the failed track info lookup with a long toast. No dialog
 * is opened.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107508InfoErrorRunnable
  implements Runnable
{
  final Radio107508 radio;

  Radio107508InfoErrorRunnable(Radio107508 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
