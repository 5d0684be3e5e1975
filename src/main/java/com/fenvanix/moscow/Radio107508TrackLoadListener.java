/*
 * Passes a StreamInfoTask outcome for one item to Radio107508: a result goes to showTrackInfo, and
 * a request or no-stats failure stores the stream address in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107508TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Radio107508 radio;
  final AudioItem item;

  Radio107508TrackLoadListener(Radio107508 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode) {
    case StreamInfoTask.ERROR_NOT_STATS:
    case StreamInfoTask.ERROR_REQUEST:
      radio.lastBadHtml = html;
    // The timeout case is reached here but records nothing, so lastBadHtml keeps its earlier
    // value.
    case StreamInfoTask.ERROR_TIMEOUT:
    }
  }
}
