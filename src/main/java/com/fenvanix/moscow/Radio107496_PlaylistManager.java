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

/**
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Progress is stored in shared preferences under "STATUS", so other components can query it
 * through readStatus without holding a reference to the service.
 */
public class Radio107496_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance. A later EXPAND or SAVE intent
	 * handled by a new instance still finds it.
	 */
	private static Playlist currentPlaylist;

	/*
	 * must have the default (no-parameter) constructor
	 */
	public Radio107496_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Radio107496_PlaylistManager");
	}

	public static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107496.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Creates an intent to load a playlist without a maximum age.
	 *
	 * @param context
	 *            the context
	 * @param fileName
	 *            name of the playlist file
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio107496_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Loads a playlist file and creates the Playlist object. If the file is
	 * older than the given maximum age, returns null and performs no other
	 * action.
	 *
	 * @param fileName the name of the playlist file
	 * @param maxAge the maximum age of the playlist file in milliseconds
	 * @return the loaded playlist, or null if it is too old or not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long startTime = 0;
			try {
				startTime = System.currentTimeMillis();
				// read the playlist file
				loader.load(this, fileName);
				// On cancel the status is not changed here, so it stays LOADING as set by
				// onHandleIntent. A failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long playlistAge = startTime - loader.timestamp;
				// A negative age, meaning a modification time later than startTime, also counts as
				// stale. Example: maxAge 86,400,000 and a file 90,000,000 ms old gives STALE.
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					// age of playlist file exceeds the maximum age
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller receives the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns status of the current load/expand/save process, dependent on the
	 * context.
	 *
	 * @param contextWrapper
	 *            the context
	 * @return the status value
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.fenvanix.moscow.Radio107496.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// constant, so renaming PlaylistStatus constants breaks persisted values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the currently loaded playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio107496_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns true if playlist expansion is in progress, dependent on the
	 * context.
	 *
	 * @param contextWrapper
	 *            the context
	 * @return true if playlist expansion is in progress, otherwise false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true
				: false;
	}

	/**
	 * Returns true if playlist load and/or expansion is in progress,
	 * dependent on the context.
	 *
	 * @param context
	 *            the context
	 * @return true if load and/or expansion is in progress, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Returns true if playlist save and/or expansion is in progress,
	 * dependent on the context.
	 *
	 * @param context
	 *            the context
	 * @return true if save and/or expansion is in progress, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Saves a playlist to file.
	 *
	 * @param playlist
	 *            the playlist
	 * @param fileName
	 *            the file name
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips writing and goes straight to
		// ERROR_SAVING and the error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// save playlist to file
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				// Returning here is what keeps a successful save out of the error path below,
				// which is also reached after an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/*
	 * Sets the status of the load/expand process.
	 *
	 * @param status the current status
	 */
	private void setStatus(PlaylistStatus status) {
		// set and save status
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.moscow.Radio107496.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/*
	 * Sends an error broadcast with the current processing status string.
	 *
	 * @param fileName the playlist file name string (may be null)
	 * @param playlistId the playlist Id string (may be null)
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status field, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// request cancellation of running loading/expanding
		if (status != PlaylistStatus.SAVING && loader != null
				&& loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load a playlist file
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// load the playlist file if it's not older than the maximum age
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// The cancel flags are checked after the load returns, because onStartCommand can
				// set them from the main thread while loading runs.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// request to cancel the load process
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// reply with intent PLAYLIST_LOADED
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a load that succeeded and was not
						// cancelled.
						currentPlaylist = playlist;
						intent.putExtra(EXTRA_FILENAME, fileName);
						intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
				} else {
					// reply with intent PLAYLIST_NOT_LOADED
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand a preloaded playlist
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist.id;
				Playlist playlistToExpand = null;
				// A missing extra yields 0, which is passed straight to getStringArray, so callers
				// must supply all four array resource ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// create a playlist expander
						expander = new Playlist.PlaylistExpander(
								loadedPlaylist.id,
								loadedPlaylist.folder);
						if (expander != null) {
							// load lists from resource files
							String[] tracks = resources
									.getStringArray(filesResId);
							String[] titles = resources.getStringArray(
									titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(
									trackTypesResId);
							// perform playlist expansion
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							playlistToExpand = expander.expand(tracks, titles,
									descriptions, types).build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion is reported as cancelled
				// even if it produced a playlist.
				if (expander != null && expander.isCancelled()) {
					// request to cancel expansion of the playlist
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlistToExpand != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded result.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlistToExpand != null) {
						// reply with intent PLAYLIST_EXPANDED
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist first means a later ACTION_SAVE writes the
						// expanded playlist.
						currentPlaylist = playlistToExpand;
						intent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
						broadcastManager.sendBroadcast(intent);
					}
					// if save flag is set, save the playlist
					if (saveAfterExpanding) {
						savePlaylist(playlistToExpand, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save the preloaded playlist to file
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancel reaches a
		// load or expansion already running in onHandleIntent. The cancel intent is still queued
		// afterwards and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// handle the command to cancel
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancelled flag belongs to this instance. A service started again begins with it
			// false.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
