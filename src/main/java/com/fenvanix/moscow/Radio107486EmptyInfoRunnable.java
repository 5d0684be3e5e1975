package com.fenvanix.moscow;

final class Radio107486EmptyInfoRunnable implements Runnable {

    Radio107486EmptyInfoRunnable(Radio107486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        // Fields are set as for a null result in Radio107486$16. Here prepareTrackInfoView runs
        // before they are set, there after.
        radio.prepareTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107486 radio;
    final AudioItem item;
}
