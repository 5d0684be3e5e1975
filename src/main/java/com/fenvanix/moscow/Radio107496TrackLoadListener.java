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
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the error text, storing it in lastBad7Html. All other
        // codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATS) {
            radio.lastBad7Html = text;
        } else if (code == StreamInfoTask.ERROR_REQUEST) {
            radio.lastBad7Html = text;
        }
    }
}
