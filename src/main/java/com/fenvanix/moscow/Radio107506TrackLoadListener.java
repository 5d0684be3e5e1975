/*
 * Passes one lookup for one item back to radio. onResult hands the result and the stored item to
 * showTrackInfo, and onError keeps the html only for ERROR_NOT_STATS and ERROR_REQUEST.
 */
package com.fenvanix.moscow;

final class Radio107506TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Radio107506 radio;
    final AudioItem item;
    
    Radio107506TrackLoadListener(final Radio107506 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            // Case -3 falls through into -1, so both codes keep the html; every other code ignores
            // it.
            case StreamInfoTask.ERROR_NOT_STATS: {}
            case StreamInfoTask.ERROR_REQUEST: {
                // Each stored html replaces the previous one, so only the latest is kept.
                this.radio.lastBadHtml = html;
            }
            default: {}
        }
    }
}
