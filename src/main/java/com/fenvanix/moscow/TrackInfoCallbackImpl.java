package com.fenvanix.moscow;

final class TrackInfoCallbackImpl implements InfoCallback {

    TrackInfoCallbackImpl(Radio107523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with ID 3 is removed before dialog 2 is shown, so both are never open
        // together.
        radio.removeDialog(3);
        radio.hideNotification();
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
        // The fields must be filled before the notification is updated and shown.
        radio.updateNotification();
        radio.showingTrackInfo = true;
        radio.showNotification();
        radio.showDialog(2);
    }

    final Radio107523 radio;
    final AudioItem item;
}
