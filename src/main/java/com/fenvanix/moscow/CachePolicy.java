package com.fenvanix.moscow;

import android.os.Environment;

/**
 * When the audio cache may be used: its folder is on the shared storage.
 */
public class CachePolicy
{
	/** True when cached files can be read. */
	public static boolean isCacheAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
			|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** True when files can be downloaded into the cache. */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean canDownload() {
		return isDownloadAllowed();
	}
}
