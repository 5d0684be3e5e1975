/*
 * Connects a stream info lookup for one audio item to the radio screen. A successful result is
 * sent with that item to showTrackInfo. On the two error codes listed below, the received HTML is
 * stored in lastBadHtml, and any other error leaves the screen untouched.
 */
package com.fenvanix.moscow;

final class Radio107485TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107485 radio;
    final AudioItem item;

    Radio107485TrackLoadListener(Radio107485 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String justDownloadedHtml, int errorCode) {
        // Only codes -3 and -1 keep the downloaded HTML in lastBadHtml. Any other code is ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_NOT_STATS:
            case StreamInfoTask.ERROR_REQUEST:
                this.radio.lastBadHtml = justDownloadedHtml;
                return;
            default:
                return;
        }
    }
}
