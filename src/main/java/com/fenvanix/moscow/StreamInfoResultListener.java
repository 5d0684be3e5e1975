/*
 * Routes a stream-info task's outcome to the radio: a result is shown for the stored item.
 */
package com.fenvanix.moscow;

final class StreamInfoResultListener
        implements StreamInfoTask.ResultListener {
    private final Radio107526 radio;
    private final AudioItem item;

    StreamInfoResultListener(Radio107526 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
        return;
    }

    @Override
    public final void onError(String response, int error) {
        // Only error codes -3 and -1 keep the raw response in lastBadHtml; other codes are
        // ignored.
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = response;
        }
    }
}
