/*
 * Runs Radio107511's own checks through a StationTest helper made for that station, starting each
 * test where openFromTheLauncher leaves it: rows loaded and a track held by the audio service. It
 * covers the clock and seek bar during playback, next and previous between rows, a row's context
 * menu and track-info dialog, and recreation followed by Up.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * What Radio107511's longer playlist allows: a live stream, a remote file and a bundled file.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio107511Test
{
	private final StationTest station = new StationTest("Radio107511");

	@Before
	public void open() throws Exception {
		station.openFromTheLauncher();
	}

	@Test
	public void nextPreviousAndTheSeekBarAct() {
		station.host.run(2500);
		// After 2.5 s of simulated time the clock shows 0:02 or 0:03, depending on when playback
		// began within the wait.
		assertTrue(station.text(R.id.time_current), station.text(R.id.time_current).matches("0:0[23]"));
		// The station looks the bar up once playback has stopped.
		station.click(R.id.stop);
		station.click(R.id.play);
		station.host.run(2500);
		assertTrue(((SeekBar) station.radio.findViewById(R.id.seekbar)).getProgress() >= 2000);

		station.click(R.id.next);
		// The title is read only once the service holds a track again, waiting up to 2 s of
		// simulated time.
		station.host.runUntil(() -> station.host.audioService().hasTrack(), 2000);
		assertEquals("Remote tone", station.text(R.id.track_title));
		station.click(R.id.prev);
		station.host.runUntil(() -> station.host.audioService().hasTrack(), 2000);
		assertEquals("Radio 107511 live", station.text(R.id.track_title));
	}

	@Test
	public void aRowsContextMenuOffersItsItems() {
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : station.contextMenu(1)) {
			titles.add(item.getTitle().toString());
		}
		assertEquals("[Track info, Share]", titles.toString());

		Dialog tags = station.trackInfo(2);
		assertEquals("Bundled tone", ((TextView) tags.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short tone that ships with the app",
			((TextView) tags.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void rotatingKeepsTheStateAndUpReturnsToTheLauncher() {
		// recreate replaces the activity, so radio is read again from the controller before the
		// rows, title and playback state are checked.
		station.controller.recreate();
		station.radio = station.controller.get();
		station.host.run(500);
		assertEquals(3, station.rows());
		assertEquals("Radio 107511 live", station.text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, station.host.audioService().getPlaybackState());

		shadowOf(station.radio).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(station.radio).getNextStartedActivity();
		assertEquals(StationList.class.getName(), up.getComponent().getClassName());
	}
}
