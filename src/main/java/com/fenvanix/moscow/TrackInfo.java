/*
 * Copies four tags out of a MediaMetadataRetriever when it is built, turning each null tag into an
 * empty string.
 */
package com.fenvanix.moscow;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is "".
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// When the year tag is missing or empty, the date tag fills the year instead, so a file
		// tagged only with a date still has one.
		this.year = year.isEmpty() ? tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE) : year;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
