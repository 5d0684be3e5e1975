/*
 * Relays StreamInfoTask outcomes for one AudioItem to radio. A loaded TrackInfo2 goes to
 * showTrackInfo along with item, and an error string is kept in lastBadHtml only for
 * ERROR_NOT_STATS or ERROR_REQUEST.
 */
package com.fenvanix.moscow;

final class Radio107498TrackLoadListener implements StreamInfoTask.ResultListener {
  
  Radio107498TrackLoadListener(Radio107498 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String result, int resultCode) {
    switch(resultCode) {
        case StreamInfoTask.ERROR_NOT_STATS: 
        case StreamInfoTask.ERROR_REQUEST: 
          radio.lastBadHtml = result; 
        break;
    }
  }
  
  final Radio107498 radio;
  final AudioItem item;

}
