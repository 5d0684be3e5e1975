/*
 * Track-info callback for the radio screen. When a result arrives, it fills the screen's
 * track-info fields from the audio item and from the result, or with empty strings if the result
 * is null. It then removes dialog id 3 and shows dialog id 2.
 */
package com.fenvanix.moscow;

final class Radio107511InfoCallback implements InfoCallback {

  final Radio107511 radio;
  final AudioItem audioItem;
  
  Radio107511InfoCallback(Radio107511 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result leaves the artist, album and year as empty strings, never null.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    // The fields are filled before the dialog is shown, which reads them.
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
  
}
