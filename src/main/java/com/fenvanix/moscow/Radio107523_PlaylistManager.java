/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast while also storing a status name in
 * SharedPreferences. onHandleIntent picks the work by action: LOAD reads a file through
 * PlaylistLoader and rejects it if it is older than a maximum age; EXPAND builds a new playlist
 * from the static currentPlaylist and four string-array resources through PlaylistExpander,
 * optionally saving it; SAVE writes currentPlaylist to a file. A cancel request is handled on the
 * main thread in onStartCommand, which sets flags that the worker checks after each step. Static
 * helpers read the stored status, so other components can ask what the manager is doing without
 * binding to it.
 */
package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.moscow.Playlist.PlaylistExpander;
import com.fenvanix.moscow.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107523_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names start with this prefix, and PREFS_NAME is this prefix without its
	 * trailing dot.
	 */
	private static final String NAME_PREFIX = "com.fenvanix.moscow.Radio107523.PlaylistManager.";

	private static final String ACTION_PREFIX = NAME_PREFIX + "action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_PREFIX = NAME_PREFIX + "broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The file name is NAME_PREFIX with its last character, the dot, removed.
	 */
	private static final String PREFS_NAME = NAME_PREFIX.substring(0, NAME_PREFIX.length() - 1);

	private static final String STATUS = "STATUS";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; this fits in an int, so the product cannot
     * overflow before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	/**
	 * The worker thread writes this in setStatus, and the main thread reads it in onDestroy, so it
	 * is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty;
	 * EXPAND and SAVE both read it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save; the main thread reaches into it to cancel, so it is
	 * volatile.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	public Radio107523_PlaylistManager() {
		super("Radio107523_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * Status notifications are sent as local broadcasts.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field also holds the writer during a save, so its state is left alone while
	 * SAVING to let the write finish; the expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
        /*
         * Don't cancel a save in progress.
         */
        if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent runs intents one after
			// another, and a cancel placed in that queue would wait behind the load or expand it
			// is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by super, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day; createLoadIntent always puts 0, which
            // turns the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// A loaded playlist is thrown away if any cancel happened, so currentPlaylist only
			// changes when nothing was cancelled.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Uses a local copy, so a concurrent setCurrentPlaylist cannot swap the source in the
			// middle of expansion.
			Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String sourcePlaylistId = sourcePlaylist.id;
			Playlist targetPlaylist = null;

			/*
			 * Resource ids of the four string arrays passed to the expander.
			 */
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still makes this true when the flag is set; savePlaylist then
			// rejects the null filename and reports ERROR_SAVING.
			boolean savePlaylistAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field rather than a local so onStartCommand and onDestroy can
					// cancel it while expand runs.
					expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

					if (expander != null) {
						String[] targetPlaylistFiles = resources.getStringArray(filesResId);
						String[] targetPlaylistTitles = resources.getStringArray(titlesResId);
						String[] targetPlaylistDescriptions =
								resources.getStringArray(descriptionsResId);
						String[] targetPlaylistTrackTypes = resources.getStringArray(trackTypesResId);

						expander.author = sourcePlaylist.author;
						expander.image = sourcePlaylist.image;

						targetPlaylist = expander.expand(targetPlaylistFiles, targetPlaylistTitles,
								targetPlaylistDescriptions, targetPlaylistTrackTypes).build();
					}
				}
			}

			// A cancel during expand wins over any result, and currentPlaylist keeps the source
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			if (targetPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told with the expanded playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(targetPlaylist);

				if (targetPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the save below, so the saved playlist and the current one
					// are the same object.
					currentPlaylist = targetPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// The status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanding) {
					savePlaylist(targetPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns null on cancel, load failure, stale data, missing file or IO error; in each case
	 * except cancel, the status it leaves tells which, and the LOAD branch reports that status. A
	 * null result after a cancel is reported as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so time spent reading does not count toward the
			// age. With a one-day limit and a file stamped 25 hours earlier, age = 90,000,000 >
			// 86,400,000, which gives STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			} else {
				long age = now - loader.timestamp;
				// Zero or a negative limit skips the age check.
				if (maxAgeMillis > 0) {
					// A negative age (clock set back) or an age over the limit counts as stale.
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

                // AudioService is told only about FRESH playlists, never about stale ones.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reusing the loader field is what makes onDestroy's SAVING check protect this write.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

            return;
		} catch (IOException e) {
            e.printStackTrace();
		}
        // Reached only when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call that runs after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the value is whatever setStatus last wrote,
	 * even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * The broadcast carries the current status, so callers set the status first. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other components install a playlist that EXPAND and SAVE will then use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component with a
	 * Context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service, to be passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio107523_PlaylistManager.ACTION_LOAD, null, context,
				Radio107523_PlaylistManager.class);

		/*
         * A max age of 0 disables the staleness check.
         */
		intent.putExtra(Radio107523_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio107523_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
