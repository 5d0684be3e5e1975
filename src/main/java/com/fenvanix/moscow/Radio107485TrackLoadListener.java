package com.fenvanix.moscow;

final class Radio107485TrackLoadListener implements StreamInfoTask.ResultListener {
    final Radio107485 this$0;
    final AudioItem val$item;

    Radio107485TrackLoadListener(Radio107485 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String justDownloadedHtml, int errorCode) {
        // Only codes -3 and -1 keep the downloaded HTML in lastBadHtml. Any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = justDownloadedHtml;
                return;
            default:
                return;
        }
    }
}
