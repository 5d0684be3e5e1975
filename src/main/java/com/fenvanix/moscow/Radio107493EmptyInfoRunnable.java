/*
 * Shows dialog 2 with only the item's title and description and empty artist, album, year and
 * shoutcast. Before that it closes dialog 3, drops the current task and resets the scroll offset.
 */
package com.fenvanix.moscow;

final class Radio107493EmptyInfoRunnable implements Runnable {

	Radio107493EmptyInfoRunnable(Radio107493 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentTask = null;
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

	final Radio107493 radio;
	final AudioItem item;
}
