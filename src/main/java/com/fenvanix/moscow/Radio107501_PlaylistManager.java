/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves it,
 * handling one intent at a time on the IntentService worker thread. Each step records its status
 * both in a volatile field and in private SharedPreferences, so the static helpers can read it
 * from other components. Outcomes go out as local broadcasts (loaded, expanded, not loaded, saved
 * or error), with the status name where relevant. The loaded or expanded playlist lives in a
 * static field that ACTION_EXPAND and ACTION_SAVE read, so a load or setCurrentPlaylist must come
 * first. Cancel is caught in onStartCommand, before the queue, and flags the service and the
 * active loader or expander.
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

public class Radio107501_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Kept in step with the persisted copy by setStatus; broadcastError reports this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by ACTION_CANCEL and never reset, so each later load or expand in the same instance
	 * reports a cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Private preferences file holding the last status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.fenvanix.moscow.Radio107501.PlaylistManager";

	public static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107501.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.extra.";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public Radio107501_PlaylistManager() {
		super("Radio107501_PlaylistManager");
	}


	/**
	 * Max age 0 makes loadPlaylist accept a file of any age, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio107501_PlaylistManager.class);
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
	public void onDestroy() {
		// if we're not in the process of saving the playlist, clean up the loader
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Finished loaders keep their state; only running or pending ones are marked
			// cancelled.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// if we're expanding a playlist, clean up the expander
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// allow one day old 'fresh' files
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the intent carries
		        // no max-age extra.
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        Playlist playlist = null;
		        
		        // A missing or empty name fails before any loader is made; a null name is left out
		        // of the error broadcast.
		        if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			        return;
		        } else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Checked after loading because loadPlaylist returns null on cancel without
				// setting a status; an expander left cancelled by an earlier ACTION_EXPAND in this
				// instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
			        return;
				} else if (playlist == null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status tells receivers why loading failed: STALE, NOT_FOUND or
			        // ERROR_LOADING.
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
			        return;
		        } else {
			        if (playlist != null) {
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Updated only on success, so a failed load keeps the previous playlist
			        	// for expand and save.
			        	currentPlaylist = playlist;
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	broadcastManager.sendBroadcast(broadcastIntent);
			        }
		        }
		        return;
		        
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;

				// Read once into a local so the whole expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// set the playlist id upfront, to be used in broadcast error intents
				playlistId = inPlaylist.id;
				
				Playlist playlist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename still passes this check, since "".equals(null) is false;
		        // savePlaylist then rejects it and reports ERROR_SAVING.
		        final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        
		        if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, inPlaylist.id);
		        	return;
				} else if (inPlaylist != null) {
			        final Resources resources = getResources();
			        if (resources != null) {
				        // Stored in the field before expanding so onStartCommand or onDestroy can
				        // cancel it while expand runs.
				        this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.folder);
				        if (this.expander != null) {
				        	String[] files = null;
				        	String[] titles = null;
				        	String[] descriptions = null;
				        	String[] trackTypes = null;
				        	
				        	// The four resource ids from the intent pick the string arrays handed
				        	// together to expand.
				        	files = resources.getStringArray(filesResId);
				        	titles = resources.getStringArray(titlesResId);
				        	descriptions = resources.getStringArray(descriptionsResId);
				        	trackTypes = resources.getStringArray(trackTypesResId);
				        	Playlist.PlaylistExpander currentExpander = this.expander;
				        	// Author and image carry over from the input playlist before build()
				        	// makes the new one.
				        	currentExpander.author = inPlaylist.author;
				        	currentExpander.image = inPlaylist.image;
			                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
				        }
				    }
		        }

				// Cancellation is tested before the null check, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			        return;
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
			        return;
				} else {
			        setStatus(PlaylistStatus.EXPANDED);
			        // AudioService receives the expanded playlist. currentPlaylist is
			        // replaced by it only afterwards.
			        AudioService.onPlaylistExpanded(playlist);
			        
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
			        // Saving follows the expanded broadcast, so the final status becomes SAVED or
			        // ERROR_SAVING, not EXPANDED.
			        if (saveAfterExpand) {
			        	savePlaylist(playlist, filename);
			        }
				}
		        return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

		        // Saves whatever the static field holds; if it is null, savePlaylist reports
		        // ERROR_SAVING.
		        final Playlist inPlaylist = currentPlaylist;

		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inPlaylist, filename);
		        return;
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Returns null on cancel or abort, on a stale file, on a missing file and on an I/O error.
	 * Every case except cancel also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	// Assigned to the field before load so a cancel arriving during the load can mark it.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				// Taken before loading so the time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
	            loader.load(this, filename);

	            // bail out if loading was cancelled or aborted
	            if (loader.isFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            // A cancel returns null with the status still LOADING; the caller's cancel check
	            // turns that into CANCELLED_LOADING.
	            if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}

				// a non-positive max age accepts files of any age
	            long fileAge = now - loader.timestamp;
	            // With a one-day limit, a file stamped 25 hours ago gives fileAge 90,000,000 >
	            // 86,400,000 and is STALE; a timestamp in the future gives a negative age and is
	            // also STALE.
	            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
	            	return null;
	            }
	            playlist = loader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the caller sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
	            return playlist;
			} catch (FileNotFoundException e) {
            	// Caught ahead of IOException, its superclass, so a missing file is told apart
            	// from other read errors.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it gives the last setStatus even when no service instance
	 * exists; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on without
	 * loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
		    // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
		    // while the status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					// An I/O failure falls through to the ERROR_SAVING path below.
					e.printStackTrace();
				}
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so static readers see the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Reports the status field, so callers must call setStatus first for the broadcast to carry
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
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


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


    static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted status, not the instance field, so it works from any component with a
        // ContextWrapper.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus statusSnapshot = getStatus(context);
    	return (statusSnapshot == PlaylistStatus.LOADING) || (statusSnapshot == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus statusSnapshot = getStatus(context);
    	return (statusSnapshot == PlaylistStatus.SAVING) || (statusSnapshot == PlaylistStatus.EXPANDING);
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, even while
		// onHandleIntent is busy, so a cancel takes effect at once instead of waiting in the
		// queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    // The cancel intent is still queued by super, and onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
