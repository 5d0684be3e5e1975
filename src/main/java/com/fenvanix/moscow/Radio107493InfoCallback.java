/*
 * Handles a track info result. It closes dialog 3, drops the current task and fills the track info
 * fields from the item and the result. It then resets scrolling, sets the showing flag and opens
 * dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107493InfoCallback implements InfoCallback {

	Radio107493InfoCallback(Radio107493 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.trackInfoTitle = item.title;
		// Null info falls back to empty strings, the same values the empty-info runnable sets.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio107493 radio;
	final AudioItem item;
}
