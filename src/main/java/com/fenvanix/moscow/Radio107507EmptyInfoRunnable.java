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
        Radio107507.access$5200(this$0);
        // Unlike the InfoCallback path, access$5400 runs here before the track fields are set.
        Radio107507.access$5400(this$0);
        this$0.trackTitle = audioItem.title;
        // No track info is available on this path, so these fields are always cleared to empty
        // strings.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        Radio107507.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
