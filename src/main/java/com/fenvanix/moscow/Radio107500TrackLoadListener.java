package com.fenvanix.moscow;

final class Radio107500TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Radio107500 this$0;
  final AudioItem val$item;

  Radio107500TrackLoadListener(Radio107500 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // Both codes fall out of the switch to the assignment below. Every other code returns without
    // storing paramString.
    case -3:
    case -1:
    }
    this$0.lastBadHtml = paramString;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    // The info is passed on together with the item this listener was created with.
    this$0.showTrackInfo(val$item, paramTrackInfo2);
  }
}
