/*
 * Loads, expands and saves playlists as an IntentService, handling one request at a time on its
 * worker thread and picking the work by intent action in onHandleIntent. A load reads a file
 * through a PlaylistLoader and checks its age. An expand builds a new playlist from the static
 * currentPlaylist and four resource string arrays, and may then save it. A save writes
 * currentPlaylist to a file. Each step records its status in shared preferences, which the static
 * query methods read, and reports results through local broadcasts. A cancel request arrives on
 * the main thread through onStartCommand and reaches the running work through the volatile loader,
 * expander and cancelled fields.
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

public class Radio107519_PlaylistManager extends IntentService {
	
	
	/**
	 * Creates an Intent that starts this service loading the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, null, context,
				Radio107519_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME,
				fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
		// extra gets a one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		
		return intent;
	}


	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructs a new PlaylistManager.
	 */
	public Radio107519_PlaylistManager() {
		super("Radio107519_PlaylistManager");
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		// The loader is stored in the field before loading so that a cancel arriving meanwhile can
		// mark it cancelled.
		this.loader = loader;

		Playlist playlist = null;

		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before the load starts, so the age is measured from the start of
			// this request.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			// A cancelled load returns null without changing the status, so onHandleIntent can
			// then record CANCELLED_LOADING itself.
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			
			long age = now - loader.timestamp;

			// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and
			// the result is STALE. A timestamp later than now gives a negative age, which is also
			// treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);

				return null;
			}
			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the playlist here; the loaded broadcast is sent later by
			// onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for
			// NOT_FOUND to be reported separately from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the status of the PlaylistManager.
	 * @param context The calling Context.
	 * @returns the status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This reads the same preference file, named by PREFIX, that setStatus writes to, so any
		// component holding a ContextWrapper can query the status.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFIX, MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			String statusString = sharedPreferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());

			// valueOf throws if the stored text is not a PlaylistStatus constant name; setStatus
			// only ever stores name() values.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	/**
	 * Returns the PlaylistManager prefix for logging and other tasks.
	 * @returns the PlaylistManager prefix for logging and other tasks.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The PlaylistManager prefix for logging and other tasks.
	 */
	private static final String PREFIX = "com.fenvanix.moscow.Radio107519.PlaylistManager.";

	/**
	 * The prefix of the Intent extras, which does not contain the station name.
	 */
	private static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.";

	/**
	 * The Intent action for loading a playlist.
	 */
	static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";

	/**
	 * The Intent action for expanding a playlist.
	 */
	static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";

	/**
	 * The Intent action for saving the current playlist.
	 */
	static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	
	/**
	 * The Intent action for canceling PlaylistManager.
	 */
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extra keys use EXTRA_PREFIX, while actions and broadcasts use PREFIX.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	static final String PREF_STATUS = "STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * A Broadcast action when the playlist is not loaded. The Intent is passed
	 * with the status and the file name from which the playlist was loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The playlist is static so it outlives each service instance. It is set after a successful
	 * load or expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio107519_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Queries whether the Playlist Manager is currently loading or expanding
	 * a playlist.
	 * @param context The current Context.
	 * @return whether the Playlist Manager is currently loading or expanding
	 * a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Queries whether the Playlist Manager is currently saving or expanding
	 * a playlist.
	 * @param context The current Context.
	 * @return whether the Playlist Manager is currently saving or expanding
	 * a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	
	/**
	 * A null playlist, or a null or empty file name, leads to ERROR_SAVING and an error broadcast
	 * before any writing.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// The playlist is wrapped in a new loader stored in the shared field; while the status is
		// SAVING, onDestroy leaves that loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// SAVED is set before the broadcast so receivers that query getStatus see the final
			// state.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}
	
	/**
	 * The status is kept in the field for broadcastError and onDestroy, and committed
	 * synchronously so that a getStatus call made right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences(Radio107519_PlaylistManager.getPrefix(), MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null ) {
				editor.putString(PREF_STATUS,  status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status name, so callers must call setStatus with the
	 * failure status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcastManager is set in onCreate, which Android calls before any intent is handled.
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	/* (non-Javadoc)
	* @see android.app.Service#onCreate()
	*/
	@Override
	public void onCreate() {
		super.onCreate();
	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	* @see android.app.Service#onDestroy()
	*/
	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but a loader that is saving is left to finish. The
		// expander is cancelled whether it is running or still pending.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is one day. createLoadIntent always sets this extra to 0, so the default
			// applies only to intents built elsewhere.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (fileName != null && ! "".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked first, so even a successfully loaded playlist is dropped
				// and reported as CANCELLED_LOADING.
				if ((this.cancelled)
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						Radio107519_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
					// or still LOADING if no branch there changed it.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else {
				// A missing or empty file name is reported as ERROR_LOADING without trying to
				// load.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Radio107519_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlistToSave = null;
			String playlistId = playlist.id;
			// The four resource ids default to 0 when absent, so callers must supply all of them
			// for getStringArray to find the arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag to be set and a non-empty file name. A null file name passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveafter = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel received before this point stops the expansion before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();

				if (resources != null) {
					// The expander is stored in the field so that onStartCommand or onDestroy can
					// cancel it during expand.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

					if (expander != null) {
						String[] urls = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						playlistToSave = expander.expand(urls, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// A cancel during expansion throws away the built playlist and leaves currentPlaylist
			// unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlistToSave != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before currentPlaylist is replaced and
				// the expanded broadcast is sent.
				AudioService.onPlaylistExpanded(playlistToSave);
			
				if (playlistToSave != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio107519_PlaylistManager.setCurrentPlaylist(playlistToSave);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers get EXPANDED first and
				// then SAVED or an error.
				if (saveafter) {
					savePlaylist(playlistToSave, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again unless its arguments are invalid, in which case it
			// records ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Radio107519_PlaylistManager.currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}


	/* (non-Javadoc)
	* @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each start request arrives, before the intent
		// is queued. This lets a cancel reach a load or expansion the worker thread is busy with.
		// The CANCEL intent is still queued and is ignored in onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
			
			// stopSelf without an id ends the service, and onDestroy then cancels any loader or
			// expander still running.
			stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
