package com.fenvanix.moscow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the stats of a live stream's SHOUTCAST v1 server: the 7.html page of the stream's host.
 * The listener gets onError first if that fails, and then onResult, with TrackInfo2.empty() when
 * there are no stats.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2>
{
	/** Nothing answered, or the request failed. */
	static final int ERROR_REQUEST = -1;
	/** The server did not answer in time; it may next time. */
	static final int ERROR_TIMEOUT = -2;
	/** The page holds no stats line. */
	static final int ERROR_NOT_STATS = -3;

	public interface ResultListener {
		void onResult(TrackInfo2 info);

		/**
		 * Comes before onResult when there are no stats; a listener that needs no reason ignores it.
		 * @param url  the stream's address
		 * @param code  ERROR_REQUEST, ERROR_TIMEOUT or ERROR_NOT_STATS
		 */
		default void onError(String url, int code) {
		}
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
				stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTCAST v1 servers give their stats pages to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					page.write(buffer, 0, n);
				}
				TrackInfo2 info = TrackInfo2.parse(page.toString("UTF-8"));
				if (info == null) {
					error = ERROR_NOT_STATS;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (SocketTimeoutException e) {
			error = ERROR_TIMEOUT;
		} catch (IOException e) {
			error = ERROR_REQUEST;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onResult(info != null ? info : TrackInfo2.empty());
	}
}
