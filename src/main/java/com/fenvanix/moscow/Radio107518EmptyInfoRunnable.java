/*
 * Runs against the activity in order: removes dialog 3, drops its task reference, loads this
 * item's track fields, resets the scroll to 0, then shows dialog 2 with showingTrackInfo already
 * true.
 */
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
        radio.trackInfoTask = null;
        // Only title and description come from the item; the rest stay blank.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each item shown starts with the scroll at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
