package com.fenvanix.moscow;

/**
 * Shows the track dialog with only the item's own title and description.
 */
final class Radio107491EmptyInfoRunnable implements Runnable {
	final Radio107491 radio;
	final AudioItem item;

	Radio107491EmptyInfoRunnable(final Radio107491 radio, final AudioItem item) {
        super();
        this.radio       = radio;
        this.item        = item;		
	}

	@Override
	public final void
	run() {
        // Dialog 3: loading, dialog 2: track info
        radio.removeDialog(3);
	   	 radio.pendingTask = null;
	   	 radio.trackTitle       = item.title;
	   	 // Only the title and description come from the item; everything else is blank.
	   	 radio.trackArtist      = "";
	   	 radio.trackAlbum       = "";
	   	 radio.trackYear        = "";
	   	 radio.trackShoutcast   = "";
	   	 radio.trackDescription = item.description;

		 radio.trackInfoScrollY = 0;
	   	 radio.showingTrackInfo = true;
	   	 radio.showDialog(2);
    }
}
