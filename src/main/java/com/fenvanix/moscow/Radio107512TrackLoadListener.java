package com.fenvanix.moscow;

/**
 * Listener called when a track's info is loaded.
 */
final class Radio107512TrackLoadListener implements StreamInfoTask.ResultListener {

	final Radio107512 radio;
	final AudioItem item;
	
	/**
	 * Construct with specified data.
	 * @param radio  The parent radio
	 * @param item  The audio item
	 */
	Radio107512TrackLoadListener(Radio107512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Called when the track info is received without error.
	 * @see com.fenvanix.moscow.StreamInfoTask.ResultListener#onResult(com.fenvanix.moscow.TrackInfo2)
	 */
	@Override
	public final void onResult(TrackInfo2 result) {
		// Shows the result together with the item it was requested for.
		radio.showTrackInfo(item, result);
	}
	
	/**
	 * Called when the track info could not be loaded.
	 * @see com.fenvanix.moscow.StreamInfoTask.ResultListener#onError(String, int)
	 */
	@Override
	public final void onError(String detail, int errorCode) {
		// Only codes -3 and -1 keep the detail in lastBadHtml. Other errors are ignored, and
		// nothing is shown to the user.
		if ( (errorCode == StreamInfoTask.ERROR_NOT_STATS)
				|| (errorCode == StreamInfoTask.ERROR_REQUEST))
			radio.lastBadHtml = detail;
	}
} // Radio107512TrackLoadListener
