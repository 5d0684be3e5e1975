/*
 * Copies one item's TrackInfo lookup into Radio107512's track-info fields, then replaces dialog 3
 * with dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107512InfoCallback implements InfoCallback {

	final Radio107512 radio;
	final AudioItem item;
	
	Radio107512InfoCallback(Radio107512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Android's removeDialog drops managed dialog 3 entirely, so a later showDialog(3) builds
        // it again.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // For example, a null lookup for an item titled "X" gives title "X" with blank artist,
        // album and year.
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
        // This path never supplies Shoutcast text, so it is blanked to keep an earlier stream's
        // value from showing.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Fields must be set before dialog 2 is shown.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
} // Radio107512InfoCallback
