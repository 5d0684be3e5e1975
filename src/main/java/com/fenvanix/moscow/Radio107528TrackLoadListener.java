package com.fenvanix.moscow;

final class Radio107528TrackLoadListener implements StreamInfoTask.ResultListener
{
  final Radio107528 this$0;
  final AudioItem val$item;

  Radio107528TrackLoadListener(Radio107528 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; every other code is ignored.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastBad7Html = html;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
}
