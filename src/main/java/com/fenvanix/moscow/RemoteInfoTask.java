/*
 * Reads tags from the first URL through MediaMetadataRetriever and readTags, always releases the
 * retriever, and hands the result or null to the InfoCallback in onPostExecute.
 */
package com.fenvanix.moscow;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final InfoCallback callback;

	public RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An unreadable URL or an empty urls array throws a RuntimeException here, and the
			// task then yields null.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
