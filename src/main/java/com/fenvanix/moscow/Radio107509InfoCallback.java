/*
 * Fills Radio107509's track-info fields for one item from a TrackInfo lookup, then closes dialog 3
 * and shows dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107509InfoCallback implements InfoCallback {
	final AudioItem item;
	final Radio107509 radio;

	Radio107509InfoCallback(Radio107509 outer, AudioItem audioItem) {
		radio = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null lookup leaves artist, album and year blank. Title and description always come
		// from the item itself.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
}
