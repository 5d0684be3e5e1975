/*
 * A background intent service that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread. Each step records a status both in a field and in
 * private shared preferences, so other components can poll it through the static query methods.
 * Each outcome is announced by a local broadcast carrying the filename, playlist id or status
 * name. The loaded or expanded playlist is kept in a static field, so expand and save requests
 * work on whatever an earlier load or expand left there, and AudioService is told when a load or
 * an expansion succeeds.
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

public class Radio107491_PlaylistManager extends IntentService {

	private static String ACTION_PREFIX = "com.fenvanix.moscow.Radio107491.PlaylistManager.";
	// extras use a prefix without the station part
	private static String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.";
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file that, under STATUS_KEY, holds the status as the enum constant's
	 * name, so getStatus can read it from any context.
	 */
	private static String PREFERENCES_NAME = "com.fenvanix.moscow.Radio107491.PlaylistManager";
	private static String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or written on the
	 * main thread in onStartCommand and onDestroy, so volatile makes each side's writes visible to
	 * the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives the service instance: a load sets it, an expansion reads and replaces
	 * it, a save reads it, and other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio107491_PlaylistManager() {
		super("Radio107491_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted however
	 * old it is; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio107491_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the work in progress instead of waiting behind it. Nothing here resets the flag, so
		// later load or expand requests handled by this instance see it as set.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and it later reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one created by savePlaylist, so it is left to finish
		// writing; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// first update the status
			setStatus(PlaylistStatus.LOADING);

			// load the intent parameters
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms is one day and applies only when the extra is absent.
			final long extraMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist playlist = null;

			// A missing or empty filename fails before any loader is created; the error broadcast
			// carries ERROR_LOADING and, if it is non-null, the filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// attempt to load playlist
			playlist = loadPlaylist(filename, extraMaxAgeMillisecs);

			// if nothing was cancelled, broadcast whether the playlist could be loaded
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only by a successful, uncancelled load.
						currentPlaylist = playlist;
						// provide the name of the file from where this Playlist was loaded and its id
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// attach the status and the problematic filename
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// first update the status
			setStatus(PlaylistStatus.EXPANDING);

			// The expansion source is the static playlist left by an earlier load or expand.
			Playlist unexpandedPlaylist = currentPlaylist, expandedPlaylist = null;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String unexpandedPlaylistId = unexpandedPlaylist.id;
			// load the intent parameters
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// whether to also save after expanding
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check and is then rejected by savePlaylist, which sets
			// ERROR_SAVING.
			final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before it runs, so onStartCommand
						// and onDestroy can cancel it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
						if (playlistExpander != null) {
							// load resources arrays
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// do expansion
							playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
							playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancelled expansion is reported with the source playlist's id, and the static
			// playlist stays unexpanded.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast is sent and before currentPlaylist
				// is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// save the expanded playlist
				if (shouldSave) {
					// Saving runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// first update the status
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Returns null on cancel, failure, staleness or an IOException. On cancel the status is left
	 * unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in the field so that a cancel arriving on the main thread can mark it CANCELLED
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		try {
			// Now is sampled before loading, so the age is measured from the start of the request.
			final long timeMillisecsNow = System.currentTimeMillis();
			// load the Playlist
			playlistLoader.load(this, filename);
			// return if the loader was cancelled or failed
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// check if options wants us to load the playlist only if it is up-to-date
			final long playlistAgeMillisecs = timeMillisecsNow - playlistLoader.timestamp;
			// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms before now,
			// the age of 90,000,000 exceeds the limit and the status becomes STALE. A negative
			// age, meaning a timestamp after now, also counts as stale, and a max age of 0 or less
			// skips the check.
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				// Playlist is stale and our options say that we should load only uptodate playlists...
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, and since the status is now SAVING, onDestroy
			// leaves it running; a cancel through onStartCommand still marks it CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
		}
		// Invalid input and a failed write both end here, with ERROR_SAVING and an error broadcast
		// that names the filename when there is one.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the next step, and
	 * callers of getStatus in other components see each change in order.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant; names
			// written by setStatus always are, and a missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a service
	 * instance and report the last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The broadcast always carries the current status name; the filename and id extras are added
	 * only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String Filename, String unexpandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (Filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, Filename);
		}
		if (unexpandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
