package com.fenvanix.moscow;

final class Radio107518EmptyInfoRunnable
    implements Runnable {

    Radio107518EmptyInfoRunnable(Radio107518 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    private final Radio107518 radio;

    private final AudioItem item;

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio107518.resetTrackInfoState(radio);
        // Here the dialog is prepared before the fields are filled. Only title and description
        // come from the item; the rest stay blank.
        Radio107518.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio107518.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
