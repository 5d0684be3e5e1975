/*
 * Fills radio's track fields for one item with no lookup result, then replaces dialog 3 with
 * dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107504EmptyInfoRunnable implements Runnable {
    final Radio107504 radio;
    final AudioItem item;

    Radio107504EmptyInfoRunnable(Radio107504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so no values from an earlier
        // item remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
