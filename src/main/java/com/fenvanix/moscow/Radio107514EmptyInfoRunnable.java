package com.fenvanix.moscow;

final class Radio107514EmptyInfoRunnable
implements
    Runnable
{
    final Radio107514 radio;

    final AudioItem item;

    Radio107514EmptyInfoRunnable(Radio107514 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // close the loading dialog
        radio.removeDialog(3);

        // The fields are filled from the item only. Artist, album, year and shoutcast stay blank
        // because no lookup result is used here.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        // The flag is set before showDialog, as in Radio107514InfoCallback.
        radio.showingTrackInfo = true;

        // show the track info dialog
        radio.showDialog(2);
    }
}
