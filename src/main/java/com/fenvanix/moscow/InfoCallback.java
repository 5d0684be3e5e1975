package com.fenvanix.moscow;

/**
 * Receives the tags of a file on the main thread; null when they could not be read.
 */
public interface InfoCallback
{
	void onTrackInfo(TrackInfo info);
}
