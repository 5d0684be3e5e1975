/*
 * Fills Radio107498's track fields from a finished info lookup, then shows dialog 2. Dialog 3 is
 * removed and infoTask cleared before any field changes. Title and description always come from
 * the AudioItem, while artist, album and year come from the TrackInfo when one is given. The
 * shoutcast field is cleared in every case.
 */
package com.fenvanix.moscow;

// Referenced classes of package com.fenvanix.moscow:
//            InfoCallback, Radio107498, TrackInfo, AudioItem

final class Radio107498InfoCallback implements InfoCallback {

    Radio107498InfoCallback(Radio107498 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio107498 radio;
    final AudioItem item;
}
