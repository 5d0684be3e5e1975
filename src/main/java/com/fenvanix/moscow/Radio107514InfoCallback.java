/*
 * Copies one item's TrackInfo lookup into Radio107514's track-info fields and switches from dialog
 * 3 to dialog 2. A null lookup leaves artist, album and year blank.
 */
package com.fenvanix.moscow;

final class Radio107514InfoCallback
implements
    InfoCallback
{
    final Radio107514 radio;

    final AudioItem   item;

    Radio107514InfoCallback(Radio107514 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // close the loading dialog
        radio.removeDialog(3);

        // Clears the pending request first.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank on this path, so Shoutcast text from an earlier stream does not carry over
        // into this item's dialog.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Resets the stored scroll offset to 0 for each newly shown item.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // show the track info dialog
        radio.showDialog(2);
    }
}
