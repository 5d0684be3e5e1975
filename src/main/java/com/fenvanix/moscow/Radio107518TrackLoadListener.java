package com.fenvanix.moscow;

/**
 * Hands the track info retrieved for one item to the activity.
 */
final class Radio107518TrackLoadListener
	implements StreamInfoTask.ResultListener {
	Radio107518TrackLoadListener(Radio107518 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio107518 radio;
	private final AudioItem item;

	/**
	 * <p>
	 * Called with the track info retrieved for the item.
	 * </p>
	 */
	@Override
	public void onResult(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * <p>
	 * Called when the request to retrieve track info failed.
	 * </p>
	 * 
	 * @param error Error code of the failed request.
	 */
	@Override
	public void onError(final String html, final int error) {
		// Only codes -3 and -1 keep the failed response in lastFailedHtml. Any other code is
		// ignored.
		switch (error) {
		case StreamInfoTask.ERROR_NOT_STATS:
		case StreamInfoTask.ERROR_REQUEST:
			// Keep the response of the failed request for these error codes
			radio.lastFailedHtml = html;
			break;
		}
	}
}
