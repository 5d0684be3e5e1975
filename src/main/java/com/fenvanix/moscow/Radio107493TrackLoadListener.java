/*
 * Forwards a StreamInfoTask result for one item to the radio's showTrackInfo, and keeps the error
 * text of some failures in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107493TrackLoadListener implements StreamInfoTask.ResultListener {

	Radio107493TrackLoadListener(Radio107493 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo) {
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String badHtml, int code) {
		// Only ERROR_REQUEST and ERROR_NOT_STATS keep the text; any other code leaves lastBadHtml
		// as it was.
		switch (code) {
			case StreamInfoTask.ERROR_REQUEST:
			case StreamInfoTask.ERROR_NOT_STATS:
				radio.lastBadHtml = badHtml;
				break;
		}
	}

	final Radio107493 radio;
	final AudioItem item;
}
