/*
 * Fills Radio107518's track-info fields for one item from a TrackInfo lookup, then shows dialog 2
 * in place of dialog 3.
 */
package com.fenvanix.moscow;

final class Radio107518InfoCallback
    implements InfoCallback {

    Radio107518InfoCallback(Radio107518 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    private final Radio107518 radio;

    private final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        // Android's removeDialog forgets managed dialog 3, so it is rebuilt the next time it is
        // shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // When the lookup returned null, artist, album and year are blank strings. Title and
        // description still come from the item.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No Shoutcast text comes through this path, so it is cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before the dialog is shown, so it shows this item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
