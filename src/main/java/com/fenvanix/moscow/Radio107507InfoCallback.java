package com.fenvanix.moscow;

final class Radio107507InfoCallback implements InfoCallback
{
    final Radio107507 this$0;
    final AudioItem audioItem;

    Radio107507InfoCallback(Radio107507 activity, AudioItem paramAudioItem)
    {
        this$0 = activity;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null. Title and
        // description always come from audioItem.
        if (trackInfo != null)
        {
        	this$0.trackArtist = trackInfo.artist;
        	this$0.trackAlbum = trackInfo.album;
        	this$0.trackYear = trackInfo.year;
        }
        else
        {
        	this$0.trackArtist = "";
        	this$0.trackAlbum = "";
        	this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Shown last, after every track field is set and showingTrackInfo is true.
        this$0.showDialog(2);
    }
}
