/*
 * Replaces the track info dialog with one filled only from an audio item's title and description,
 * blanking the other track fields and dropping any track-info task.
 */
package com.fenvanix.moscow;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    ShowEmptyTrackInfoRunnable(final Radio107510 radio, final AudioItem item) {
        radio_field = radio;
        item_field = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first; dialog 2 opens last, scrolled to the top, once all fields are
        // set.
        radio_field.removeDialog(3);
        radio_field.trackInfoTask = null;
        radio_field.trackInfoTitle = item_field.title;
        radio_field.trackInfoArtist = "";
        radio_field.trackInfoAlbum = "";
        radio_field.trackInfoYear = "";
        radio_field.trackInfoShoutcast = "";
        radio_field.trackInfoDescription = item_field.description;
        radio_field.trackInfoScrollY = 0;
        radio_field.showingTrackInfo = true;
        radio_field.showDialog(2);
    }

    final AudioItem item_field;

    final Radio107510 radio_field;
}
