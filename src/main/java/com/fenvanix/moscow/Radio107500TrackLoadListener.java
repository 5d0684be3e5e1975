package com.fenvanix.moscow;

final class Radio107500TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Radio107500 radio;
  final AudioItem item;

  Radio107500TrackLoadListener(Radio107500 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int resultCode)
  {
    switch (resultCode)
    {
    default:
      return;
    // Both codes fall out of the switch to the assignment below. Every other code returns without
    // storing html.
    case StreamInfoTask.ERROR_NOT_STATS:
    case StreamInfoTask.ERROR_REQUEST:
    }
    radio.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    // The info is passed on together with the item this listener was created with.
    radio.showTrackInfo(item, trackInfo);
  }
}
