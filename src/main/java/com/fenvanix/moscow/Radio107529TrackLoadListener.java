/*
 * Routes a StreamInfoTask outcome for one item to Radio107529. Results go to showTrackInfo, and
 * request or no-stats failures go to lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107529TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107529 radio;
    final AudioItem item;

    Radio107529TrackLoadListener(Radio107529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // The message is the stream address StreamInfoTask ran with. A timeout is not stored.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATS || errorCode == StreamInfoTask.ERROR_REQUEST) {
            this.radio.lastBadHtml = message;
        }
    }
}
