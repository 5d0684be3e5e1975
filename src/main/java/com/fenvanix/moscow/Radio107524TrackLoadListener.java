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
     * @param trackInfo1 The loaded track info.
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo1) {
        outer.showTrackInfo(item, trackInfo1);
    }

    @Override
    public final void onError(String responseText, int errorCode) {
        // Only codes -3 and -1 store the response text on the activity. All other error codes are
        // ignored.
        switch (errorCode) {
            case -3: // fall through
            case -1:
                outer.lastBadHtml = responseText;
                break;
        }
    }
}
