package com.fenvanix.moscow;

final class Radio107493EmptyInfoRunnable implements Runnable {

	Radio107493EmptyInfoRunnable(Radio107493 radio107493, AudioItem audioitem) {
		radio = radio107493;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This fallback shows only the title and description.
		radio.removeDialog(3);
		Radio107493.access$5200(radio);
		Radio107493.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// The remaining fields are blanked so values from an earlier track do not carry into
		// dialog 2.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107493.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio107493 radio;
	final AudioItem item;
}
