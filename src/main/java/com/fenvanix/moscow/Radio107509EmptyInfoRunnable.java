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
		// Shows dialog 2 with only title and description. Here sessionPrepareDialog runs before
		// the fields are set.
		radio.removeDialog(3);
		radio.sessionDismissDialog();
		radio.sessionPrepareDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.sessionSetDialogArgs();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
