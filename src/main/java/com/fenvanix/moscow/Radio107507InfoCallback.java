/*
 * Stores a TrackInfo result for one AudioItem in radio's track fields and opens dialog 2, after
 * closing dialog 3 and clearing trackInfoTask. Shoutcast is always emptied and the scroll is reset
 * to 0.
 */
package com.fenvanix.moscow;

final class Radio107507InfoCallback implements InfoCallback
{
    final Radio107507 radio;
    final AudioItem audioItem;

    Radio107507InfoCallback(Radio107507 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = audioItem.title;
        // A null result gives empty artist, album and year, while title and description still come
        // from audioItem.
        if (trackInfo != null)
        {
        	radio.trackArtist = trackInfo.artist;
        	radio.trackAlbum = trackInfo.album;
        	radio.trackYear = trackInfo.year;
        }
        else
        {
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
