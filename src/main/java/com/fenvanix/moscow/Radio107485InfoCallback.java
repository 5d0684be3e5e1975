/*
 * Takes the result of a tag lookup for one item and copies it into the station's track-info
 * fields: title and description always come from the item, artist, album and year from the tags.
 * The station's info task is then cleared, dialog 3 removed and dialog 2 shown.
 */
package com.fenvanix.moscow;

final class Radio107485InfoCallback implements InfoCallback {
    final Radio107485 radio;
    final AudioItem item;

    Radio107485InfoCallback(Radio107485 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null info still opens the dialog.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
