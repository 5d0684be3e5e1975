package com.fenvanix.moscow;

import com.fenvanix.moscow.StreamInfoTask.ResultListener;

/**
 * Passes StreamInfoTask results for one AudioItem back to the activity.
 */
final class Radio107497TrackLoadListener implements ResultListener {
	final AudioItem item;
	final Radio107497 radio;

	Radio107497TrackLoadListener(Radio107497 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Track has been loaded.
     * 
     * @param trackInfo2
     *            the loaded track
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        radio.handleTrackLoaded(item, trackInfo2);
    }

    /**
     * Track failed to load.
     * 
     * @param message
     *            the message string
     * @param status
     *            the request status
     */
    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 record the message in lastBadHtml. Every other failure is
        // ignored.
        if (status != StreamInfoTask.ERROR_NOT_STATS && status != StreamInfoTask.ERROR_REQUEST) {
            return;
        }
        radio.lastBadHtml = message;
    }
}
