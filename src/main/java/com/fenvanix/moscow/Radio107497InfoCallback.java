/*
 * Loads a TrackInfo result for one AudioItem into radio. Dialog 3 is closed and the request ended
 * first. Artist, album and year come from the result, while title and description come from item
 * and shoutcast is emptied. The fields are applied, radio is refreshed, and dialog 2 is opened.
 */
package com.fenvanix.moscow;

final class Radio107497InfoCallback implements InfoCallback {
	final AudioItem item;
	final Radio107497 radio;

	Radio107497InfoCallback(Radio107497 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Track information has been loaded.
     * 
     * @param trackInfo
     *            the track information object
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dismiss dialog
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshState();
        // show track information dialog
        radio.showDialog(2);
    }
}
