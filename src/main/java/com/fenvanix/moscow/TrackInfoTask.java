package com.fenvanix.moscow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background. No callback runs once the task is cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/**
	 * Reads the tags of the retriever's file, then releases it.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			return new TrackInfo(retriever);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
