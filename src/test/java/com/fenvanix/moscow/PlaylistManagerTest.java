/*
 * Runs once per listed station: it builds that station's _PlaylistManager class by reflection and
 * calls onHandleIntent directly, as the manager's worker thread would, then reads the broadcasts
 * and the status stored in shared preferences. Action and broadcast names come from a per-station
 * prefix, and the expand intent takes its track arrays from resources named after the station. The
 * tests cover expand, save and load, a load of a missing or aged file, and a cancel sent before a
 * load or an expand.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each station's playlist manager with the intents that the stations send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String EXTRA = "com.fenvanix.moscow.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		List<Object[]> stations = new ArrayList<Object[]>();
		// Each number becomes a parameter "Radio" plus the number, such as "Radio107511", which
		// names both the manager class and the station's resource arrays.
		for (String station : ("107484 107485 107486 107488 107490 107491 107493 107494 107495 "
				+ "107496 107497 107498 107500 107501 107503 107504 107506 107507 107508 107509 "
				+ "107510 107511 107512 107514 107518 107519 107521 107523 107524 107526 107527 "
				+ "107528 107529 107531 107532").split(" ")) {
			stations.add(new Object[] {"Radio" + station});
		}
		return stations;
	}

	private final String station;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the receiver and run; run clears it before every intent.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	public PlaylistManagerTest(String station) {
		this.station = station;
	}

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private String prefix() {
		return "com.fenvanix.moscow." + station + ".PlaylistManager.";
	}

	private int array(String name) {
		// getIdentifier returns 0 when no array has that name, so a station without, say,
		// Radio107511_track_types would send 0 as the resource id.
		return context.getResources().getIdentifier(station + "_track_" + name, "array",
			context.getPackageName());
	}

	private IntentService manager() throws Exception {
		return (IntentService) Robolectric.buildService(
			Class.forName("com.fenvanix.moscow." + station + "_PlaylistManager")
				.asSubclass(IntentService.class)).create().get();
	}

	/**
	 * Runs one intent as the manager's worker thread would, and returns the last broadcast it
	 * sent. A cancel is delivered through onStartCommand, where the manager acts on it.
	 */
	private Intent run(IntentService manager, Intent intent) throws Exception {
		broadcasts.clear();
		// A cancel goes through onStartCommand, not onHandleIntent, and run returns null for it
		// without looking at broadcasts.
		if (intent.getAction().endsWith("CANCEL")) {
			manager.onStartCommand(intent, 0, 1);
			return null;
		}
		Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Runs synchronously on the test thread; idle then delivers the broadcasts the manager
		// posted to the main looper.
		handle.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last broadcast is returned; callers that need earlier ones read the broadcasts
		// list.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Intent intent(String action) throws Exception {
		return new Intent(prefix() + "action." + action, null, context,
			Class.forName("com.fenvanix.moscow." + station + "_PlaylistManager"));
	}

	/**
	 * The status that the manager stored; one manager names its preferences with the final dot of
	 * its prefix.
	 */
	private String status() {
		String name = "com.fenvanix.moscow." + station + ".PlaylistManager";
		// Reads the name without the trailing dot first and falls back to the dotted name; null
		// means neither holds a STATUS.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS",
			context.getSharedPreferences(name + ".", Context.MODE_PRIVATE).getString("STATUS", null));
	}

	/**
	 * What a station does before it asks for EXPAND: hands the manager its unexpanded playlist.
	 */
	private void setCurrentPlaylist() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "com.fenvanix.moscow." + station;
		// substring(5) drops "Radio", so for Radio107511 the path is
		// "Radio107511/radio_playlist_480849_504518_107511".
		expander.path = station + "/radio_playlist_480849_504518_" + station.substring(5);
		for (Method method : Class.forName("com.fenvanix.moscow." + station + "_PlaylistManager")
				.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
					&& Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
				method.setAccessible(true);
				method.invoke(null, expander.build());
			}
		}
	}

	private Intent expandIntent() throws Exception {
		// With SAVE_AFTER_EXPANDING, one EXPAND sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
		// as the first test checks.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
			.putExtra(EXTRA + "FILENAME", station + "_playlist.json")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(long maxAge) throws Exception {
		// MAX_AGE_MILLISECS bounds how old the saved file may be; the tests use a day (86400000),
		// 1 ms and 0.
		return intent("LOAD").putExtra(EXTRA + "FILENAME", station + "_playlist.json")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandsSavesAndLoadsBackFresh() throws Exception {
		setCurrentPlaylist();
		IntentService manager = manager();
		run(manager, expandIntent());
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals("SAVED", status());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(
			context.getFileStreamPath(station + "_playlist.json").toPath()), "UTF-8"));
		assertEquals("com.fenvanix.moscow." + station, saved.getString("id"));
		JSONObject item = saved.getJSONArray("items").getJSONObject(0);
		// Each station's first item is localhost:8000 followed by the station name, saved with
		// type "LIVE".
		assertEquals("http://localhost:8000/" + station, item.getString("url"));
		assertEquals("LIVE", item.getString("type"));

		Intent loaded = run(manager(), loadIntent(86400000L));
		assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("com.fenvanix.moscow." + station, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load within the age bound turns the stored status from SAVED to FRESH.
		assertEquals("FRESH", status());
	}

	@Test
	public void answersStaleAndNotFound() throws Exception {
		// Nothing has been saved yet, so the first load reports NOT_FOUND.
		Intent notLoaded = run(manager(), loadIntent(86400000L));
		assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		setCurrentPlaylist();
		run(manager(), expandIntent());
		// Sleeping 5 ms makes the saved file older than the 1 ms bound; without it save and load
		// could fall in the same millisecond and the load would not be STALE.
		Thread.sleep(5);
		notLoaded = run(manager(), loadIntent(1L));
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", status());
		// A max age of 0 loads the file however old it is.
		assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", run(manager(), loadIntent(0L)).getAction());
	}

	@Test
	public void cancelStopsALoad() throws Exception {
		IntentService manager = manager();
		run(manager, intent("CANCEL"));
		Intent error = run(manager, loadIntent(0L));
		// After a cancel, the next LOAD ends with an ERROR whose status is CANCELLED_LOADING
		// instead of a loaded playlist.
		assertEquals(prefix() + "broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelBeforeAnExpandIsReportedOnce() throws Exception {
		setCurrentPlaylist();
		IntentService manager = manager();
		run(manager, intent("CANCEL"));
		run(manager, expandIntent());
		// The pending cancel leaves the expand with exactly one broadcast, CANCELLED_EXPANDING,
		// with no PLAYLIST_EXPANDED or PLAYLIST_SAVED, and the same status is stored.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
