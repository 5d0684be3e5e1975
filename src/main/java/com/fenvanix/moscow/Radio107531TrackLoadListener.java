/*
 * Sends a StreamInfoTask outcome for one item to Radio107531's showTrackInfo, or records some
 * failures in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107531TrackLoadListener implements StreamInfoTask.ResultListener {			
	final Radio107531 radio;
	final AudioItem item;
	
	Radio107531TrackLoadListener(Radio107531 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// ERROR_TIMEOUT matches no case, so timeouts leave lastBadHtml as it was.
		switch (status) {
		case StreamInfoTask.ERROR_NOT_STATS:
		case StreamInfoTask.ERROR_REQUEST:
			radio.lastBadHtml = html;
			break;
		}
	}
}
