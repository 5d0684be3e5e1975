/*
 * Fills the radio's track-info fields from the returned info and the item, then swaps dialog 3 for
 * dialog 2 and clears trackInfoTask.
 */
package com.fenvanix.moscow;

final class InfoCallbackListener implements InfoCallback {
  final Radio107503 radio;
  final AudioItem item;
  
  InfoCallbackListener(Radio107503 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      // A null info blanks artist, album and year, so values from an earlier track never show.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
