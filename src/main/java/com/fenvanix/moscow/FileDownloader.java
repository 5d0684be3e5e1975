/*
 * Each start command records the request's timestamp for its address, clears any earlier cancel
 * mark and queues the download on a worker thread, while a cancel command only sets a mark that
 * the worker checks before writing each buffer. The worker reports every step as a local broadcast
 * named BROADCAST plus the event, carrying the starting intent's extras. A counter of queued
 * downloads stops the service once it drops to zero.
 */
package com.fenvanix.moscow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another into the paths it is given, through a ".part" file that is
 * renamed once complete. Each download ends in exactly one of DOWNLOADED, CANCELLED and ERROR; a
 * cancel takes effect while the download runs.
 */
public class FileDownloader extends Service
{
	static final String ACTION_CANCEL = "com.fenvanix.moscow.FileDownloader.action.CANCEL";
	/**
	 * Events appended to this prefix are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR.
	 */
	static final String BROADCAST = "com.fenvanix.moscow.FileDownloader.broadcast.";
	static final String EXTRA = "com.fenvanix.moscow.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * With one thread, queued downloads run in the order their start commands arrived.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** When each address's download was asked for; a cancel older than that is ignored. */
	private final Map<String, Long> started = new ConcurrentHashMap<String, Long>();
	private final Map<String, Boolean> cancelled = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Queued or running downloads; guarded by this object's monitor, as is lastStartId.
	 */
	private int running;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		synchronized (this) {
			lastStartId = startId;
		}
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			Long start = started.get(key);
			// A missing timestamp reads as 0. For a start stamped 1000, a cancel stamped 900
			// belongs to an earlier request and is ignored, while one stamped 1000 or later marks
			// the address; an address never started is ignored.
			if (start != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) >= start) {
				cancelled.put(key, true);
			}
			return START_NOT_STICKY;
		}
		started.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		// Without this, a mark left by an earlier request for the same address would stop the new
		// download at its first buffer.
		cancelled.remove(key);
		synchronized (this) {
			running++;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				finished();
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Called on the worker thread after each download, stopSelf(int) is ignored by the platform if
	 * a newer start id has arrived since.
	 */
	private synchronized void finished() {
		if (--running == 0) {
			stopSelf(lastStartId);
		}
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent start) {
		String key = start.getStringExtra(EXTRA + "FROM_URI");
		String path = start.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path);
		// Without OVERWRITE, an existing file counts as done and nothing is fetched.
		if (!start.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			send(start, "DOWNLOADED");
			return;
		}
		File part = new File(path + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = start.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + key);
				}
				String type = connection.getContentType();
				ArrayList<String> refused = start.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared: "Audio/MPEG; charset=x" is looked up as
				// "audio/mpeg".
				if (type != null && refused != null
						&& refused.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException(type + " is not audio: " + key);
				}
				send(start, "DOWNLOADING");
				// Unknown length gives -1, which progress broadcasts report as total 0.
				long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first buffer always send a progress broadcast.
				long reported = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Breaking leaves a partial .part file, which the cancel branch below
						// deletes.
						if (cancelled.containsKey(key)) {
							break;
						}
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
							reported = now;
							send(new Intent(start).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)), "PROGRESS");
						}
					}
				} finally {
					out.close();
				}
			} finally {
				connection.disconnect();
			}
			// remove both tests and clears the mark, so a cancel arriving after the loop ends
			// still yields CANCELLED.
			if (cancelled.remove(key) != null) {
				part.delete();
				send(start, "CANCELLED");
			} else if (part.renameTo(file)) {
				send(start, "DOWNLOADED");
			} else {
				// Thrown into the catch below, so a failed rename deletes the .part file and ends
				// as ERROR.
				throw new IOException("Unable to write " + path);
			}
		} catch (IOException e) {
			part.delete();
			send(new Intent(start).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		}
	}

	/**
	 * Broadcasts an event with all the extras the download was started with.
	 */
	private void send(Intent start, String event) {
		Intent intent = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get FROM_URI, TO_PATH and the other start extras; PROGRESS and ERROR pass a
		// copy of start with their own extras added.
		intent.putExtras(start);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
