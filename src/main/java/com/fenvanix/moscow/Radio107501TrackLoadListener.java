/*
 * Relays StreamInfoTask outcomes for one AudioItem to activity. A result is passed with item to
 * showTrackInfo, and an error's html may be stored in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107501TrackLoadListener implements StreamInfoTask.ResultListener {
	
	final AudioItem item;
	final Radio107501 activity;

	Radio107501TrackLoadListener(Radio107501 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String html, int result) {
		// Keep the response text only for these two result codes
		switch (result) {
		// Any other result code leaves lastBadHtml as it was.
		case StreamInfoTask.ERROR_NOT_STATS:
			activity.lastBadHtml = html;
			break;
		case StreamInfoTask.ERROR_REQUEST:
			activity.lastBadHtml = html;
			break;
		}
	}
}
