package com.fenvanix.moscow;

final class Radio107500InfoCallback
  implements InfoCallback
{
  final Radio107500 radio;
  final AudioItem item;

  Radio107500InfoCallback(Radio107500 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // With null info, artist, album and year become empty strings. Title and description always
    // come from item, and the shoutcast field is always cleared.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // Fields are set before the flag and dialog, so dialog 2 shows current values.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
