/*
 * Fills the radio's track info fields from a lookup result and its item, then replaces dialog 3
 * with the info dialog.
 */
package com.fenvanix.moscow;

final class Radio107486InfoCallback implements InfoCallback {

    Radio107486InfoCallback(Radio107486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null. Title and
        // description come from the item either way.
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

    final Radio107486 radio;
    final AudioItem item;
}
