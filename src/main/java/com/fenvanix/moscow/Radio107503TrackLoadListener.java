/*
 * Relays StreamInfoTask outcomes for one AudioItem to radio. Results go to showTrackInfo with
 * item, and errors of the two listed kinds are stored in lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107503TrackLoadListener implements StreamInfoTask.ResultListener {
  final Radio107503 radio;
  final AudioItem item;
  
  Radio107503TrackLoadListener(Radio107503 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 result) {
    radio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int resultCode) {
    switch (resultCode) {
      case StreamInfoTask.ERROR_REQUEST:
      case StreamInfoTask.ERROR_NOT_STATS:
        // Falls through into default, which just returns.
        radio.lastBadHtml = html;
      default:
        return;
    }
  }
}
