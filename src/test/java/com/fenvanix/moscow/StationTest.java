/*
 * Runs the same checks on every station of PlaylistManagerTest's list whose activity class is in
 * the build. Before each test it sets the song title on the server at port 8000, opens the station
 * through its StationList row, and waits for rows and a track. The tests and Radio107511Test then
 * work through the helpers for text, clicks, context menus and the track-info dialog.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every station in the build, used as a user uses it: opened from the launcher, with the
 * stand-in server serving its stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest
{
	/**
	 * The stations that the build holds.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		// A station whose class can't be loaded is left out instead of failing, so the parameter
		// list may be shorter than PlaylistManagerTest's.
		List<Object[]> stations = new ArrayList<Object[]>();
		for (Object[] station : PlaylistManagerTest.stations()) {
			try {
				Class.forName("com.fenvanix.moscow." + station[0]);
				stations.add(station);
			} catch (ClassNotFoundException e) {
				// Not in the build.
			}
		}
		return stations;
	}

	final String station;
	/**
	 * These are set anew before each test, and radio stays the controller's activity until a
	 * caller reassigns it, as Radio107511Test does after recreate.
	 */
	Host host;
	ActivityController<? extends Activity> controller;
	Activity radio;

	public StationTest(String station) {
		this.station = station;
	}

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new Host();
		// Sets the song title that showsTheTrackInfoOfTheStream expects. If nothing answers on
		// port 8000, the setup fails here with an IOException.
		new URL("http://localhost:8000/admin.cgi?mode=updinfo&song=Night%2C%20Moscow").openStream().close();
		StationList launcher = Robolectric.setupActivity(StationList.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// The row is found by the index of the full class name in R.array.station_classes, so rows
		// must follow that array's order; a name missing from the array gives -1.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes))
			.indexOf("com.fenvanix.moscow." + station);
		list.performItemClick(null, position, position);
		Intent open = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(
			Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
		radio = controller.get();
		// Allows up to 10 s of simulated time for rows, then 5 s for the service to hold a track;
		// a failed wait fails every test of that station.
		assertTrue(host.runUntil(() -> rows() > 0, 10000));
		assertTrue(host.runUntil(() -> host.audioService().hasTrack(), 5000));
	}

	int rows() {
		RecyclerView.Adapter adapter = ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
		// Returns 0 while no adapter is set, so runUntil can poll before loading ends.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	AudioService.PlaybackState click(int id) {
		radio.findViewById(id).performClick();
		// 300 ms of simulated time lets the service act on the click before its state is read.
		host.run(300);
		return host.audioService().getPlaybackState();
	}

	@Test
	public void loadsPlaysPausesAndStops() {
		assertEquals("Radio " + station.substring(5),
			((AppCompatActivity) radio).getSupportActionBar().getTitle());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
		assertEquals("http://localhost:8000/" + station, adapter.getItem(0).url);

		// The play button must show while paused and be gone while playing.
		assertEquals(AudioService.PlaybackState.Paused, click(R.id.pause));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(AudioService.PlaybackState.Playing, click(R.id.play));
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals("Radio " + station.substring(5) + " live", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, click(R.id.stop));
	}

	/**
	 * The items of a row's context menu, as the window builds it on a long press.
	 */
	List<MenuItem> contextMenu(int position) {
		RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
		// Rows exist as children only after measure and layout, and position indexes those
		// children, so the row must fit within 1080 by 1920.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		recycler.getChildAt(position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	/**
	 * Picks Track info in a row's context menu and waits for the track-info dialog.
	 */
	Dialog trackInfo(int position) {
		for (MenuItem item : contextMenu(position)) {
			// Every item titled with the track-info string is handed to the activity as if picked.
			if (item.getTitle().equals(radio.getString(R.string.audio_context_menu_track_info))) {
				radio.onContextItemSelected(item);
			}
		}
		// The wait needs title_text in the latest dialog, so a dialog without that view doesn't
		// end it.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
			&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsTheTrackInfoOfTheStream() {
		Dialog info = trackInfo(0);

		// Expects the live title, a blank line, then the song set before the test; 32 is the
		// server's max-listeners field.
		assertEquals("Radio " + station.substring(5) + " live\n\nNight, Moscow",
			((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
			.contains("Max listeners: 32"));
	}

	@Test
	public void switchesShuffleAndRepeatAndShares() {
		// Shuffle toggles between two modes, while repeat cycles through one track, all songs,
		// then off, and each step is announced by a toast.
		radio.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
		radio.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getPlaylist().repeatMode);
		radio.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		radio.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(radio.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		radio.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());

		shadowOf(radio).clickMenuItem(R.id.share);
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
			share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Radio " + station.substring(5) + " live"));
	}
}
