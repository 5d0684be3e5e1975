/*
 * Shows dialog 2 for an item that has no looked-up info. It closes dialog 3, clears trackInfoTask,
 * takes title and description from the item, and blanks the other fields.
 */
package com.fenvanix.moscow;

final class Radio107523EmptyInfoRunnable implements Runnable {

    Radio107523EmptyInfoRunnable(Radio107523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The stored scroll offset is reset to 0 for the new item.
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107523 radio;
    final AudioItem item;
}
