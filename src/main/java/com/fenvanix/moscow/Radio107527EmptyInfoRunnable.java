/*
 * For one AudioItem, removes dialog 3, clears the task reference, sets title and description from
 * the item with the other text fields blank and the scroll at 0, then shows dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107527EmptyInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio107527 radio;
	final AudioItem item;

	Radio107527EmptyInfoRunnable(Radio107527 radio107527, AudioItem audioItem)
	{
		radio = radio107527;
		item = audioItem;
	}
}
