package com.fenvanix.moscow;

import android.widget.Toast;

final class Radio107507InfoErrorRunnable implements Runnable
{
    final Radio107507 this$0;

    Radio107507InfoErrorRunnable(Radio107507 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
