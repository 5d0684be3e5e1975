/*
 * Fills the radio's track-info fields from the item's title and description alone, blanking the
 * rest, then swaps dialog 3 for dialog 2.
 */
package com.fenvanix.moscow;

final class BasicTrackInfoRunnable implements Runnable {
	private final Radio107526 radio;
	private final AudioItem item;

	BasicTrackInfoRunnable(Radio107526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resets scrolling so a previous track's offset is not carried over.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
}
