/*
 * Writes a TrackInfo result for one AudioItem into radio's track info fields and opens dialog 2.
 * Dialog 3 is closed and trackInfoTask cleared first, shoutcast is always emptied, and the scroll
 * is reset to 0.
 */
package com.fenvanix.moscow;

final class Radio107504InfoCallback implements InfoCallback {
    final Radio107504 radio;
    final AudioItem item;

    Radio107504InfoCallback(Radio107504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, while title and description still come
        // from item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
