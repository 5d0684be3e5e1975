/*
 * Copies one item's TrackInfo lookup into Radio107531's track-info fields, then swaps dialog 3 for
 * dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107531InfoCallback implements InfoCallback {
	final Radio107531 radio;
	final AudioItem item;
	
	Radio107531InfoCallback(Radio107531 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		
		// A null lookup leaves artist, album and year blank. Title and description always come
		// from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
