/*
 * Applies a TrackInfo result for one AudioItem to radio. Dialog 3 is closed and trackInfoTask
 * cleared first. Artist, album and year come from the result, and title and description from item.
 * Shoutcast is emptied, the scroll is reset to 0, and dialog 2 is opened last.
 */
package com.fenvanix.moscow;

final class Radio107506InfoCallback implements InfoCallback
{
    final Radio107506 radio;
    final AudioItem item;
    
    Radio107506InfoCallback(final Radio107506 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        final Radio107506 radio = this.radio;
        final int n = 3;
        radio.removeDialog(n);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // With n = 3 this is showDialog(2).
        this.radio.showDialog(n - 1);
    }
}
