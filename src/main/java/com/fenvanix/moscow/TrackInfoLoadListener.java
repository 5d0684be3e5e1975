package com.fenvanix.moscow;

/**
 * A listener that is called when track info for an audio item has been loaded or has failed to load.
 */
final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {
		
	/**
	 * Passes the track info result for one item to the activity.
	 */
	TrackInfoLoadListener(
		Radio107521 radio, AudioItem item) {
		
		this.radio = radio;
		
		
		this.item = item;
	}
	
	private final Radio107521 radio;

	
	private final AudioItem item;
	
	@Override
	public final void onResult(TrackInfo2 trackResponse) {
		this.radio.showTrackInfo(this.item, trackResponse);
	}

	@Override
	public final void onError(String lastRemoteResponse, int status) {
		// Keep the remote response only for these two error codes.
		switch(status) {
		case -3 :
		case -1 :
			this.radio.lastBadHtml = lastRemoteResponse;
			break;
		}
	}
}
