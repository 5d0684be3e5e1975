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
		// Dialog 3 is removed first so it is not left showing under dialog 2.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		String s1;
		String s2;
		String s3;
		// With no track info, artist, album and year become empty strings rather than null, so the
		// dialog never shows stale values.
		if (trackInfo != null)
		{
			s1 = trackInfo.artist;
			outer.trackInfoArtist = s1;
			s2 = trackInfo.album;
			outer.trackInfoAlbum = s2;
			s3 = trackInfo.year;
			outer.trackInfoYear = s3;
		} else {
			s1 = "";
			outer.trackInfoArtist = s1;
			s2 = "";
			outer.trackInfoAlbum = s2;
			s3 = "";
			outer.trackInfoYear = s3;
		}
		// The shoutcast field is always cleared on this path, even when track info was found.
		String s4 = "";
		outer.trackInfoShoutcast = s4;
		String s5 = item.description;
		outer.trackInfoDescription = s5;
		// All fields are set before the dialog is shown, which reads them.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		Radio107532 radio107532 = outer;
		int i = 2;
		radio107532.showDialog(i);
	}
}
