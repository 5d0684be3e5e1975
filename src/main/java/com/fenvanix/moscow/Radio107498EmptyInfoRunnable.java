/*
 * Shows the track dialog for an AudioItem without any info lookup: dialog 3 is removed, infoTask
 * is dropped, title and description come from the item, and artist, album, year and shoutcast are
 * set to empty strings so no earlier track's values remain.
 */
package com.fenvanix.moscow;

// Referenced classes of package com.fenvanix.moscow:
//            Radio107498, AudioItem

final class Radio107498EmptyInfoRunnable implements Runnable {

    Radio107498EmptyInfoRunnable(Radio107498 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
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

    final Radio107498 radio;
    final AudioItem item;
}
