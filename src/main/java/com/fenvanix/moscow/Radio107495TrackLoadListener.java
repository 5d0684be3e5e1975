/*
 * Forwards a successful lookup to the activity's showTrackInfo with the stored item; on error it
 * keeps the response html only for request and not-stats failures.
 */
package com.fenvanix.moscow;

/**
 * Passes StreamInfoTask results for one item to the Radio107495 activity that created it.
 */
final class Radio107495TrackLoadListener
        implements StreamInfoTask.ResultListener {
    Radio107495TrackLoadListener(Radio107495 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case StreamInfoTask.ERROR_REQUEST:
            case StreamInfoTask.ERROR_NOT_STATS:
                radio.lastBadHtml = html;
                break;

            // Timeouts and any other code leave lastBadHtml unchanged, so it still holds the html
            // from the last request or not-stats error.
            case StreamInfoTask.ERROR_TIMEOUT:
            default:
                break;
        }
    }

    final Radio107495 radio;
    final AudioItem item;
}
