/*
 * For one AudioItem, closes dialog 3, clears trackInfoTask and loads the track fields in an order
 * that leaves showDialog(2) last, with showingTrackInfo already true.
 */
package com.fenvanix.moscow;

final class Radio107528EmptyInfoRunnable
  implements Runnable
{
  final Radio107528 radio;
  final AudioItem item;

  Radio107528EmptyInfoRunnable(Radio107528 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This gives the same result as onTrackInfo with no track info.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Each item starts at the top, with the scroll back at 0.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
