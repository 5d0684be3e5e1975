package com.fenvanix.moscow;

final class Radio107507EmptyInfoRunnable implements Runnable
{
    final Radio107507 this$0;
    final AudioItem audioItem;

    Radio107507EmptyInfoRunnable(Radio107507 activity, AudioItem paramAudioItem)
    {
        this$0 = activity;
        audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = audioItem.title;
        // No track info is available on this path, so these fields are always cleared to empty
        // strings.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
