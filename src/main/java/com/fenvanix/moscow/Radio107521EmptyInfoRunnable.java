/*
 * Closes dialog 3, clears the activity's task reference, fills its track fields from this item
 * with artist, album, year and shoutcast blank, resets the scroll to 0 and shows dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107521EmptyInfoRunnable implements Runnable {
	
	Radio107521EmptyInfoRunnable(Radio107521 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio107521 radio;
	
	private final AudioItem item;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
