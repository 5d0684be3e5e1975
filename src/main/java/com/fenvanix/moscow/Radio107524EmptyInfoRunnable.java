/*
 * Closes dialog 3, clears the activity's pendingTask, fills the track fields from this item with
 * shoutcast blank too and the scroll at 0, then sets showingTrackInfo before calling
 * showDialog(2).
 */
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
        // Artist, album and year are always blank.
        outer.removeDialog(3);

        outer.pendingTask = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;

        // The flag is already true by the time showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
