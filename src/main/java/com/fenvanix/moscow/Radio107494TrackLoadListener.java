/*
 * Forwards a StreamInfoTask result for one item to owner.showTrackInfo, and keeps the error text
 * of some failures in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107494TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107494 owner;
    final AudioItem targetItem;

    Radio107494TrackLoadListener(Radio107494 owner, AudioItem item) {
        this.owner = owner;
        targetItem = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(targetItem, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // ERROR_NOT_STATS and ERROR_REQUEST break out of the switch to store the text;
        // ERROR_TIMEOUT and any other code return before that.
        switch (reason) {
        case StreamInfoTask.ERROR_NOT_STATS:
        case StreamInfoTask.ERROR_REQUEST:
            break;
        case StreamInfoTask.ERROR_TIMEOUT:
        default:
            return;
        }
        owner.lastBadHtml = html;
    }
}
