/*
 * Forwards a StreamInfoTask outcome for one AudioItem: a result goes to showTrackInfo together
 * with that item, while an error only records its text on the activity for the two listed codes.
 */
package com.fenvanix.moscow;

final class Radio107523TrackLoadListener implements StreamInfoTask.ResultListener {

	 Radio107523TrackLoadListener(Radio107523 radio, AudioItem item) {
	        this.radio = radio;
	        this.item = item;
	    }

	    @Override
	    public final void onResult(TrackInfo2 trackInfo) {
	        radio.showTrackInfo(item, trackInfo);
	    }

	    @Override
	    public final void onError(String html, int errorStatus) {
	        // Only codes -1 and -3 keep the returned text in lastBadHtml. Every other code is
	        // ignored.
	        switch(errorStatus) {
	        // Listing default first does not change matching, because the two case labels still
	        // catch their own codes.
	        default:
	            return;
	        case StreamInfoTask.ERROR_NOT_STATS:
	        case StreamInfoTask.ERROR_REQUEST:
	            radio.lastBadHtml = html;
	            return;
	        }
	    }

	    final Radio107523 radio;
	    final AudioItem item;
}
