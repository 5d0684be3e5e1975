package com.fenvanix.moscow;

final class ShowTrackInfoCallback implements InfoCallback {
	
	ShowTrackInfoCallback(Radio107521 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio107521 radio;
	
	private final AudioItem item;
	
	/**
	 * Fields are set before the dialog is shown so it shows this item. A null info blanks
	 * artist, album and year rather than keeping the previous track's values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		
		radio.trackTitle = item.title;
		if(info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
