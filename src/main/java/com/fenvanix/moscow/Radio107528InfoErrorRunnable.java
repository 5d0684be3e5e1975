package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107528InfoErrorRunnable
  implements Runnable
{
  final Radio107528 this$0;

  Radio107528InfoErrorRunnable(Radio107528 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed on failure as on the success paths; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
