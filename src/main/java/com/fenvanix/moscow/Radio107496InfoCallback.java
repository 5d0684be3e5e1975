package com.fenvanix.moscow;

final class Radio107496InfoCallback implements InfoCallback {
    final Radio107496 radio;
    final AudioItem item;

    Radio107496InfoCallback(Radio107496 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio107496.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // When the lookup returns nothing, artist, album and year are cleared so that a previous
        // track's values are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio107496.access$5000(radio);
        // This flag is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        Radio107496.access$5400(radio);
        radio.showDialog(2);
    }
}
