/*
 * Called with the loaded info for one audio item. It clears the radio's pending task and copies
 * the item's title and description into the track fields, along with the info's artist, album and
 * year. It then resets the scroll offset and sets the showing flag before opening the dialog.
 */
package com.fenvanix.moscow;

/**
 * Fills in the track fields once track info is loaded and shows the track dialog.
 */
final class Radio107491InfoCallback implements InfoCallback {
	final Radio107491 radio;
	final AudioItem item;

	Radio107491InfoCallback(final Radio107491 radio, final AudioItem item) {
        super();
        this.radio       = radio;
        this.item        = item;
    }

    @Override
    public final void
    onTrackInfo(final TrackInfo info) {
        // Dialog 3: loading, dialog 2: track info
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackTitle = item.title;
        // A null info gives empty strings, so this callback never stores a null artist, album or
        // year.
        if (null != info) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
