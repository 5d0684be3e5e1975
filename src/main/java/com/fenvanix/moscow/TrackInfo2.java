package com.fenvanix.moscow;

/**
 * The stats of a live stream's SHOUTCAST v1 server, as its 7.html page gives them.
 */
public class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Not 0 while the stream is up. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that means "no info".
	 */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the stats line "current,status,peak,max,unique,bitrate,song title" out of the page;
	 * the song title may hold commas.
	 * @return  the stats, or null if the page holds no stats line
	 */
	static TrackInfo2 parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
			return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
