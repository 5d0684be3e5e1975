/*
 * Fills Radio107532's track-info fields for one item from a TrackInfo lookup, then replaces dialog
 * 3 with dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107532InfoCallback implements InfoCallback {

	private final AudioItem item;
	final Radio107532 outer;

	Radio107532InfoCallback(Radio107532 radio107532, AudioItem audioItem)
	{
		outer = radio107532;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		// Drops the activity's reference to the lookup that has just finished.
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// A null lookup leaves artist, album and year blank. Title and description come from the
		// item either way.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This path has no Shoutcast text, so it is cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set before the dialog is shown, which reads them.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
