package com.fenvanix.moscow;

/**
 * One entry of the audio cache. Only AudioCacheMap changes it.
 */
public class CacheItem
{
	/**
	 * Download states, set by the cache, and play states, set by the stations for their rows.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		STREAMING, PLAYING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem("", "");

	/** The address of the audio. */
	public final String key;
	/** The file's name in the cache's folder. */
	public String fileName;
	public CacheState state = CacheState.NONE;
	/** True while the file is downloaded and present. */
	public boolean available;
	/** The stored playback position. */
	public int progress;
	String tempPath = "";

	CacheItem(String key, String fileName) {
		this.key = key;
		this.fileName = fileName;
	}

	/**
	 * The entry of an address that the cache does not track.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
