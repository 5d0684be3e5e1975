/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast, changing no track field and
 * leaving trackInfoTask as it is.
 */
package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107500InfoErrorRunnable
  implements Runnable
{
  final Radio107500 radio;

  Radio107500InfoErrorRunnable(Radio107500 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
