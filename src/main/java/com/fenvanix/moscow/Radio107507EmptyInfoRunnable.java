/*
 * Runnable that closes dialog 3 and clears trackInfoTask, then sets radio's track fields from
 * audioItem's title and description with artist, album, year and shoutcast empty. It resets the
 * scroll to 0 and then opens dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107507EmptyInfoRunnable implements Runnable
{
    final Radio107507 radio;
    final AudioItem audioItem;

    Radio107507EmptyInfoRunnable(Radio107507 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
