/*
 * Listener for one AudioItem. A result goes with that item to outer.showTrackInfo, while errors -3
 * and -1 store the reported filename in outer.lastBadHtml and every other code is ignored.
 */
package com.fenvanix.moscow;

final class TrackLoadCallback implements StreamInfoTask.ResultListener
{
    TrackLoadCallback(Radio107490 outer_this1, AudioItem item1)
    {
        super();
        outer = outer_this1;
        item = item1;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String parseErrorFilename1, int errorCode)
    {
        switch(errorCode)
        {
        case -2:
        case 0:
        case 2:
        default:
            return;

        case -3:
        case -1:
            outer.lastBadHtml = parseErrorFilename1;
            break;
        }
    }

    final Radio107490 outer;
    final AudioItem item;
}
