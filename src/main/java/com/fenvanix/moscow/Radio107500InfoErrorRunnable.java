package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107500InfoErrorRunnable
  implements Runnable
{
  final Radio107500 this$0;

  Radio107500InfoErrorRunnable(Radio107500 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Only dialog 3 is removed here; the loading dialog is
    // left alone.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
