package com.fenvanix.moscow;

/**
 * Fills the track info fields for one item and opens dialog 2.
 */
final class Radio107501InfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio107501 activity;

	Radio107501InfoCallback(Radio107501 radio, AudioItem aitem) {
		activity = radio;
		item = aitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		// Cleared first so that no field from an earlier track remains.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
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
		activity.updateTrackInfoViews();

		//show track info dialog
		activity.showingTrackInfo = true;

		activity.showTrackInfoPanel();
		activity.showDialog(2);
	}
}
