/*
 * Routes a StreamInfoTask outcome for one item to Radio107532. A result goes to showTrackInfo, and
 * a request or no-stats failure goes to lastBadHtml.
 */
package com.fenvanix.moscow;

final class Radio107532TrackLoadListener implements StreamInfoTask.ResultListener {

	private final AudioItem item;
	final Radio107532 outer;

	Radio107532TrackLoadListener(Radio107532 radio107532, AudioItem audioItem)
	{
		outer = radio107532;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int error)
	{
		// The stored value is the stream's address. Timeouts are not recorded.
		if (error == StreamInfoTask.ERROR_NOT_STATS || error == StreamInfoTask.ERROR_REQUEST)
		{
			outer.lastBadHtml = badHtml;
		}
	}
}
