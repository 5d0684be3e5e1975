/*
 * Shows the track info dialog without fetched metadata: it closes dialog 3 and clears the info
 * task. It then fills the fields from the item's title and description with the other fields
 * empty, and opens dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107519EmptyInfoRunnable implements Runnable {
	Radio107519EmptyInfoRunnable(final Radio107519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio107519 radio;
	private final AudioItem item;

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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
