package com.fenvanix.moscow;

final class Radio107496TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107496 radio;
    final AudioItem item;

    Radio107496TrackLoadListener(Radio107496 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Radio107496.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the error text, storing it in lastHtmlSnapshot. All other
        // codes are ignored.
        if (code == -3) {
            radio.lastHtmlSnapshot = text;
        } else if (code == -1) {
            radio.lastHtmlSnapshot = text;
        }
    }
}
