/*
 * Runnable that closes dialog 3 and clears trackInfoTask, then takes the title and description
 * from item and sets artist, album, year and shoutcast empty. It resets the scroll to 0 and opens
 * dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107500EmptyInfoRunnable
  implements Runnable
{
  final Radio107500 radio;
  final AudioItem item;

  Radio107500EmptyInfoRunnable(Radio107500 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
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
}
