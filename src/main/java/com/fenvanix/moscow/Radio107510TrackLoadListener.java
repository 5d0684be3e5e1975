/*
 * Relays a StreamInfoTask outcome for one item to Radio107510. A result goes to showTrackInfo, and
 * some failures are stored in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107510TrackLoadListener implements StreamInfoTask.ResultListener {
    Radio107510TrackLoadListener(final Radio107510 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String encodedHTML, final int errorCode) {
        // StreamInfoTask calls this before onResult with the stream's address. For ERROR_TIMEOUT
        // nothing is stored.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATS || errorCode == StreamInfoTask.ERROR_REQUEST) {
            radio.lastBadHtml = encodedHTML;
        }
    }

    final AudioItem item;

    final Radio107510 radio;
}
