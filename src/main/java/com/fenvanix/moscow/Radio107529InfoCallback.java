/*
 * Fills Radio107529's track-info fields for one item from a TrackInfo lookup, then shows dialog 2
 * in place of dialog 3.
 */
package com.fenvanix.moscow;

final class Radio107529InfoCallback implements InfoCallback {
    final Radio107529 radio;
    final AudioItem item;

    Radio107529InfoCallback(Radio107529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // When the lookup is null, artist, album and year become blank. Title and description are
        // taken from the item either way.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text never comes through this path, so it is blanked.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Resets the stored scroll offset to 0 for the newly shown item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
