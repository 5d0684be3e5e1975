/*
 * Receives StreamInfoTask results for one audio item. A result goes straight to showTrackInfo. For
 * the two error codes below, the returned HTML is kept in lastBadHtml; any other code is ignored.
 */
package com.fenvanix.moscow;

final class Radio107511TrackLoadListener
implements StreamInfoTask.ResultListener {

  final Radio107511 radio;
  final AudioItem audioItem;
  
  Radio107511TrackLoadListener(Radio107511 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo) {
    this.radio.showTrackInfo(this.audioItem, trackInfo);
  }

  @Override
  public final void onError(String html, int error) {
    switch (error) {
    case StreamInfoTask.ERROR_NOT_STATS:
    case StreamInfoTask.ERROR_REQUEST:
      this.radio.lastBadHtml = html;
      break;
    }
  }
  
}
