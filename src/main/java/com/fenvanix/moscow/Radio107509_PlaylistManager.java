/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or a status
 * name. A playlist that loads or expands successfully replaces the static currentPlaylist, and
 * EXPAND and SAVE use that playlist as their input, so a LOAD (or setCurrentPlaylist) must come
 * before them. Progress is kept both in the volatile status field and in private shared
 * preferences, so the static isLoading, isExpanding, isSaving and getStatus helpers can read it
 * from any ContextWrapper. CANCEL is handled in onStartCommand on the main thread: it sets the
 * volatile cancelled flag and cancels the current loader and expander, and the worker checks these
 * before reporting a result.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio107509_PlaylistManager extends IntentService {
    
	
	private static final String ACTIONPREFIX = "com.fenvanix.moscow.Radio107509.PlaylistManager.";	
	private static final String BROADCASTPREFIX = ACTIONPREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCASTPREFIX + "ERROR";
	private static final String EXTRA_PARAMPREFIX = "com.fenvanix.moscow.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PARAMPREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAMPREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PARAMPREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PARAMPREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAMPREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAMPREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAMPREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PARAMPREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PARAMPREFIX + "STATUS";
	
	private static final String SHDPREF_NAME = "com.fenvanix.moscow.Radio107509.PlaylistManager";
	private static final String SHDPREF_PROP_STATUS = "STATUS";

	/**
	 * Shared across service instances and with callers through the static accessors; LOAD and
	 * EXPAND replace it only on success, so a failed or cancelled request leaves the previous
	 * playlist in place.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL request on the main thread and not reset anywhere here, so once set, every
	 * later LOAD or EXPAND handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader is currently loading or saving, so onStartCommand and onDestroy,
	 * which run on the main thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio107509_PlaylistManager() {
		super("Radio107509_PlaylistManager");
	}

	/**
	 * A maximum age of 0 is treated by loadPlaylist as no age limit, so any stored copy of the
	 * file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio107509_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load is marked cancelled when the
		// service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches a load
		// or expansion already running on the worker instead of waiting behind it; the intent is
		// still passed to super and later ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * Reads the persisted status, so it reflects the last request of any service instance;
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio107509_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHDPREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHDPREF_PROP_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(SHDPREF_PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Context context = this;
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work starts, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);
					// Any of the three cancellation signals overrides the load result, even a
					// successful one, so a playlist loaded just before CANCEL is discarded and
					// currentPlaylist stays unchanged.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers can fetch the new playlist
								// through getCurrentPlaylist when they handle the broadcast.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is the one loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				Playlist playlist = null;
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// source midway through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each id defaults to 0 when absent; callers must supply all four string-array
					// resource ids, because getStringArray needs an existing resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the filename is non-empty and the flag is set;
					// savePlaylist still turns a null filename into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources resources = context.getResources();
							if (resources != null) {
								// Stored in the field before the arrays are read, so a CANCEL
								// arriving during expansion can reach it through onStartCommand.
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								if (playlistExpander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesArr = resources.getStringArray(trackTypesResId);
									
									// preserve the rest of current playlist properties
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									
									playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypesArr).build();
								}											
							}
						}
					}
						
					if (cancelled) {
						// already reported as CANCELLED_EXPANDING above
					} else if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist and runs before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving comes after currentPlaylist is replaced and EXPANDED is
							// broadcast, so listeners see the expansion even if the save then ends
							// in ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; with no playlist, or a null
				// or empty filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a receiver calling getStatus after any
	 * later broadcast already sees the new value; every broadcastError call is preceded by
	 * setStatus because that method reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(SHDPREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHDPREF_PROP_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Marks SAVING again for the save-after-expand path, where the status was EXPANDED;
			// this also stops onDestroy from cancelling the store while it writes.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the status name last set, and adds the filename and playlist id only when they are
	 * non-null; an EXPAND with no current playlist sends neither.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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
	 * @param playlistFile
	 * @param playlistMaxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String playlistFile, long playlistMaxAgeMillisecs) {
		// A new loader for each request, stored in the shared field so CANCEL can mark it
		// cancelled while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Captured before load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, playlistFile);
				// A loader cancelled without failing leaves the status at LOADING and the method
				// returns null; the playlistStore.isCancelled() check in onHandleIntent then
				// reports CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long playlistAge = now - playlistStore.timestamp;
					
					// A max age of 0 or less skips the check. Otherwise the age must lie between 0
					// and the max inclusive: a timestamp 3,600,000 ms before now against the
					// default 86,400,000 is FRESH, while a timestamp later than now gives a
					// negative age and is STALE.
					if (playlistMaxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= playlistMaxAgeMillisecs) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here, before onHandleIntent makes the playlist
						// current.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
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

}
