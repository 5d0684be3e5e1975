package com.fenvanix.moscow;

final class Radio107486InfoCallback implements InfoCallback {

    Radio107486InfoCallback(Radio107486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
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
        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoView();
        radio.showDialog(2);
    }

    final Radio107486 radio;
    final AudioItem item;
}
