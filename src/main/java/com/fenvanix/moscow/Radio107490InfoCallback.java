/*
 * Callback for track info on an audio item. It closes dialog 3, puts the item's title and
 * description and the result's artist, album and year into the activity's info fields, refreshes
 * their views, stops the refresh animation and opens dialog 2.
 */
package com.fenvanix.moscow;

final class Radio107490InfoCallback
    implements InfoCallback
{

    Radio107490InfoCallback(Radio107490 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoDialogState();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, but with empty artist, album and year instead of
        // nulls.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.stopRefreshAnimation();
        outer.showDialog(2);
    }

    final Radio107490 outer;
    final AudioItem item;
}
