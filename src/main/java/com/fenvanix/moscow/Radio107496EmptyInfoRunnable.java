/*
 * When run, shows dialog 2 for one item without metadata: dialog 3 goes, loadTask is cleared,
 * title and description come from the item, the rest is blanked and the scroll resets.
 */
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
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.trackInfoTitle = item.title;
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
