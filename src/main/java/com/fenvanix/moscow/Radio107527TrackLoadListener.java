/*
 * Sends a StreamInfoTask outcome for one item to Radio107527. A result goes to showTrackInfo, and
 * a request or no-stats failure is kept in lastBadUrl.
 */
package com.fenvanix.moscow;

final class Radio107527TrackLoadListener
	implements StreamInfoTask.ResultListener
{

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		// StreamInfoTask calls onResult after any onError, with TrackInfo2.empty() in place of a
		// missing result.
		radio.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int code)
	{
		// remember the url that failed for these error codes
		if (code == StreamInfoTask.ERROR_NOT_STATS || code == StreamInfoTask.ERROR_REQUEST)
			radio.lastBadUrl = url;
	}

	final Radio107527 radio;
	final AudioItem item;

	Radio107527TrackLoadListener(Radio107527 radio107527, AudioItem audioItem)
	{
		radio = radio107527;
		item = audioItem;
	}
}
