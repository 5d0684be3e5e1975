package com.fenvanix.moscow;

/**
 * Receives the track info result for an audio item, or keeps the received HTML when the lookup fails.
 */
  final class Radio107488TrackLoadListener implements StreamInfoTask.ResultListener {
      final Radio107488 owner;
      final AudioItem   item;

      Radio107488TrackLoadListener(Radio107488 outer, AudioItem audioItem) {
          this.owner = outer;
          this.item = audioItem;
      }

      @Override
      public final void onResult(TrackInfo2 trackInfo2) {
          // A successful lookup is handed back to the owner together with the item it belongs to.
          this.owner.showTrackInfoDialog(this.item, trackInfo2);
      }

      @Override
      public final void onError(String html, int status) {
          // Only statuses -3 and -1 keep the received HTML. Other errors are ignored here.
          if (status == StreamInfoTask.ERROR_NOT_STATS ||
              status == StreamInfoTask.ERROR_REQUEST) {
              this.owner.lastBadHtml = html;
          }
      }
  }
