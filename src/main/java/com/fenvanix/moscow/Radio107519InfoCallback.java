/*
 * Fills the radio's track fields from fetched info, or uses empty artist, album and year when info
 * is null. It then closes dialog 3 and opens dialog 2 scrolled to the top.
 */
package com.fenvanix.moscow;

final class Radio107519InfoCallback implements InfoCallback {
	Radio107519InfoCallback(final Radio107519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio107519 radio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
					radio.removeDialog(3);
					radio.infoTask = null;
		radio.trackInfoTitle = item.title;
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
	}
}
