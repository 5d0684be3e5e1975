/*
 * Copies one item's TrackInfo lookup into Radio107528's track-info fields, then replaces dialog 3
 * with dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107528InfoCallback
  implements InfoCallback
{
  final Radio107528 radio;
  final AudioItem item;

  Radio107528InfoCallback(Radio107528 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Android's removeDialog forgets managed dialog 3, so a later showDialog(3) builds it anew.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null lookup gives blank artist, album and year. Title and description always come from the
    // item.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
