/*
 * Runs playlist work on IntentService's worker thread: loading from a file, expanding the last
 * playlist with string-array resources, and saving it. Each outcome goes out as a local broadcast
 * and is also written as a status name to shared preferences, which the static is* helpers read
 * back without a service instance. Load and expand store their result in the static lastPlaylist,
 * which later expand and save intents read, so a load must succeed before those can do anything.
 * Cancel is acted on in onStartCommand, on the main thread, so it can flag the loader or expander
 * that onHandleIntent is running.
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

public class Radio107531_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.fenvanix.moscow.Radio107531.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	public static final String PREFIX = "com.fenvanix.moscow.Radio107531.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager";

	private static final String LOAD_PLAYLIST_ACTION = PREFIX + ".action.LOAD";
	private static final String CANCEL_ACTION = PREFIX + ".action.CANCEL";
	private static final String EXPAND_PLAYLIST_ACTION = PREFIX + ".action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = PREFIX + ".action.SAVE";

	private static final String PLAYLIST_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = PREFIX + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Static, so it outlives each service instance within the process and passes one intent's
	 * result on to later intents.
	 */
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy on the main thread touch them
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Radio107531_PlaylistManager() {
		super("Radio107531_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies to positive
	 * ages; an intent with no such extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio107531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Status tells these apart,
	 * except that cancel leaves it unchanged at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		loader = new Playlist.PlaylistLoader();

		if(loader != null) {

			try {
				// The time is taken before the load, so age is the file's timestamp measured
				// against the start of the load. With a one-day limit, a timestamp an hour old
				// passes, and one in the future gives a negative age, which also counts as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel the status stays LOADING here; onHandleIntent's checks after this call
				// record CANCELLED_LOADING.
				if(loader.isCancelled() || loader.isFailed()) {
					if(!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long ageMilliseconds = now - loader.timestamp;

				if(maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {

					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			} catch(FileNotFoundException e) {

				// This catch has to stay above the IOException one, since FileNotFoundException is
				// a subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(settings != null && settings.contains(PLAYLIST_STATUS_KEY)) {
			// With no stored key the result is UNKNOWN; a stored string that names no constant
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return Radio107531_PlaylistManager.PREFIX + ".";
	}

	static void setLastPlaylist(Playlist playlist) {
		Radio107531_PlaylistManager.lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips to the ERROR_SAVING path at the end,
		// as an IOException does.
		if(playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel or onDestroy see the saving loader;
			// onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}

			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Radio107531_PlaylistManager.PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// The early return keeps a successful save from reaching the error status and
				// broadcast below.
				return;

			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {

		// The field must be set first, because broadcastError and the not-loaded broadcast copy
		// this.status into EXTRA_STATUS.
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns; it blocks only the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS; the filename and id extras are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio107531_PlaylistManager.ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so they report the last recorded state even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel loading, unless a save is in progress
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expanding
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent == null) return;
		final String action = intent.getAction();

		// Load action

		if (LOAD_PLAYLIST_ACTION.equals(action)) {

			// Recording LOADING first keeps isLoadingOrExpanding true for the whole load,
			// including the empty-filename failure below until it is replaced.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;

			// A missing or empty filename sends an error broadcast rather than
			// PLAYLIST_NOT_LOADED.
			if(filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Don't do anything if cancelled
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(loader != null && loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Don't do anything if expanding was cancelled
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(playlist != null) {
				if(playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio107531_PlaylistManager.PLAYLIST_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// status here is whatever loadPlaylist recorded, STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell which case occurred.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio107531_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		// Expand action

		} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on lastPlaylist, so it needs an earlier successful load or expand in
			// this process.
			final Playlist playlistToExpand = getLastPlaylist();

			if(playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistToExpandId = playlistToExpand.id;

			// A missing extra gives id 0, and getStringArray throws Resources.NotFoundException
			// for an id that names no resource.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is requested only when the extra is true and the filename is not empty. A
			// null filename passes this test, and savePlaylist then records ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			Playlist expandedPlaylist = null;

			if(cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;

			} else if(playlistToExpand != null) {

				Resources r = getResources();

				if(r != null) {

					// The new expander takes the source's id and folder, and the lines below copy
					// description, author and image across, so the result keeps the source's
					// identity.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

					if(expander != null) {

						String [] files = r.getStringArray(filesResId);
						String [] titles = r.getStringArray(titlesResId);
						String [] descriptions = r.getStringArray(descriptionsResId);
						String [] trackTypes = r.getStringArray(trackTypesResId);

						expander.description = playlistToExpand.description;
						expander.author = playlistToExpand.author;
						expander.image = playlistToExpand.image;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Don't do anything if cancelled
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpandId);
				return;
			}

			if(expandedPlaylist != null) {
				// EXPANDED is recorded and AudioService told before the broadcast; a chained save
				// then moves the status on to SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio107531_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpandId);
				return;
			}

		// Save action

		} else if (SAVE_PLAYLIST_ACTION.equals(action)) {

			// savePlaylist sets SAVING again itself. A null lastPlaylist leads to ERROR_SAVING
			// with an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getLastPlaylist(), filename);

		// Cancel action

		} else if (CANCEL_ACTION.equals(action)) {

			// Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread as soon as each intent arrives, before it is
		// queued, so a cancel reaches the loader or expander while onHandleIntent is still busy.
		if(intent != null) {

			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				this.stopSelf();
			}
		}

		// The superclass still queues every intent, cancels included; the cancel branch in
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
