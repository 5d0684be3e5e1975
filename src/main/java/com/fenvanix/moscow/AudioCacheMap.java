package com.fenvanix.moscow;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of the audio cache by address, with the files in its folder. It is shared by the
 * cache service and its loader, saver and updater threads, so every member is synchronized.
 * Every change is told to the change listener; a file that the map deletes itself is told to the
 * delete listener.
 */
public class AudioCacheMap
{
	/** The map that stands for no map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FORMAT_VERSION = 1;

	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	DeleteListener deleteListener;
	CacheLoader.ChangeListener changeListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder of the cached files, in the app's folder on the shared storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.fenvanix.moscow/files/Music").getAbsolutePath();
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Sets the entry's state, making the entry if there is none.
	 */
	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		changed(key);
	}

	public void setAvailable(String key, boolean available) {
		synchronized (this) {
			item(key).available = available;
		}
		changed(key);
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			item(key).progress = progress;
		}
		changed(key);
	}

	public synchronized String getTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	/**
	 * The file of a tracked address; otherwise an absolute path as it is, and any other name in
	 * the cache's folder.
	 */
	public synchronized String getFilePath(String keyOrName) {
		CacheItem item = items.get(keyOrName);
		String name = item != null ? item.fileName : keyOrName;
		return name.startsWith("/") ? name : getDirectory() + "/" + name;
	}

	/**
	 * Takes the entries of another map. Where both have an entry, a download under way wins, then
	 * a downloaded file; a second file of the same address is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<String> changedKeys = new ArrayList<String>();
		List<String[]> dropped = new ArrayList<String[]>();
		synchronized (other) {
			synchronized (this) {
				for (CacheItem theirs : other.items.values()) {
					CacheItem ours = items.get(theirs.key);
					if (ours != null && rank(ours) >= rank(theirs)) {
						if (!ours.fileName.equals(theirs.fileName)) {
							dropped.add(new String[] {theirs.key, getFilePath(theirs.fileName)});
						}
						continue;
					}
					if (ours != null && !ours.fileName.equals(theirs.fileName)) {
						dropped.add(new String[] {ours.key, getFilePath(ours.fileName)});
					}
					CacheItem copy = new CacheItem(theirs.key, theirs.fileName);
					copy.state = theirs.state;
					copy.available = theirs.available;
					copy.progress = theirs.progress;
					items.put(copy.key, copy);
					changedKeys.add(copy.key);
				}
			}
		}
		for (String[] file : dropped) {
			File path = new File(file[1]);
			if (path.exists() && deleteListener != null) {
				deleteListener.onDelete(file[0], file[1], path.delete());
			}
		}
		for (String key : changedKeys) {
			changed(key);
		}
	}

	private static int rank(CacheItem item) {
		return item.state == CacheItem.CacheState.QUEUED
			|| item.state == CacheItem.CacheState.DOWNLOADING ? 2 : item.available ? 1 : 0;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key, fileNameFor(key));
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A file name after the address's last segment, made unique within the map.
	 */
	private String fileNameFor(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
			.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty()) {
			name = "audio";
		}
		for (CacheItem item : items.values()) {
			if (item.fileName.equals(name)) {
				int dot = name.lastIndexOf('.');
				String hash = "_" + Integer.toHexString(key.hashCode());
				return dot > 0 ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
			}
		}
		return name;
	}

	private void changed(String key) {
		CacheLoader.ChangeListener listener = changeListener;
		if (listener != null) {
			listener.setStatus(key, getState(key));
		}
	}

	/**
	 * Writes the entries into the app's private file, whole or not at all: the format's version,
	 * their count, then per entry its address, file name, state, availability and playback
	 * position.
	 */
	synchronized void write(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			out.writeInt(FORMAT_VERSION);
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.key);
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.available);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to replace " + file);
		}
	}

	/**
	 * Reads a map written by write.
	 * @throws java.io.FileNotFoundException  if there is no such file
	 * @throws IOException  if the file is not a cache map
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
			new FileInputStream(context.getFileStreamPath(filename))));
		try {
			if (in.readInt() != FORMAT_VERSION) {
				throw new IOException("Not an audio cache file: " + filename);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.available = in.readBoolean();
				item.progress = in.readInt();
				map.items.put(item.key, item);
			}
			return map;
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
