/*
 * Copies one lookup's outcome into radio's track fields. Title and description come from the item,
 * artist, album and year from the info, shoutcast is blanked and trackInfoTask is cleared.
 */
package com.fenvanix.moscow;

/**
 * Shows track info dialog 2 once info arrives, after closing the loading dialog 3.
 */
final class Radio107510InfoCallback implements InfoCallback {
    Radio107510InfoCallback(final Radio107510 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // With a null trackInfo these three become empty strings, so no earlier track's values
        // remain.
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
        // Set after every field and before showDialog(2), which comes last.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;

    final Radio107510 radio;
}
