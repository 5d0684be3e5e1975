package com.fenvanix.moscow;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shared by a station and AudioService. Playlists
 * are made by a {@link PlaylistExpander} or read back by a {@link PlaylistLoader}.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Why the playlist moves on: the user asked, or the current track came to its end.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	private static final Random random = new Random();

	/** The class name of the station that owns the playlist. */
	public String id = "";
	/** The station's folder among the assets. */
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Kept current by AudioService while it plays this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String description = "";
	public String author = "";
	public String image = "";

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/**
	 * Kept for the stations' calls before they compare playlists; there is no shared state to set
	 * up.
	 */
	public static void prepare() {
	}

	/**
	 * True when some track of the station is a playlist to fetch, so that the station's playlist
	 * goes through its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		try {
			Resources resources = context.getResources();
			String[] types = resources.getStringArray(trackTypesResId);
			String[] files = resources.getStringArray(filesResId);
			for (int i = 0; i < types.length && i < files.length; i++) {
				if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// No arrays: nothing to expand.
		}
		return false;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first item with this address, or -1.
	 */
	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url != null && items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The address of item index, the key of its cached file; null for an invalid index.
	 */
	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	/**
	 * Moves to the next track as the shuffle and repeat modes say. At the end of a track the
	 * single-track repeat keeps it; past the last track only the all-tracks repeat wraps.
	 * @return  true if there is a track to play
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track; before the first track only the all-tracks repeat wraps.
	 * @return  true if there is a track to play
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	private boolean shuffle() {
		if (items.size() == 1) {
			currentIndex = 0;
			return true;
		}
		int next = random.nextInt(items.size() - 1);
		currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
		return true;
	}

	/**
	 * True for a playlist of the same station, whether or not it is this very object.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * True only for this very object.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	private static String string(String[] values, int index) {
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	/**
	 * Builds a playlist from a station's track arrays. Tracks of type PLAYLIST are fetched and
	 * replaced by the live streams that they list; that needs the network, so it runs on a worker
	 * thread and can be cancelled from another one.
	 */
	public static class PlaylistExpander
	{
		public String id = "";
		/** The folder of the station's assets. */
		public String path = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description = "";
		public String author = "";
		public String image = "";

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.path = folder;
		}

		/**
		 * Adds one track per entry of the four arrays, fetching nothing.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(AudioItem.TrackType.parse(string(types, i)), files[i],
					string(titles, i), string(descriptions, i), "", "", ""));
			}
			return this;
		}

		/**
		 * Adds the tracks after those already added. A playlist entry is fetched and each stream
		 * it lists becomes a live track with the entry's title and description. A failed fetch
		 * makes build return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(string(types, i));
					if (type != AudioItem.TrackType.PLAYLIST) {
						items.add(new AudioItem(type, files[i], string(titles, i),
							string(descriptions, i), "", "", ""));
						continue;
					}
					for (String stream : fetchStreams(files[i])) {
						items.add(new AudioItem(AudioItem.TrackType.LIVE, stream, string(titles, i),
							string(descriptions, i), "", "", ""));
					}
				}
			} catch (IOException e) {
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Reads an M3U or PLS playlist: every address in it, in order.
		 */
		private List<String> fetchStreams(String url) throws IOException {
			List<String> streams = new ArrayList<String>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.matches("(?i)file\\d+=.*")) {
						line = line.substring(line.indexOf('=') + 1).trim();
					}
					if (line.startsWith("http://") || line.startsWith("https://")) {
						streams.add(line);
					}
				}
			} finally {
				connection.disconnect();
			}
			if (streams.isEmpty() && !cancelled) {
				throw new IOException("No streams in " + url);
			}
			return streams;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * The playlist, or null if expanding failed.
		 */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.folder = path;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.image = image;
			return playlist;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's private storage and reads it back: first the
	 * file with its timestamp (load), then, once the caller has checked its age, the playlist
	 * (getPlaylist). A cancel set by another thread is never overwritten.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private synchronized void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the file.
		 * @throws FileNotFoundException  if there is no such file
		 * @throws IOException  if it cannot be read or is not a playlist
		 */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.LOADING);
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					text.append(line).append('\n');
				}
				json = new JSONObject(text.toString());
				File file = context.getFileStreamPath(filename);
				timestamp = json.optLong("timestamp", file.lastModified());
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * The playlist of the loaded file.
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")),
						item.getString("url"), item.optString("title"), item.optString("description"),
						item.optString("artist"), item.optString("album"), item.optString("year")));
				}
				Playlist result = new Playlist(items);
				result.id = json.getString("id");
				result.folder = json.optString("folder");
				result.source = PlaylistSource.valueOf(json.getString("source"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.description = json.optString("description");
				result.author = json.optString("author");
				result.image = json.optString("image");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the time now.
		 */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.SAVING);
			OutputStream out = null;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("type", item.type.name()).put("url", item.url)
						.put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				timestamp = System.currentTimeMillis();
				JSONObject saved = new JSONObject().put("id", playlist.id)
					.put("folder", playlist.folder).put("source", playlist.source.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("description", playlist.description).put("author", playlist.author)
					.put("image", playlist.image).put("timestamp", timestamp).put("items", array);
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(saved.toString().getBytes("UTF-8"));
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}
	}
}
