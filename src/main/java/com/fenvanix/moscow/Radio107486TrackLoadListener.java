/*
 * Connects a stream info lookup for one audio item to the radio screen. A result is paired with
 * the item in showTrackInfo, and the error branch may store the response text in lastBad7Html.
 */
package com.fenvanix.moscow;

final class Radio107486TrackLoadListener implements StreamInfoTask.ResultListener {

    Radio107486TrackLoadListener(Radio107486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String badResult, int status) {
        // Only statuses -3 and -1 keep the response in lastBad7Html. Other errors are ignored.
        switch (status) {
        case StreamInfoTask.ERROR_NOT_STATS:
        case StreamInfoTask.ERROR_REQUEST:
            radio.lastBad7Html = badResult;
            break;
        }
    }

    final Radio107486 radio;
    final AudioItem item;
}
