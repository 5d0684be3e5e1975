/*
 * Fills radio's track fields for one item with no lookup result, then opens dialog 2. Title and
 * description come from the item, and every other text field becomes empty.
 */
package com.fenvanix.moscow;

final class Radio107503EmptyInfoRunnable implements Runnable {
  final Radio107503 radio;
  final AudioItem item;
  
  Radio107503EmptyInfoRunnable(Radio107503 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // The flag is set after every field and before showDialog(2).
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
