package com.fenvanix.moscow;

final class Radio107485EmptyInfoRunnable implements Runnable {
    final Radio107485 this$0;
    final AudioItem val$item;

    Radio107485EmptyInfoRunnable(Radio107485 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as the InfoCallback path with null info.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Metadata fields are cleared so values from an earlier track do not show.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
