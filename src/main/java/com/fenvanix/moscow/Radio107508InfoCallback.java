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
  public final void onInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // With no info the fields are blanked so nothing from an earlier track remains.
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
    // Runs after every field is set so the controls show the new values, and showDialog(2) comes
    // last.
    radio.refreshTrackInfoControls();
    radio.showingTrackInfo = true;
    radio.resetRefreshState();
    radio.showDialog(2);
  }
}
