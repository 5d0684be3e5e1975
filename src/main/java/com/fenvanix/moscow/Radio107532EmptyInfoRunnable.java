/*
 * Shows dialog 2 for an item without looked-up info. It closes dialog 3, clears pendingTask, takes
 * title and description from the item, and blanks the other fields.
 */
package com.fenvanix.moscow;

final class Radio107532EmptyInfoRunnable implements Runnable {

	private final AudioItem item;
	final Radio107532 outer;

	Radio107532EmptyInfoRunnable(Radio107532 radio107532, AudioItem audioItem)
	{
		outer = radio107532;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resets the stored scroll offset to 0 for the new item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
