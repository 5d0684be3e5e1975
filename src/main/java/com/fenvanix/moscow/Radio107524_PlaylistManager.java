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
 * Runs load, expand and save one intent at a time on the IntentService worker thread. The status
 * is also kept in shared preferences, so the static isLoading, isSaving and isExpanding can read
 * it without a service instance.
 */
public class Radio107524_PlaylistManager extends IntentService {

	/**
	 * The prefix to add to our actions.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.moscow.Radio107524.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every service instance and the static accessors. LOAD and EXPAND
	 * replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;	

	/**
	 * Action that causes this service to load a playlist
	 */
	public static final String ACTION_LOAD 
	= getActionPrefix() + "action.LOAD";

	/**
	 * Extra: filename to load/save = String
	 */
	private static final String EXTRA_FILENAME 
	= "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";

	/**
	 * Extra: The time delay, after which, if the file is older than that, the playlist cannot be loaded = long
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS 
	= "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra: Whether to save the expanded playlist after expanding = boolean
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING 
	= "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra: status of the operation, out of PlaylistStatus = String
	 */
	private static final String EXTRA_STATUS
	= "com.fenvanix.moscow.PlaylistManager.extra.STATUS";

	/**
	 * Id of the playlist in the loaded/expanded playlist = String
	 */
	public static final String EXTRA_PLAYLIST_ID 
	= "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Action that causes this service to expand a playlist
	 */
	public static final String ACTION_EXPAND 
	= getActionPrefix() + "action.EXPAND";

	/**
	 * Extra: id in resources for the playlist files = Int
	 */
	private static final String EXTRA_FILES_RES_ID 
	= "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra: id in resources for the playlist titles = Int
	 */
	private static final String EXTRA_TITLES_RES_ID 
	= "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra: id in resources for the playlist descriptions = Int
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
	= "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra: id in resources for the playlist track types = Int
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID 
	= "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Action that causes this service to save a playlist
	 */
	public static final String ACTION_SAVE 
	= getActionPrefix() + "action.SAVE";

	/**
	 * Action that causes this service to cancel the operation in progress
	 */
	private static final String ACTION_CANCEL
	= getActionPrefix() + "action.CANCEL";

	/**
	 * Action that this service broadcasts to indicate that it loaded a playlist 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action that this service broadcasts to indicate that it failed to load a playlist 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action that this service broadcasts to indicate that it expanded a playlist 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action that this service broadcasts to indicate that it saved a playlist 
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action that this service broadcasts to indicate that it encountered a failure
	 */
	public static final String BROADCAST_ERROR
	= getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds the last value passed to setStatus, which also persists it. Broadcasts report this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The object that loads and saves playlists to/from internal storage
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The object that expands playlists
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether a cancel action was sent to this service
	 */
	private volatile boolean cancelled;

	/**
	 * An application context manager for broadcasting events to local receivers only
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio107524_PlaylistManager() {
		super("Radio107524_PlaylistManager");
	}

	/**
	 * Preferences for this class
	 */
	private static final String PREF_FILE_NAME 
	= "com.fenvanix.moscow.Radio107524.PlaylistManager";

	/**
	 * Preference value name for saving the status
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
	 * default is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio107524_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			Intent broadcastIntent = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created. When the
				// filename is null, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked only after the load returns, because onStartCommand may
				// set these flags from the main thread while the load runs.
				if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				}
				else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once, so a setCurrentPlaylist call from elsewhere cannot swap
				// the playlist partway through the expansion.
				Playlist playlist_current = currentPlaylist;
				if (playlist_current == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String id = playlist_current.id;
				// An id left out defaults to 0. Resources.getStringArray throws for an id that
				// does not exist, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String output_filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not the empty
				// string.
				final boolean saveAfterExpanding =
						!"".equals(output_filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					return;
				}
				else if (playlist_current != null) {
					resources = this.getResources();
					if (resources != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// it runs.
						this.expander = new Playlist.PlaylistExpander(playlist_current.id, playlist_current.folder);
						if (this.expander != null) {
							String[] trackFilenames = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrs = resources.getStringArray(trackTypesResId);
							this.expander.description = playlist_current.description;
							this.expander.author = playlist_current.author;
							this.expander.image = playlist_current.image;
							playlist = this.expander.expand(
									trackFilenames, trackTitles, trackDescriptions, trackTypeStrs).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist
					// switches to the expanded one a few lines below.
					AudioService.onPlaylistExpanded(playlist);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					if (saveAfterExpanding) {
						// the EXPANDED broadcast goes out before saving starts
						this.broadcastManager.sendBroadcast(broadcastIntent);
						// Cleared so that the broadcast at the end of the method does not send
						// EXPANDED a second time.
						broadcastIntent = null;
						// savePlaylist will save status and broadcast a SAVED or ERROR message
						this.savePlaylist(playlist, output_filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this moment. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand.
			}
			// Only reached by LOAD results and by EXPAND without saving. Error paths have already
			// broadcast and returned.
			if (broadcastIntent != null) {
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * If the file was not found, or maxAgeMilliSecs > 0 and the file is older than that, null will be returned.
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return the playlist loaded, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stored in a field so that a cancel action or onDestroy can mark it CANCELLED.
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (this.loader != null) {
			try {
				// Age is measured from the start of the load. For example, a timestamp 1000 ms
				// before the start with a max of 86400000 counts as fresh.
				long timeStart = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Returns null; a failure sets ERROR_LOADING. The caller tells a cancel apart by
				// checking the flags.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long ageMilliSecs = timeStart - this.loader.timestamp;
				if (maxAgeMilliSecs > 0) {
					// A negative age, meaning a timestamp later than the start, is treated as
					// stale as well.
					if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The do/while(false) block works as a breakable block. Every break ends in ERROR_SAVING plus
	 * an error broadcast, and success ends in SAVED plus a SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String name) {
		boolean ok = false;
		do {
			if (playlist == null) {
				break;
			}
			if (name == null || "".equals(name)) {
				break;
			}
			// Set here too because the expand path calls this method without setting SAVING first.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, name);
				ok = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (!ok) {
				break;
			}
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, name);
			this.broadcastManager.sendBroadcast(intent);
		}
		while (false);
		if (!ok) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(name, null);
		}
	}

	/**
	 * Returns UNKNOWN if no status has been saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the preference file or key is absent. Otherwise it parses the
		// stored enum name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		do {
			SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			if (prefs == null) {
				break;
			}
			if (!prefs.contains(PREF_KEY_STATUS)) {
				break;
			}
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		while (false);
		return result;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this method
	 * returns. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		do {
			SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			if (prefs == null) {
				break;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				break;
			}
			editor.putString(PREF_KEY_STATUS, status.name());
			editor.commit();
		}
		while (false);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		do {
			if (status == PlaylistStatus.LOADING) {
				result = true;
				break;
			}
			else if (status == PlaylistStatus.EXPANDING) {
				result = true;
				break;
			}
		}
		while (false);
		return result;
	}

	/**
	 * EXPANDING counts as saving too, because an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		do {
			if (status == PlaylistStatus.SAVING) {
				result = true;
				break;
			}
			else if (status == PlaylistStatus.EXPANDING) {
				result = true;
				break;
			}
		}
		while (false);
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		do {
			if (status == PlaylistStatus.EXPANDING) {
				result = true;
				break;
			}
		}
		while (false);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. The loader is only marked cancelled while it is
		// loading or saving.
		do {
			if (this.status == PlaylistStatus.SAVING) {
				break;
			}
			if (this.loader == null) {
				break;
			}
			if (this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		while (false);
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		do {
			if (intent == null) {
				break;
			}
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still working.
				this.stopSelf();
			}
		}
		while (false);
		return super.onStartCommand(intent, flags, startId);
	}

}
