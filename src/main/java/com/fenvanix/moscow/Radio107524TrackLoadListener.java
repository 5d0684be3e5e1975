package com.fenvanix.moscow;

/**
 * Tells the activity to show the track info.
 * 
 * @see TrackInfo2
 */
final class Radio107524TrackLoadListener implements StreamInfoTask.ResultListener {

    final Radio107524 outer;

    Radio107524TrackLoadListener(Radio107524 radio107524, AudioItem it) {
        outer = radio107524;
        item = it;
    }

    final AudioItem item;

    /**
     * Tells the activity to show the track info.
     * 
     * @param trackInfo The loaded track info.
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String responseText, int errorCode) {
        // Only codes -3 and -1 store the response text on the activity. All other error codes are
        // ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_NOT_STATS: // fall through
            case StreamInfoTask.ERROR_REQUEST:
                outer.lastBadHtml = responseText;
                break;
        }
    }
}
