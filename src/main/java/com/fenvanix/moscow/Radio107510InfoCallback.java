package com.fenvanix.moscow;

/**
 * Shows track info dialog 2 once info arrives, after closing the loading dialog 3.
 */
final class Radio107510InfoCallback implements InfoCallback {
    Radio107510InfoCallback(final Radio107510 radio, final AudioItem item) {
        radio_field = radio;
        item_field = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio_field.removeDialog(3);
        radio_field.trackInfoTask = null;
        radio_field.trackInfoTitle = item_field.title;
        if (trackInfo != null) {
            radio_field.trackInfoArtist = trackInfo.artist;
            radio_field.trackInfoAlbum = trackInfo.album;
            radio_field.trackInfoYear = trackInfo.year;
        } else {
            radio_field.trackInfoArtist = "";
            radio_field.trackInfoAlbum = "";
            radio_field.trackInfoYear = "";
        }

        radio_field.trackInfoShoutcast = "";
        radio_field.trackInfoDescription = item_field.description;
        radio_field.trackInfoScrollY = 0;
        radio_field.showingTrackInfo = true;
        radio_field.showDialog(2);
    }

    final AudioItem item_field;

    final Radio107510 radio_field;
}
