/*
 * Connects a StreamInfoTask to the activity for one AudioItem: a result is shown through
 * showTrackInfo with that item, and a qualifying error overwrites lastBad7Html, so only the latest
 * failure's text is kept.
 */
package com.fenvanix.moscow;

final class Radio107528TrackLoadListener implements StreamInfoTask.ResultListener
{
  final Radio107528 radio;
  final AudioItem item;

  Radio107528TrackLoadListener(Radio107528 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; every other code is ignored.
    if ((code != StreamInfoTask.ERROR_NOT_STATS) && (code != StreamInfoTask.ERROR_REQUEST))
      return;
    this.radio.lastBad7Html = html;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}
