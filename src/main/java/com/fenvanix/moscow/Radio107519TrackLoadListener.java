/*
 * Passes a stream info lookup back to the radio. A result goes to showTrackInfo with the item. An
 * error stores its HTML in lastBadHtml, but only for the not-stats and request error codes.
 */
package com.fenvanix.moscow;

final class Radio107519TrackLoadListener implements StreamInfoTask.ResultListener {
	Radio107519TrackLoadListener(final Radio107519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio107519 radio;
	private final AudioItem item;

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode != StreamInfoTask.ERROR_NOT_STATS && errorCode != StreamInfoTask.ERROR_REQUEST) {
			return;
		}
		radio.lastBadHtml = html;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
