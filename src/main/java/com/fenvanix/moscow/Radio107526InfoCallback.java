/*
 * Fills Radio107526's track-info fields for one item from a TrackInfo lookup, then swaps dialog 3
 * for dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107526InfoCallback implements InfoCallback {
	private final Radio107526 radio;
	private final AudioItem item;

	Radio107526InfoCallback(Radio107526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null lookup leaves artist, album and year blank. Title and description still come from
		// the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
}
