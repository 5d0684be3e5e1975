package com.fenvanix.moscow;

/**
 * Receives the result of fetching track info for an audio item.
 */
final class Radio107491TrackLoadListener implements StreamInfoTask.ResultListener {
	/**
	 * Holds the activity and the item that the track info was requested for.
	 */
	final Radio107491 radio;
    final AudioItem item;

    Radio107491TrackLoadListener(final Radio107491 radio, final AudioItem item) {
        super();
        this.radio       = radio;
        this.item        = item;
    }

    @Override
    public final void
    onResult(final TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void
    onError(final String badHtml, int returnValue) {
        // The response is only kept for these two failure codes
        switch (returnValue) {
        // Only codes -3 and -1 store the raw response. Other codes leave the previously stored
        // value untouched.
        case StreamInfoTask.ERROR_NOT_STATS:
        case StreamInfoTask.ERROR_REQUEST:
            radio.lastBadHtml = badHtml;
        }
    }
}
