/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file; each outcome goes out as a local
 * broadcast. The current playlist sits in a static field that outlives any single service
 * instance: LOAD and EXPAND set it, and EXPAND and SAVE read it. Each stage records a
 * PlaylistStatus both in a field and in a private preferences file, so other components can poll
 * it through readStatus and the is… helpers. CANCEL is acted on in onStartCommand, which marks the
 * running loader and expander cancelled while the worker is still busy.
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

public class Radio107504_PlaylistManager extends IntentService {

	/**
	 * Set after a successful LOAD or EXPAND and by setCurrentPlaylist. Read by EXPAND, SAVE and
	 * getCurrentPlaylist.
	 */
	private static Playlist			currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus		status							= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager		broadcastManager;

	/**
	 * Created on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Only ever set to true, by CANCEL. For the rest of this instance every LOAD or EXPAND
	 * therefore ends as cancelled.
	 */
	private volatile boolean			cancelled;

	public Radio107504_PlaylistManager() {
		super("Radio107504_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so the file is accepted however
	 * old its timestamp is. Without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio107504_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is already
	 * cancelled or failed after load; a cancelled load leaves the status at whatever the caller
	 * set, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from when the load
				// started.
				long currTimeMillis = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timestampMillis = loader.timestamp;
					long ageMillis = currTimeMillis - timestampMillis;
					// Example: with maxAgeMillis 86400000 and a timestamp 1000 ms old, the age is
					// 1000 and the playlist is FRESH. A timestamp in the future gives a negative
					// age and is treated as STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot,
		// "com.fenvanix.moscow.Radio107504.PlaylistManager", the same file setStatus writes.
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusStr = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return playlistStatus;
	}

	/**
	 * The trailing dot lets action and broadcast names be appended directly; it is stripped to
	 * form the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.moscow" + ".Radio107504.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the shared field. Because the status is SAVING
	 * while this runs, onDestroy leaves the save running. A null or empty path ends as
	 * ERROR_SAVING without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled here. A running load is cancelled by assigning
		// its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// Without the extra, a file up to one day old (86400000 ms) is accepted.
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
				else {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);

					// Checked after the load because onStartCommand may have cancelled it
					// meanwhile. CANCELLED_LOADING replaces whatever status loadPlaylist set. A
					// cancelled expander left from an earlier EXPAND in this instance also lands
					// here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}

					if (playlist == null) {
						// Receivers learn why through the STATUS extra rather than through an
						// ERROR broadcast.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filePath);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filePath);
							loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// The source playlist for expansion is the current one, so a LOAD normally
				// precedes this.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist dirtyPlaylist = currentPlaylist;
				if (dirtyPlaylist != null) {
					String dirtyPlaylistId = dirtyPlaylist.id;
					// Defaults to 0, which names no resource, so getStringArray would throw
					// Resources.NotFoundException if an ID is left out.
					final int filesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
					// An empty path turns saving off, but a null path does not: with the flag set,
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filePath)) ? false : intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, dirtyPlaylist.id);
						return;
					}
					else if (dirtyPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(dirtyPlaylist.id, dirtyPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The four arrays go to expand in this order. The expanded
								// playlist keeps the id and folder of the dirty one.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins even if a playlist was built, and
					// currentPlaylist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, dirtyPlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							expandedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The status then moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filePath);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, dirtyPlaylistId);
					}
				}
				else {
					// No current playlist exists, so the error carries neither file name nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves the static currentPlaylist; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filePath);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The cancellation itself already happened in onStartCommand, so the queued intent
				// has nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current field value, so callers set the status before calling
	 * this. Null arguments are left out of the intent.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) {
			errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance. The stored value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
