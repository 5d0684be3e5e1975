/*
 * setUp gives both addresses a 10 s media info so Robolectric's player can prepare them, and
 * records the service's five broadcasts as the action name plus the STATE extra when there is one.
 * The service is created with a start intent naming player type 3, then replaced by the instance
 * its binder holds, and given a two-track playlist. send calls onStartCommand directly and
 * advances the main looper 200 ms; the tests then compare the recorded broadcasts and the
 * playlist's state.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds AudioService as a station does and drives it with the station's intents. Robolectric's
 * MediaPlayer stands in for the device's; each track gets its media info, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	static final String EXTRA = "com.fenvanix.moscow.extra.";
	static final String ONE = "http://localhost:8000/files/one.wav";
	static final String TWO = "http://localhost:8000/files/two.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String url : new String[] {ONE, TWO}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
				new ShadowMediaPlayer.MediaInfo(10000, 100));
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
				"NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.fenvanix.moscow.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips the common prefix, so STATE_CHANGED with STATE "Playing" is recorded as
				// "STATE_CHANGED Playing".
				String action = intent.getAction().substring("com.fenvanix.moscow.broadcast.".length());
				String state = intent.getStringExtra(EXTRA + "STATE");
				broadcasts.add(state != null ? action + " " + state : action);
			}
		}, filter);

		Intent bind = new Intent("com.fenvanix.moscow.audio.action.START", null, context,
			AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 3);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// The instance is taken from the binder's serviceRef, so the test drives the object that a
		// bound station would reach.
		service = (AudioService) ((ServiceBinder) service.onBind(bind)).serviceRef.get();
		// Four parallel arrays, one entry per track: addresses, titles, descriptions and types;
		// both tracks are "remote".
		playlist = new Playlist.PlaylistExpander("com.fenvanix.moscow.Radio107511", "").expand(
			new String[] {ONE, TWO}, new String[] {"One", "Two"}, new String[] {"", ""},
			new String[] {"remote", "remote"}).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		broadcasts.clear();
		service.onStartCommand(new Intent(action, null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		// Advancing the clock 200 ms lets the posted preparation and state callbacks run before
		// the broadcasts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void playPauseNextPreviousSeekAndStop() {
		send(service.getPlayAction(), 0);
		assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, "
			+ "STATE_CHANGED Playing]", broadcasts.toString());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals("One", service.getNowPlayingText());

		send(service.getPauseAction(), 0);
		assertEquals("[STATE_CHANGED Paused]", broadcasts.toString());
		assertTrue(service.isPaused() && service.hasTrack());
		send(service.getPlayAction(), 0);
		assertEquals("[STATE_CHANGED Playing]", broadcasts.toString());

		// -1 names no track; next and previous move from the current index, as the getCurrentIndex
		// checks show.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Two", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());

		// Three seconds of looper time move playback to at least 3000 ms; resetPosition then
		// brings it under one second and sends one POSITION_CHANGED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(service.getPosition() >= 3000);
		broadcasts.clear();
		service.resetPosition();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[POSITION_CHANGED]", broadcasts.toString());
		assertTrue(service.getPosition() < 1000);

		send(service.getStopAction(), -1);
		assertEquals("[STATE_CHANGED Stopped]", broadcasts.toString());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		assertEquals(-1, service.getPosition());
	}

	/**
	 * Plays track index to its end and returns the index that plays then, or -1 if none does.
	 */
	private int afterTheEndOf(int index) {
		send(service.getPlayAction(), index);
		// Eleven seconds outlast the 10 s duration set in setUp, so the track's completion and any
		// advance have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// -1 stands for playback having stopped rather than moved to another track.
		return service.isPlaying() ? playlist.getCurrentIndex() : -1;
	}

	@Test
	public void aTracksEndAdvancesAsTheRepeatAndShuffleModesSay() {
		assertEquals(1, afterTheEndOf(0));
		// With repeat off, the end of the last track stops playback.
		assertEquals(-1, afterTheEndOf(1));
		assertTrue(broadcasts.contains("STATE_CHANGED Stopped"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track, index 1, to the first; ONE_TRACK below replays
		// track 1.
		assertEquals(0, afterTheEndOf(1));
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(1, afterTheEndOf(1));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With repeat off and shuffle on, the track after 1 is asserted to be 0, the only other
		// track.
		assertEquals(0, afterTheEndOf(1));
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		playlist = new Playlist.PlaylistExpander("id", "").expand(new String[] {"http://localhost:1/x"},
			new String[] {"X"}, new String[] {""}, new String[] {"live"}).build();
		// The shadow player throws this IOException for the address, so play fails and the service
		// reports Stopped, then ERROR.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:1/x"),
			new java.io.IOException("unreachable"));
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertEquals("[STATE_CHANGED Stopped, ERROR]", broadcasts.toString());
	}
}
