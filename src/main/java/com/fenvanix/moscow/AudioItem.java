package com.fenvanix.moscow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote audio file or a file among the app's assets.
 * Items are made by the playlist's expander and loader and never change afterwards.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, named in a station's track types array by the constant's name in any
	 * case. A playlist entry lists live streams and is replaced by them when the playlist is
	 * expanded.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		public boolean isLiveStream() {
			return isLive();
		}

		/**
		 * Unknown or missing tokens read as a remote file.
		 */
		static TrackType parse(String token) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(token == null ? "" : token.trim())) {
					return type;
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE, "", "", "", "", "", "");

	/** The address of the track, or the asset's file name. */
	public final String url;
	/** The same as url. */
	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	public AudioItem(TrackType type, String url, String title, String description,
			String artist, String album, String year) {
		this.type = type;
		this.url = url;
		this.uri = url;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * The shared placeholder item, never the same as a real one.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY
			&& (url == null ? other.url == null : url.equals(other.url));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True for a web address, which share texts append.
	 */
	public boolean hasUrl() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * True for a remote file that can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE && hasUrl();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
