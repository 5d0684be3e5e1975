package com.fenvanix.moscow;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	
	ShowTrackInfoCallback(Radio107521 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio107521 radio;
	
	private final AudioItem item;
	
	/**
	 * Fields are set before updateTrackInfoViews so the views show this item. A null info blanks
	 * artist, album and year rather than keeping the previous track's values.
	 */
	@Override
	public final void onInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.clearLoadingState();
		radio.showDialog(2);
	}
}
