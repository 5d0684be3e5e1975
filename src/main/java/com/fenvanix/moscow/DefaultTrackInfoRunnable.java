package com.fenvanix.moscow;

/**
    * Runnable that displays only the information present in the audio item.
    */
final class DefaultTrackInfoRunnable implements Runnable {

	final Radio107512 radio;
	final AudioItem item;
	
	/**
	 * Construct with specified data.
	 * @param radio  The parent object
	 * @param item  The audio item
	 */
	DefaultTrackInfoRunnable(Radio107512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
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
} // DefaultTrackInfoRunnable
