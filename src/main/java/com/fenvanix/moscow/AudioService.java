package com.fenvanix.moscow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer. Stations bind to it, hand it their playlist and
 * start it with the play, pause, stop, next and previous actions; it reports its state, position,
 * now-playing text, track changes and errors through local broadcasts, and keeps the playlist's
 * playbackState current, since the station shares the playlist object.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PREFIX = "com.fenvanix.moscow.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String BROADCAST_PREFIX = "com.fenvanix.moscow.broadcast.";
	static final String EXTRA_PREFIX = "com.fenvanix.moscow.extra.";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL = "audio";

	/** The kind of player the station asked for; 3 is a stream player. */
	public int playerType;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoStart;
	private MediaPlayer player;
	/** The index of the track that the player holds, or -1. */
	private int playerIndex = -1;
	private boolean streaming;
	private String nowPlayingText = "";

	/**
	 * Called by a playlist manager's worker thread when it has loaded a playlist. The stations
	 * hand their loaded playlists over themselves, so nothing is taken here.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called by a playlist manager's worker thread with the playlist that it has expanded. The
	 * stations hand their expanded playlists over themselves, so nothing is taken here.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			play(Math.max(0, intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0)));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			skip(playlist.advance(Playlist.AdvanceReason.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			skip(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play, without stopping what plays: a reloaded copy of the same
	 * playlist may be handed over mid-play. The service's state and repeat mode go into it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * True while a track plays or is being prepared to play.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when a prepared track is loaded, playing or paused.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The position in the current track in milliseconds, or -1 when there is none.
	 */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getItem(playerIndex) : null;
	}

	/**
	 * True when the current track comes from the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * Rewinds the current track to its start.
	 */
	public void resetPosition() {
		if (hasTrack()) {
			player.seekTo(0);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
				.putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0));
		}
	}

	/**
	 * Plays track index; a paused track resumes, and the track that plays already goes on.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == playerIndex && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (index != playerIndex || state == PlaybackState.Stopped) {
			prepare(index);
		}
	}

	/**
	 * Releases the old player and prepares track index in a new one; it starts once prepared.
	 */
	private void prepare(int index) {
		release();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		playerIndex = index;
		nowPlayingText = describe(item);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = !item.isAsset();
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(
					playlist.folder == null || playlist.folder.isEmpty() ? item.url
						: playlist.folder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.url);
			}
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
			.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
		player.prepareAsync();
	}

	/**
	 * After next or previous: plays the new current track unless the service was stopped.
	 */
	private void skip(boolean moved) {
		if (!moved) {
			return;
		}
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
				.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
		} else {
			prepare(playlist.getCurrentIndex());
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		playerIndex = -1;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
			.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist moves on as its repeat and shuffle modes say.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			prepare(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing_track, nowPlayingText));
		return true;
	}

	/**
	 * "title (album, artist, year)", leaving out the empty parts.
	 */
	private static String describe(AudioItem item) {
		String text = item.title == null || item.title.isEmpty() ? item.url : item.title;
		StringBuilder details = new StringBuilder();
		for (String part : new String[] {item.album, item.artist, item.year}) {
			if (part != null && !part.isEmpty()) {
				details.append(details.length() > 0 ? ", " : "").append(part);
			}
		}
		return details.length() > 0 ? text + " (" + details + ")" : text;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		updateNotification();
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
			.putExtra(EXTRA_PREFIX + "STATE", newState.name())
			.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * While a track is loaded the service stays in the foreground with a notification that offers
	 * play or pause, and stop; it opens the station whose playlist plays.
	 */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
				getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setOngoing(state != PlaybackState.Paused);
		if (state == PlaybackState.Paused) {
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), action(ACTION_PLAY));
		} else {
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), action(ACTION_PAUSE));
		}
		builder.addAction(R.drawable.ic_stop, getString(R.string.stop), action(ACTION_STOP));
		if (playlist != null && playlist.id != null && !playlist.id.isEmpty()) {
			Intent open = new Intent().setClassName(this, playlist.id)
				.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		if (state == PlaybackState.Paused) {
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, builder.build());
		} else {
			startForeground(NOTIFICATION_ID, builder.build());
		}
	}

	private PendingIntent action(String action) {
		Intent intent = new Intent(action, null, this, AudioService.class)
			.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playerIndex);
		return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
