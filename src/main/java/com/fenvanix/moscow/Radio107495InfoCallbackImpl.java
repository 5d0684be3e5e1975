/*
 * Receives a TrackInfo for one AudioItem, copies it into the activity's track-info fields and
 * opens dialog 2; the title and description always come from the item itself.
 */
package com.fenvanix.moscow;

final class Radio107495InfoCallbackImpl
        implements InfoCallback {
    Radio107495InfoCallbackImpl(Radio107495 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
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

    final Radio107495 radio;
    final AudioItem item;
}
