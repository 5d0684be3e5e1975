/*
 * Closes dialog 3, drops trackInfoTask, writes the item's title and description plus empty artist,
 * album, year and shoutcast, resets the scroll, then shows dialog 2 after setting
 * showingTrackInfo.
 */
package com.fenvanix.moscow;

/**
 * Shows dialog 2 for the item with only its title and description filled in.
 */
final class Radio107529EmptyInfoRunnable implements Runnable {
    final Radio107529 radio;
    final AudioItem item;

    Radio107529EmptyInfoRunnable(Radio107529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Empty strings overwrite whatever an earlier item left in these fields.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
