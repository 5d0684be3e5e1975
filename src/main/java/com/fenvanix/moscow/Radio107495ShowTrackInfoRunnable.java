/*
 * Fills the activity's track-info fields from one AudioItem alone and opens dialog 2, giving the
 * same result that InfoCallbackImpl gives for a null TrackInfo.
 */
package com.fenvanix.moscow;

final class Radio107495ShowTrackInfoRunnable
        implements Runnable {
    Radio107495ShowTrackInfoRunnable(Radio107495 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blank.
        radio.removeDialog(3);
        // Clears trackInfoTask and resets trackInfoScrollY to 0 before the dialog opens, matching
        // the callback path.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107495 radio;
    final AudioItem item;
}
