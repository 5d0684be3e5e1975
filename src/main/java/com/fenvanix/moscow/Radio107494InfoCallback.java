/*
 * Opens dialog 2 once the TrackInfo for one item arrives: dialog 3 goes, currentTask is cleared,
 * title and description come from the item, and the scroll goes back to the top.
 */
package com.fenvanix.moscow;

final class Radio107494InfoCallback implements InfoCallback {
    final AudioItem targetItem;
    final Radio107494 owner;

    Radio107494InfoCallback(Radio107494 activity, AudioItem item) {
        owner = activity;
        targetItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = targetItem.title;
        // A null result still opens the dialog, with artist, album and year blank; the shoutcast
        // field is blank in both cases.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = targetItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
