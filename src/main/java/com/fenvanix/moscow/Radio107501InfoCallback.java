/*
 * Fills activity's track info fields from a TrackInfo result for one AudioItem. Dialog 3 is closed
 * first, and dialog 2 is opened last, once every field and showingTrackInfo are set.
 */
package com.fenvanix.moscow;

final class Radio107501InfoCallback implements InfoCallback {

	final AudioItem item;
	final Radio107501 activity;

	Radio107501InfoCallback(Radio107501 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		// The pending request is cleared first.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// For a null result, artist, album and year become empty strings, while title and
		// description still come from item.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		//show track info dialog
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
