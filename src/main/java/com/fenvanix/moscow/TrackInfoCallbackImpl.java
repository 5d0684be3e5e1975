/*
 * When track info arrives, this closes dialog 3 and clears the radio's pending task. It fills the
 * track-info fields from the result, or with empty strings when the result is null, taking title
 * and description from the item. It then resets scrolling and shows dialog 2.
 */
package com.fenvanix.moscow;

final class TrackInfoCallbackImpl implements InfoCallback {

    TrackInfoCallbackImpl(Radio107523 radio, AudioItem item) {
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
        // The fields must be filled before the dialog is shown.
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107523 radio;
    final AudioItem item;
}
