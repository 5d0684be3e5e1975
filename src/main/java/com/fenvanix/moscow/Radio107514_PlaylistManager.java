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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio107514_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "com.fenvanix.moscow.Radio107514.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.fenvanix.moscow.Radio107514.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.fenvanix.moscow.Radio107514.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.moscow.Radio107514.PlaylistManager.action.SAVE";
	
	// Intent broadcast actions
	static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.ERROR";
	
	// Extras for intents / broadcasts
	private static final String EXTRA_FILENAME = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Key of the status kept in shared preferences, so other components 
	// can read it at any time and not only when it changes
	private static final String PREFS_STATUS = "STATUS";
	
	// Default maximum age (24 hours) of a playlist loaded from local storage
	// when the load intent doesn't give one
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
	// Name of the shared preferences where we keep data
	private static final String PACKAGE_PREFIX = "com.fenvanix.moscow.Radio107514.PlaylistManager";
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	}
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are set on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel work in progress. savePlaylist also reuses the loader field for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/** Presently loaded and expanded playlist */
	private static Playlist currentPlaylist;
	

	/**
	 * Set from onStartCommand on the main thread and checked on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Creates an intent to start the service with the action to load a new
	 * playlist, with no limit on the age of the loaded playlist.
	 *
	 * @param packageContext A Context of the application package implementing this class.
	 * @param filename Name of the file that contains the playlist.
	 * @return An intent to use in startService
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, packageContext, Radio107514_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, because loadPlaylist only tests positive limits. The 24-hour
		// default applies only when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Radio107514_PlaylistManager() {
		super("Radio107514_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get an instance of LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, so that the cancelled flag is set
		// right away instead of waiting for the intent being handled in 
		// onHandleIntent to finish
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {		
			cancelled = true;
			
			// If a loading operation was in progress, ask the loader to stop
			if (loader != null) {
				// Marks the loader cancelled from the main thread while the worker may still be
				// inside load.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// If the remains of an expansion operation must be stopped, ask 
			// the expander to stop			
			if (expander != null) {
				expander.cancel();
			}
			
			// Immediately stop the service
			stopSelf();
		}
		
		// The cancel intent is still queued. onHandleIntent has no branch for CANCEL, so its
		// queued copy does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because savePlaylist reuses this field for the
		// save, so a save in progress is let run.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() ||  expander.isRunning())) {
			expander.cancel();			
		}
	
		super.onDestroy();
	}

	
	/**
	 * Handles intents sent to it when they can't be processed immediately.
	 * 
	 * It is expected intents with the LOAD action to include the filename
	 * of the playlist file to be used.
	 * 
	 * Cancel requests (intents with the action CANCEL) are handled in 
	 * <code>onStartCommand</code>, not here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. createLoadIntent always sends 0, which
				// means no limit.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				// Null and empty names are both rejected before any file access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast an intent with status = ERROR_LOADING
					broadcastError(filename, null);
				}
				else {
					// Load file from internal storage
					playlist = loadPlaylist(filename, maxPlaylistAge);
					
					// If cancel was requested, don't go on
					if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast an intent with status = CANCELLED_LOADING
						broadcastError(filename, null);
					}
					else {
						// If we've got a valid Playlist, broadcast it;
						// otherwise report the error to the UI
						if (playlist != null) {
							if (playlist != null) {
								// Build the intent
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// already get the new playlist.
								setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								// Fire it!
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			}			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
				// during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast an intent with status = ERROR_EXPANDING
					broadcastError(null, null);
				}
				else {
				final String playlistId = sourcePlaylist.id;
				
				// All four array ids must be given. A missing extra yields 0, which is no valid
				// resource id, so getStringArray would throw.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist myPlaylist = null;
				
				// If cancel was requested, don't go on
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast an intent with status = CANCELLED_EXPANDING
					broadcastError(null, sourcePlaylist.id);
				}
				else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// Build new Playlist with the contents of the given arrays
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);						
						if (expander != null) {
							
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// Set standard fields
							expander.author = sourcePlaylist.author;
	
							// Expand the playlist with its tracks	
							myPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// If the expansion was cancelled, don't go any further
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Cancellation was already reported above
				}
				else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast an intent with status = CANCELLED_EXPANDING
					broadcastError(null, playlistId);
				}
				else {
					// Expansion completed succesfully
					if (myPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Update playlist information inside the audio player service
						AudioService.onPlaylistExpanded(myPlaylist);
						
						// Broadcast the new playlist
						if (myPlaylist != null) {
							// Build the intent
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As in the load path, set before broadcasting so receivers see the
							// expanded playlist.
							setCurrentPlaylist(myPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
							
							// Fire it!
							broadcastManager.sendBroadcast(playlistExpandedIntent);							
						}
						
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(myPlaylist, filename);
						} 
					}
					else {	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast an intent with status = ERROR_EXPANDING
						broadcastError(null, playlistId);
					}
				}
				}
			}			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(Radio107514_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}			
		}
		// Cancel requests need no handling here, since they are managed 
		// in onStartCommand to make them happen quicker
	}
	

	/**
	 * A missing key gives UNKNOWN. A stored string that is no PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Load status information from shared preferences
		SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Whenever the status changes, store it in shared preferences 
		// so other components can access it
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the stored status is on disk before the next
				// step of the operation runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure or cancellation this is. Filename and playlist
		// id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	/*
	 * Attempts to load the given playlist from local storage; returns null 
	 * when a positive freshnessAgeLimit is given and the playlist is older 
	 * than it
	*/
	private Playlist loadPlaylist(String filename, long freshnessAgeLimit) {
		// Initialize return value
		Playlist playlist = null;
		
		// Create a new loader for the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file is not counted in its
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(Radio107514_PlaylistManager.this, filename);

				// If cancel was requested or loading failed, don't bother to go on
				if (!loader.isCancelled() && !loader.isFailed()) {					
					// With the 24-hour limit of 86400000 ms, a file modified 25 hours ago gives
					// 90000000 ms, so it is STALE and null is returned. A negative difference,
					// meaning a modification time in the future, is stale too.
					long timeDiff = now - loader.timestamp;
					if (freshnessAgeLimit > 0
							&& (timeDiff < 0 || timeDiff > freshnessAgeLimit)) {
						// The loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(Radio107514_PlaylistManager.this);					
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast an intent with status = ERROR_SAVING
			broadcastError(filename, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader with one wrapping the playlist to save. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {			
				try {
					loader.save(Radio107514_PlaylistManager.this, filename);
						// SAVED is reached only when save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
						
						// Broadcast an intent to inform that the playlist 
						// was saved
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
						
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						
						// Broadcast an intent with status = ERROR_SAVING
						broadcastError(filename, null);
					}
			}
			
		}	
		
	}

}
