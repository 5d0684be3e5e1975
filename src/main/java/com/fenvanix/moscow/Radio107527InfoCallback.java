/*
 * Copies one item's TrackInfo lookup into Radio107527's track-info fields, then shows dialog 2 in
 * place of dialog 3.
 */
package com.fenvanix.moscow;

final class Radio107527InfoCallback
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With a null lookup, artist, album and year are blank. Title and description always come
		// from the item.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This path carries no Shoutcast text, so it is cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// The flag is set before the dialog is shown.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio107527 radio;
	final AudioItem item;

	Radio107527InfoCallback(Radio107527 radio107527, AudioItem audioItem)
	{
		radio = radio107527;
		item = audioItem;
	}
}
