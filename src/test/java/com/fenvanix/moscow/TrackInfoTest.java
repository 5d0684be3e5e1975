/*
 * Tests the three info tasks directly: each is executed and awaited, then the main looper is idled
 * so its callback runs, and the results are kept as text. StreamInfoTask is run against a
 * StreamServer on a free port, a page that is not a stats line, and a closed port. The file tasks
 * read metadata, or an exception, seeded into Robolectric's MediaMetadataRetriever shadow.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

/**
 * The track-info tasks: a live stream's stats from its server, and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final List<String> results = new ArrayList<String>();

	private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
		@Override
		public void onResult(TrackInfo2 info) {
			// TrackInfo2.empty() is matched by identity and shown as empty, while other results
			// show the seven stats fields in order.
			results.add(info == TrackInfo2.empty() ? "empty" : info.currentListeners + ","
				+ info.status + "," + info.peakListeners + "," + info.maxListeners + ","
				+ info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	/**
	 * get waits for the background work, but the result callback is posted to the main looper and
	 * runs only when the looper is idled.
	 */
	private <R> void run(AsyncTask<String, Void, R> task, String url) throws Exception {
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatsOfTheStreamsServer() throws Exception {
		// Port 0 lets the system pick a free port, so this server can't clash with the one on
		// 8000.
		StreamServer server = new StreamServer(0, new File("stubs/files"));
		String base = "http://localhost:" + server.getPort();
		try {
			new URL(base + "/admin.cgi?mode=updinfo&song=Night%2C%20Moscow").openStream().close();
			InputStream stream = new URL(base + "/Radio107511").openStream();
			// Holding one stream open makes one current, peak and unique listener, so the line
			// reads 1,1,1,32,1,64 plus the song. The 64 is 8000 samples a second of 8 bits, in
			// kbit/s.
			stream.read();
			run(new StreamInfoTask(listener), base + "/Radio107511");
			stream.close();
			assertEquals("[1,1,1,32,1,64,Night, Moscow]", results.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void reportsWhatIsNotAStatsPageAndWhatDoesNotAnswer() throws Exception {
		HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		busy.createContext("/", exchange -> {
			byte[] page = "<html><body>Server busy</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		busy.start();
		String url = "http://localhost:" + busy.getAddress().getPort() + "/stream";
		try {
			run(new StreamInfoTask(listener), url);
		} finally {
			busy.stop(0);
		}
		run(new StreamInfoTask(listener), "http://localhost:1/stream");
		// The busy page answers 200 but holds no stats line, giving code -3, and the closed port
		// gives -1; each error is followed by an empty result.
		assertEquals("[" + url + " -3, empty, http://localhost:1/stream -1, empty]",
			results.toString());
	}

	@Test
	public void readsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
			.openFd("Radio107511/radio_playlist_480849_504518_107511/tone.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
			afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
		final TrackInfo[] tags = new TrackInfo[1];
		new AssetInfoTask(new InfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				tags[0] = info;
			}
		}).execute(afd).get();
		shadowOf(Looper.getMainLooper()).idle();
		// No album was seeded, so the album comes back empty, not null, in the joined string.
		assertEquals("Tone/Generator//2026",
			tags[0].title + "/" + tags[0].artist + "/" + tags[0].album + "/" + tags[0].year);
	}

	@Test
	public void aRemoteFileThatCannotBeReadGivesNoTags() throws Exception {
		final List<TrackInfo> tags = new ArrayList<TrackInfo>();
		// The seeded exception makes the shadow throw for that URL, and the task must pass null to
		// its callback exactly once.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:1/x.wav",
			new java.util.HashMap<String, String>()), new IllegalArgumentException("unreachable"));
		new RemoteInfoTask(new InfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				tags.add(info);
			}
		}).execute("http://localhost:1/x.wav").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tags.size());
		assertNull(tags.get(0));
	}
}
