/*
 * Copies one item's TrackInfo lookup into Radio107524's track fields and swaps dialog 3 for dialog
 * 2.
 */
package com.fenvanix.moscow;

/**
 * Tells the activity to show the track info.
 * 
 * @see TrackInfo
 */
final class Radio107524InfoCallback implements InfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        // Drops the activity's reference to the lookup that has just delivered its result.
        outer.pendingTask = null;
        outer.trackTitle = item.title;
        // A null lookup gives blank artist, album and year. Title and description always come from
        // the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Android's showDialog runs onCreateDialog or onPrepareDialog before returning, so any
        // reading of these fields there sees the values set here.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio107524 outer;
    final AudioItem item;

    Radio107524InfoCallback(Radio107524 radio107524, AudioItem it) {
        outer = radio107524;
        item = it;
    }
}
