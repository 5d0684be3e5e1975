/*
 * Passes StreamInfoTask results for one AudioItem on to radio.showTrackInfo. On error it stores
 * badHtml in lastBadHtml only for ERROR_NOT_STATS or ERROR_REQUEST, and ignores other codes.
 */
package com.fenvanix.moscow;

final class Radio107507TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Radio107507 radio;
    final AudioItem audioItem;

    Radio107507TrackLoadListener(Radio107507 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
    	radio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String badHtml, int error)
    {
        if ((error == StreamInfoTask.ERROR_NOT_STATS) || (error == StreamInfoTask.ERROR_REQUEST))
            radio.lastBadHtml = badHtml;
    }
}
