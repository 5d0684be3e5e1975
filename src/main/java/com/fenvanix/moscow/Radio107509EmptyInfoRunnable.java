/*
 * Resets radio's track fields for one item when no lookup result is used. infoTask becomes null,
 * artist, album, year and shoutcast become empty strings, and scroll returns to 0.
 */
package com.fenvanix.moscow;

final class Radio107509EmptyInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio107509 radio;

	Radio107509EmptyInfoRunnable(Radio107509 outer, AudioItem audioItem) {
		radio = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only title and description.
		radio.removeDialog(3);
		radio.infoTask = null;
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
