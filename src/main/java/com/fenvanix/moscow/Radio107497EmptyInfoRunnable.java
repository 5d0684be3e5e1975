/*
 * Runnable that closes dialog 3, ends radio's pending track info request and fills its track
 * fields from item alone, with artist, album, year and shoutcast empty, then sets the showing flag
 * and opens dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107497EmptyInfoRunnable implements Runnable {
	final Radio107497 radio;
	final AudioItem item;

	Radio107497EmptyInfoRunnable(Radio107497 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
        // dismiss dialog
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Runs only after all six track fields hold this item's values.
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshState();
        // show title information dialog
        radio.showDialog(2);
    }
}
