package com.fenvanix.moscow;

/**
 * Forwards fetcher results to the activity for the given item.
 */
final class Radio107510TrackLoadListener implements StreamInfoTask.ResultListener {
    Radio107510TrackLoadListener(final Radio107510 radio, final AudioItem item) {
        radio_field = radio;
        item_field = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        radio_field.showTrackInfo(item_field, trackInfo);
    }

    @Override
    public final void onError(final String encodedHTML, final int errorCode) {
        // Only codes -3 and -1 keep the HTML. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio_field.lastBadHtml = encodedHTML;
        }
    }

    final AudioItem item_field;

    final Radio107510 radio_field;
}
