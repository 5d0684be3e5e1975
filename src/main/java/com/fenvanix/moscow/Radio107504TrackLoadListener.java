/*
 * Forwards StreamInfoTask results for one AudioItem to radio.showTrackInfo and, on some errors,
 * keeps html in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107504TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107504 radio;
    final AudioItem item;

    Radio107504TrackLoadListener(Radio107504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int type) {
        // Any code other than ERROR_NOT_STATS and ERROR_REQUEST returns with lastBadHtml
        // unchanged.
        if (type != StreamInfoTask.ERROR_NOT_STATS && type != StreamInfoTask.ERROR_REQUEST) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
