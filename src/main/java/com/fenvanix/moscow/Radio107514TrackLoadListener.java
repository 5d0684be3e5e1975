/*
 * Routes a StreamInfoTask outcome for one item to Radio107514. Results go to showTrackInfo.
 * Request and no-stats failures keep the stream's address in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107514TrackLoadListener
implements
    StreamInfoTask.ResultListener
{
    final Radio107514 radio;

    final AudioItem item;

    Radio107514TrackLoadListener(Radio107514 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // ERROR_TIMEOUT matches no case, so a timeout leaves lastBadHtml unchanged.
        switch (responseCode)
        {
            case StreamInfoTask.ERROR_NOT_STATS:
            case StreamInfoTask.ERROR_REQUEST:
                radio.lastBadHtml = html;
        }
    }
}
