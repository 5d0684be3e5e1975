/*
 * When run, shows dialog 2 for one item with no fetched metadata: dialog 3 goes, currentTask is
 * cleared, title and description come from the item, the other fields are blanked and the scroll
 * goes back to the top.
 */
package com.fenvanix.moscow;

final class Radio107494EmptyInfoRunnable implements Runnable {
    final AudioItem targetItem;
    final Radio107494 owner;

    Radio107494EmptyInfoRunnable(Radio107494 radioStreamer, AudioItem item) {
        owner = radioStreamer;
        targetItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = targetItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = targetItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
