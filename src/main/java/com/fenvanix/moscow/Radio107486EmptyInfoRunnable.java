/*
 * Shows the track info dialog for an item that has no lookup result, so every field is filled from
 * the item alone or cleared.
 */
package com.fenvanix.moscow;

final class Radio107486EmptyInfoRunnable implements Runnable {

    Radio107486EmptyInfoRunnable(Radio107486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The finished lookup is no longer referenced.
        radio.infoTask = null;
        // Fields are set as for a null result in Radio107486InfoCallback.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog opens scrolled to its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107486 radio;
    final AudioItem item;
}
