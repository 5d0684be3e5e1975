package com.fenvanix.moscow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a station's playlist.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Called by a playlist manager's worker thread when it has loaded a playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called by a playlist manager's worker thread with the playlist as it was before expanding.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
