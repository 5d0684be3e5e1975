package com.fenvanix.moscow;

import android.app.PendingIntent;

/**
 * Keeps downloaded audio: which addresses are in the cache, their files and their states.
 */
public interface CacheLoader
{
	/**
	 * Told of every change of an entry.
	 */
	interface ChangeListener {
		void setStatus(String key, CacheItem.CacheState status);
	}

	/** Stores the playback position of the entry. */
	void updateProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	void setAvailable(String key, boolean available);

	boolean deleteCachedFile(String key);

	/** True when the entry's file is downloaded. */
	boolean isCached(String key);

	/** True when there is an entry. */
	boolean isTracked(String key);

	CacheItem getItem(String key);

	/** The file of an entry, or the path of a file name in the cache's folder. */
	String getFilePath(String key);

	boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String key);

	void cancelDownload(String key);

	/** Makes the named cache file the current one. */
	void selectFile(String filename);
}
