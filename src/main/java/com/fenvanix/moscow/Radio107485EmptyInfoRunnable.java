/*
 * Fills the station's track-info fields from the item alone, with artist, album, year and stream
 * details left empty, drops its info task, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107485EmptyInfoRunnable implements Runnable {
    final Radio107485 radio;
    final AudioItem item;

    Radio107485EmptyInfoRunnable(Radio107485 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as the InfoCallback path with null info.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Newly shown info starts scrolled to its top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
