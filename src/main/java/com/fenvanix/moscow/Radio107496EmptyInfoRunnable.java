package com.fenvanix.moscow;

final class Radio107496EmptyInfoRunnable implements Runnable {
    final Radio107496 radio;
    final AudioItem item;

    Radio107496EmptyInfoRunnable(Radio107496 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows dialog 2 with only the item's title and description. Artist, album,
        // year and shoutcast are blanked so that no earlier values remain.
        radio.removeDialog(3);
        Radio107496.access$5200(radio);
        Radio107496.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio107496.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
