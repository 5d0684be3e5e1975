package com.fenvanix.moscow;

final class Radio107507TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Radio107507 this$0;
    final AudioItem audioItem;

    Radio107507TrackLoadListener(Radio107507 activity, AudioItem paramAudioItem)
    {
        this$0 = activity;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
    	this$0.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String badHtml, int error)
    {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Any other code is ignored.
        if ((error == -3) || (error == -1))
            this$0.lastBadHtml = badHtml;
    }
}
