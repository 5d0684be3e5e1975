/*
 * Runnable that closes dialog 3, clears the radio's pending info task and shows dialog 2 with
 * track info built only from the item's title and description, other fields blank.
 */
package com.fenvanix.moscow;

final class FallbackTrackInfoTask implements Runnable {
	final Radio107531 radio;
	final AudioItem item;
	
	FallbackTrackInfoTask(Radio107531 radio, AudioItem item) {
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
		// Resets scrolling so the dialog opens at the top instead of where a previous track's info
		// was left.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
