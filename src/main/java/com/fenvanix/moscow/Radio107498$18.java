package com.fenvanix.moscow;

import android.widget.Toast;

// Referenced classes of package com.fenvanix.moscow:
//            Radio107498, R

final class Radio107498$18 implements Runnable {

    Radio107498$18(Radio107498 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio107498 radio;
}
