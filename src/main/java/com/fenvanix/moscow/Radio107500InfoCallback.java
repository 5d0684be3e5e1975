package com.fenvanix.moscow;

final class Radio107500InfoCallback
  implements TrackInfoCallback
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
    // Dialog 3 is removed and the loading dialog dismissed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio107500.dismissLoadingDialog(this$0);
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
    Radio107500.refreshTrackInfoViews(this$0);
    // Fields are set and views refreshed before the flag and dialog, so dialog 2 shows current
    // values.
    this$0.showingTrackInfo = true;
    Radio107500.updateTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
