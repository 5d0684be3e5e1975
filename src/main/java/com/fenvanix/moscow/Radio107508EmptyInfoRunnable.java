/*
 * Fills radio's track fields for one item from its title and description only, blanks the rest,
 * then replaces dialog 3 with dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107508EmptyInfoRunnable
  implements Runnable
{
  final Radio107508 radio;
  final AudioItem item;

  Radio107508EmptyInfoRunnable(Radio107508 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // trackInfoScrollY is reset to 0 for each item, so no scroll position carries over from an
    // earlier one.
    radio.trackInfoScrollY = 0;
    // Set before the dialog opens, as in the info callback.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
