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
    public void onTrackInfoLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio107518.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than keeping values from an
        // earlier item.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before the view is refreshed, so the view shows this item.
        Radio107518.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio107518.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
