/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread. It
 * records each phase as a PlaylistStatus, both in a volatile field and in shared preferences, so
 * other components can poll it through getStatus and the is* helpers. LOAD and EXPAND store their
 * result in the static currentPlaylist, which EXPAND and SAVE then read, so a playlist must be
 * loaded or set first. Results go out as local broadcasts. CANCEL arrives through onStartCommand
 * on the main thread, where it flags and cancels the active loader or expander that the worker
 * checks afterwards.
 */
package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107518_PlaylistManager extends IntentService {
	public Radio107518_PlaylistManager() {
		super("Radio107518_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return "com.fenvanix.moscow.Radio107518.PlaylistManager.";
	}
	/**
	 * Sets the max age to 0. loadPlaylist only checks staleness when the age is above 0, so this
	 * skips the one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.fenvanix.moscow.Radio107518.PlaylistManager.action.LOAD", null, context, Radio107518_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static, so it outlives any one service instance. It is written by LOAD, EXPAND and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return Radio107518_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio107518_PlaylistManager.currentPlaylist = playlist;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The field feeds broadcastError and onDestroy in this instance. commit writes the preferences
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences("com.fenvanix.moscow.Radio107518.PlaylistManager", MODE_PRIVATE);
		if (settings == null)
			return;
		final SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Gives UNKNOWN until updateStatus has stored a name, then maps that name back through
	 * valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences("com.fenvanix.moscow.Radio107518.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save in progress can finish. Loading and
		// expanding work is cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107518.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing resets this flag. Every later LOAD or EXPAND handled by this instance
				// reports cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; when the worker reaches it, the CANCEL branch of
		// onHandleIntent only returns.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast. The loader field is reused here, and the SAVING status
	 * is what keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);

				updateStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra takes the current field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. All but a cancel
	 * set their own status; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				final long timestampMillis = loader.timestamp;
				final long age = now - timestampMillis;
				// With the one-day default of 86,400,000 ms, a timestamp 25 hours old gives an age
				// of 90,000,000, which is STALE. A timestamp in the future gives a negative age,
				// which is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent broadcasts that it loaded.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107518.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. This is used only when the intent has no
				// max-age extra.
				final int millisecsInDay = 24 * 60 * 60 * 1000;
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsInDay);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// loadPlaylist returns null on cancel without setting a status. This check assigns
				// CANCELLED_LOADING before the not-loaded branch could report the null. The
				// expander test covers an expander left over from an earlier EXPAND in this
				// instance.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING results. The listener learns
					// which one from the STATUS extra.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Read once, so the whole expansion works from one playlist even if the static
				// field changes meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String sourcePlaylistId = sourcePlaylist.id;
				final Resources resources;

				final int filenamesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check. With SAVE_AFTER_EXPANDING set,
				// savePlaylist then rejects it as ERROR_SAVING.
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;

				// A cancelled expansion reports its cancellation and stops here
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
				if ((resources = getResources()) != null) {
				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

				if (expander != null) {
					final String[] filenames, titles, descriptions, trackTypes;
					filenames = resources.getStringArray(filenamesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);

					// The expanded playlist keeps the source's id and folder, plus its
					// description, image and author. Its tracks come from four parallel string
					// arrays read from the given resource ids.
					final Playlist.PlaylistExpander playlistExpander = expander;
					playlistExpander.description = sourcePlaylist.description;
					playlistExpander.image = sourcePlaylist.image;
					playlistExpander.author = sourcePlaylist.author;
					expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
				}

				// The expander may have been cancelled from the main thread during expand. That
				// outcome wins over any result it built.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					// The order is: AudioService, then currentPlaylist and the broadcast, then an
					// optional save. The status runs EXPANDED, then SAVING, then SAVED or
					// ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
				final Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

				broadcastManager.sendBroadcast(expandedIntent);
						}

				if (shouldSave) {
					savePlaylist(expandedPlaylist, filename);
					return;
			}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
			} else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment. A null playlist ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.action.CANCEL".equals(action))
			{
				// The cancelling itself already happened in onStartCommand.
				return;
			}
		}
	}
}
