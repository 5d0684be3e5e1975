/*
 * Copies a TrackInfo result for one AudioItem into radio's track info fields. Dialog 3 is closed
 * and pendingTask cleared first, and dialog 2 is opened only after every field is set.
 */
package com.fenvanix.moscow;

final class Radio107508InfoCallback
  implements InfoCallback
{
  final Radio107508 radio;
  final AudioItem item;

  Radio107508InfoCallback(Radio107508 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty, while title, description and the emptied
    // shoutcast do not depend on it.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Runs after every field is set, and showDialog(2) comes last.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
