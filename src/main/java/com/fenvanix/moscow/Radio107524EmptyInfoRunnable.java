package com.fenvanix.moscow;

/**
 * Tells the activity to show the track info.
 */
final class Radio107524EmptyInfoRunnable implements Runnable {
    Radio107524EmptyInfoRunnable(Radio107524 radio107524, AudioItem audioItem) {
        outer = radio107524;
        item = audioItem;
    }

    final Radio107524 outer;
    final AudioItem item;

    @Override
    public final void run() {
        // Unlike TrackInfoListener, prepareTrackInfoDialog runs here before the track fields are
        // filled. Artist, album, year and comment are always blank.
        outer.removeDialog(3);

        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackShoutcast = item.shoutcast;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
