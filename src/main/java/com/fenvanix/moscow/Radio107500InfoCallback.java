package com.fenvanix.moscow;

final class Radio107500InfoCallback
  implements InfoCallback
{
  final Radio107500 this$0;
  final AudioItem val$item;

  Radio107500InfoCallback(Radio107500 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // With null info, artist, album and year become empty strings. Title and description always
    // come from val$item, and the shoutcast field is always cleared.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // Fields are set before the flag and dialog, so dialog 2 shows current values.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
