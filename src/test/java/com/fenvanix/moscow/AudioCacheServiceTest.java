/*
 * Each test sends one action intent through send, which calls onStartCommand directly and then
 * drains Robolectric's queue of started services. An IntentService gets its onHandleIntent called
 * on the test thread; any other service is started and polled until a broadcast other than
 * DOWNLOADING or PROGRESS arrives. One receiver, registered in setUp after StandIn starts and
 * storage is mounted, collects the cache's and the downloader's broadcasts, and send reduces them
 * to the last word of their action.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService with the intents that the stations send, and runs the services it
 * starts in turn, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every extra key; send appends the key's own name, such as FROM_URI or FILENAME.
	 */
	static final String EXTRA = "com.fenvanix.moscow.extra.";
	static final String TONE = "http://localhost:8000/files/tone.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioCacheService service;
	private ServiceController<AudioCacheService> controller;
	/**
	 * Collects broadcasts in arrival order; send clears the list first, so each call sees only its
	 * own events.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// The device's shared storage is there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// Only these seven cache actions and the downloader's PROGRESS reach the receiver; any
		// other broadcast is not recorded.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction("com.fenvanix.moscow.AudioCache.broadcast." + action);
		}
		filter.addAction("com.fenvanix.moscow.FileDownloader.broadcast.PROGRESS");
		// With CATEGORY_DEFAULT in the filter, a broadcast that carries that category still
		// matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Sends an intent to the cache service, runs what it starts until the services are done, and
	 * returns the names of the cache's broadcasts.
	 */
	private List<String> send(String action, String extra, String value) throws Exception {
		broadcasts.clear();
		// The service is driven directly with flags 0 and start id 1 on every call, not through
		// the system's start queue.
		service.onStartCommand(new Intent("com.fenvanix.moscow.AudioCache.action." + action, null,
			context, AudioCacheService.class).putExtra(EXTRA + extra, value).putExtra(EXTRA + "AUTOPLAY", false), 0, 1);
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The started intent's component names the class to build; each started service is a
			// new instance built with that intent.
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
				.asSubclass(Service.class);
			Service next = Robolectric.buildService(type, started).create().get();
			if (next instanceof IntentService) {
				// onHandleIntent is protected, so it is reached by reflection and runs
				// synchronously on the test thread.
				java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(next, started);
			} else {
				int before = broadcasts.size();
				next.onStartCommand(started, 0, 1);
				// Polls up to 100 times with 50 ms sleeps, about 5 s, idling the main looper each
				// time so posted broadcasts arrive; it stops early once finished sees a final
				// event.
				for (int i = 0; i < 100 && !finished(before); i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A file is deleted in the background.
		for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Keeps only the text after the last dot, so
			// "com.fenvanix.moscow.AudioCache.broadcast.DELETED" becomes "DELETED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private boolean finished(int from) {
		// Only broadcasts from index from onward count, so events of an earlier service in the
		// same send do not end the wait.
		for (Intent intent : broadcasts.subList(from, broadcasts.size())) {
			if (!intent.getAction().endsWith("DOWNLOADING") && !intent.getAction().endsWith("PROGRESS")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsOnceAndDeletes() throws Exception {
		// The downloader's progress comes straight, the cache's events by way of the service.
		List<String> events = send("DOWNLOAD", "FROM_URI", TONE);
		// A TreeSet sorts and drops duplicates, so this checks which kinds of event came, whatever
		// their number; several PROGRESS broadcasts still pass.
		assertEquals("[DOWNLOADED, DOWNLOADING, PROGRESS]", new java.util.TreeSet<String>(events).toString());
		assertEquals("DOWNLOADED", events.get(2));
		Intent progress = broadcasts.get(events.indexOf("PROGRESS"));
		assertEquals(4044, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		// Events and broadcasts share indexes, so broadcasts.get(2) is the DOWNLOADED intent
		// checked just above.
		String path = broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH");
		assertEquals(path, broadcasts.get(events.indexOf("DOWNLOADING")).getStringExtra(EXTRA + "TO_PATH"));
		// The 4044 bytes that PROGRESS reported as the total must also be the file's size on disk.
		assertEquals(4044, new File(path).length());
		assertTrue(service.isCached(TONE));

		// A second download of an address already cached yields ALREADY_IN_CACHE and nothing else.
		assertEquals("[ALREADY_IN_CACHE]", send("DOWNLOAD", "FROM_URI", TONE).toString());

		assertEquals("[DELETED]", send("DELETE", "FROM_URI", TONE).toString());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(TONE));
	}

	@Test
	public void reportsAnAddressThatDoesNotAnswer() throws Exception {
		// Nothing listens on port 1 of localhost, so the download fails and the item is left in
		// the ERROR state.
		assertEquals("[ERROR]", send("DOWNLOAD", "FROM_URI", "http://localhost:1/x.wav").toString());
		assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://localhost:1/x.wav").state);
	}

	@Test
	public void savesAndReadsBackTheCacheMap() throws Exception {
		send("DOWNLOAD", "FROM_URI", TONE);
		assertEquals("[SAVED]", send("SAVE_CACHE", "FILENAME", "audio_cache.dat").toString());
		// Registering null under the file name replaces the map held for it, so the map found
		// after LOAD_CACHE has to come from the saved file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(loaded.isCached(TONE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(TONE));
		assertEquals(service.getFilePath(TONE), loaded.getFilePath(TONE));
	}
}
