/*
 * Clears dialog 3 and the pending trackInfoTask, and fills activity's track info fields from item
 * with the fetched parts left empty. It then sets the flag and opens dialog 2.
 */
package com.fenvanix.moscow;

/**
 * Acts like Radio107501InfoCallback with a null result.
 */
final class Radio107501EmptyInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio107501 activity;

	Radio107501EmptyInfoRunnable(Radio107501 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for each item shown.
		activity.trackInfoScrollY = 0;

		//show track info dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
