/*
 * Sends a StreamInfoTask outcome for one item to Radio107509's showTrackInfoDialog.
 */
package com.fenvanix.moscow;

final class Radio107509TrackLoadListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio107509 radio;

	Radio107509TrackLoadListener(Radio107509 outer, AudioItem audioItem) {
		radio = outer;
		item = audioItem;

	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		radio.showTrackInfoDialog(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int code) {
		// StreamInfoTask passes the stream's address as the first argument. Timeouts are not kept,
		// so lastBadHtml reflects only request or no-stats failures.
		if (code == StreamInfoTask.ERROR_NOT_STATS || code == StreamInfoTask.ERROR_REQUEST) {
			radio.lastBadHtml = html;
		}
	}
}
