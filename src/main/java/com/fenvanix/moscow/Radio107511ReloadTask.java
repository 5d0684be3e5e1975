/*
 * Runnable that shows track info with only the audio item's title and description. It blanks the
 * other fields and resets the scroll, then removes dialog id 3 and shows dialog id 2, which
 * matches the callback's null-result path.
 */
package com.fenvanix.moscow;

final class Radio107511ReloadTask implements Runnable {

  final Radio107511 radio;
  final AudioItem audioItem;
  
  Radio107511ReloadTask(Radio107511 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
  
}
