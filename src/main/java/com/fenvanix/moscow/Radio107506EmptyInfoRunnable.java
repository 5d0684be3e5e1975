/*
 * Runnable that closes dialog 3 and clears trackInfoTask, then fills radio's track info with
 * item's title and description and empty artist, album, year and shoutcast. It resets the scroll
 * to 0 and opens dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107506EmptyInfoRunnable implements Runnable
{
    final Radio107506 radio;
    final AudioItem item;
    
    Radio107506EmptyInfoRunnable(final Radio107506 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        final Radio107506 radio = this.radio;
        final int n = 3;
        radio.removeDialog(n);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // n - 1 is 3 - 1, so this opens dialog 2.
        this.radio.showDialog(n - 1);
    }
}
