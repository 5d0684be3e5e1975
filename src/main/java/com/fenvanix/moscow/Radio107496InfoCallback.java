/*
 * Opens dialog 2 once the TrackInfo for one item arrives: dialog 3 goes, loadTask is cleared,
 * title and description come from the item, and the scroll goes back to the top.
 */
package com.fenvanix.moscow;

final class Radio107496InfoCallback implements InfoCallback {
    final Radio107496 radio;
    final AudioItem item;

    Radio107496InfoCallback(Radio107496 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.trackInfoTitle = item.title;
        // Null info still opens the dialog, with artist, album and year blank; the shoutcast field
        // is blank either way.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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
