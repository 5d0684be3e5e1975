package com.fenvanix.moscow;

final class TrackInfoFallback
    implements Runnable
{


	TrackInfoFallback(Radio107490 outer_this1, AudioItem item1)
    {
        super();
        outer = outer_this1;
        item = item1;
    }

    @Override
    public final void run()
    {
        // Gives the same dialog as Radio107490InfoCallback with no track info. Only title and
        // description come from the item; the other fields are blanked.
        outer.removeDialog(3);
        outer.clearTrackInfoDialogState();
        outer.stopRefreshAnimation();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio107490 outer;
    final AudioItem item;
}
