package com.fenvanix.moscow;

final class Radio107500EmptyInfoRunnable
  implements Runnable
{
  final Radio107500 this$0;
  final AudioItem val$item;

  Radio107500EmptyInfoRunnable(Radio107500 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // No track info is available here, so only the item's title and description are shown.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
