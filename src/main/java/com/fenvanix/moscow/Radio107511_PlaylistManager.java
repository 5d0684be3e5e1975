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
 * Playlist IntentService responsible for loading, saving and 
 * expanding the current playlist.
 */
public class Radio107511_PlaylistManager extends IntentService {
	/**
	 * Also reused by savePlaylist for saving, which is why onDestroy checks for SAVING before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrored to shared preferences by setStatus; only the stored copy is readable from other
	 * components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;

	static private final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107511.PlaylistManager.";
	static private final String EXTRA_PREFIX  = "com.fenvanix.moscow.PlaylistManager.";
	static final String ACTION_LOAD                   = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND                 = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE                   = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL                 = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	//==========================================================================
	//                                  Statics
	//==========================================================================
	
	/**
	 * Gets this service's action prefix that is needed so as to uniquely
	 * specify a subclass action.
	 * @return  The prefix
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets the current playlist manager status.
	 * @return  The status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name and key as setStatus. If no status has been written
		// yet, it reads as UNKNOWN. valueOf throws IllegalArgumentException if the stored name is
		// not a PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.moscow.Radio107511.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Gets a value indicating whether a playlist load action is in progress.
	 * @param context  The context for retrieving the preferences
	 * @return  <b>true</b> if a load in is progress; <b>false</b> otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because an expand builds a new current playlist.
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets a value indicating whether a playlist save action is in progress.
	 * @param context  The context for retrieving the preferences
	 * @return  <b>true</b> if a save in is progress; <b>false</b> otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expand may end with a save.
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets a value indicating whether a playlist expand action is in progress.
	 * @param context  The context for retrieving the preferences
	 * @return  <b>true</b> if an expand in is progress; <b>false</b> otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist  The playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * Gets the current playlist.
	 * @return  The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets an intent to load a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loaderIntent = new Intent(Radio107511_PlaylistManager.ACTION_LOAD, null, context, Radio107511_PlaylistManager.class);	
		loaderIntent.putExtra(Radio107511_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check in loadPlaylist, so the file is accepted however old it is.
		// Without this extra, onHandleIntent falls back to 86400000 ms (24 hours).
		loaderIntent.putExtra(Radio107511_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loaderIntent;
	}


	//==========================================================================
	//                            Instance Methods
	//==========================================================================
	
    /**
     * Sets the service status and saves it to the shared preferences for access
     * by the activities binding to the loader service.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences("com.fenvanix.moscow.Radio107511.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("STATUS", status.name());
	    		// commit() writes synchronously, so a caller of getStatus sees the new value as
	    		// soon as this returns.
	    		prefsEditor.commit();
	    	}	    	
    	}
    }
	
	/**
	 * Default constructor.  
	 */
	public Radio107511_PlaylistManager() {
		super(Radio107511_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Called when the service is created.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {		
		// The loader is left alone while SAVING because the same field then holds the loader doing
		// the save.
		if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (	 (playlistExpander != null)) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
     * Receives requests to load, expand or save the current playlist and does the
     * work on a separate worker thread.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped without changing the status.
        if (intent == null)
        	return;
        
        final String action = intent.getAction(); 
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
            final String playlistFilename
            		= intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis
            		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	
    		Playlist newPlaylist = null;
            if ( (playlistFilename != null) && !"".equals(playlistFilename)) {
        		newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
	            // Cancellation is checked only after loadPlaylist returns. A cancel wins even if a
	            // playlist was loaded, and currentPlaylist is then kept unchanged.
	            if ( cancelled
	            		|| ((playlistLoader != null) && playlistLoader.isCancelled())
	            		|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(playlistFilename, null);
	            }
	            else {
	            	if (newPlaylist != null) {
	    	        	final Intent broadcastIntent = new Intent();
	    	        	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// Set before the broadcast, so receivers calling getCurrentPlaylist see
	    	        	// the new playlist.
	    	        	currentPlaylist = newPlaylist;
	    	        	broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    	        	localBroadcaster.sendBroadcast(broadcastIntent);
	            	}
	            	else {
	    	        	final Intent broadcastIntent = new Intent();
	    	        	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    	        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	        	broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	    	        	localBroadcaster.sendBroadcast(broadcastIntent);
	            	}
	            }
            }
            else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(playlistFilename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlistToExpand = currentPlaylist;
        	String playlistId = null;
            if (playlistToExpand != null) {	
            	
                // All four ids must name string arrays. They default to 0, which is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistId = playlistToExpand.id;
                final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                // A missing (null) filename still passes this test. savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(fileToSave)
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
        		Playlist newPlaylist = null;
        		if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistToExpand.id);
                	return;
        		}
        		else if (playlistToExpand != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
		        		playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
		        		if (playlistExpander != null) {
		        			String[] filesArray = resources.getStringArray(filesResId);
			        		String[] titlesArray = resources.getStringArray(titlesResId);
			        		String[] descriptionsArray = resources.getStringArray(descriptionsResId);
			        		String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		        			playlistExpander.description = playlistToExpand.description;
		        			playlistExpander.author = playlistToExpand.author;
		        			playlistExpander.image = playlistToExpand.image;
			        		newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		        		}
	        		}
        		}
		        
        		// A cancel during expand() wins over a built playlist, which is then discarded.
        		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistToExpand.id);
        		}
        		else {
		        	if (newPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
			            // AudioService is given the expanded playlist, which replaces currentPlaylist
			            // just below.
			            AudioService.onPlaylistExpanded(newPlaylist);

	            		if (newPlaylist != null) {
		        	        final Intent broadcastIntent = new Intent();
		        	        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	        currentPlaylist = newPlaylist;
		        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		        	        localBroadcaster.sendBroadcast(broadcastIntent);
	            		}

	            		// The save runs after the EXPANDED broadcast, so receivers may see
	            		// EXPANDED followed by SAVING and SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
	            			savePlaylist(newPlaylist, fileToSave);
		        	}
		        	else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
		        	}
        		}
            }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlistToSave = currentPlaylist;
            final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, fileToSave);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        }
    }

    /**
     * Handles cancel request.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService queues intents and runs them one at a time. A cancel is therefore acted on
    	// here, on the main thread, while earlier work is still running.
    	if ( (intent != null) && Radio107511_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
    		stopSelf();
    	}
    	// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Loads the playlist from a file.
     * @param file  The name of the file containing the playlist
     * @param maxAgeMillisecs  The maximum age, in milliseconds, allowed for the 
     *        loaded playlist.  Use zero to disable this check.
     * @return  The loaded playlist, or null if the load failed.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
    	Playlist newPlaylist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null) {
	    	try {
	    		long now = System.currentTimeMillis();
				playlistLoader.load(this, file);

	            if (playlistLoader.isFailed())
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
	            	return null;

				// now is taken before the load, so time spent loading does not add to the age.
				long playlistAgeMillisecs = now - playlistLoader.timestamp;

				// If the playlist surpasses its maximum age, discard it.
				if ( (maxAgeMillisecs > 0) && ( (playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	            	
				newPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

	            AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return newPlaylist;
    }

    /**
     * Saves the specified playlist to a file in local storage.
     * @param playlistToSave  The playlist to save to local storage
     * @param fileToSave  The name of the file to which to save the playlist
     */
    private void savePlaylist(Playlist playlistToSave, String fileToSave) {
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an
        // error broadcast.
        if ( (playlistToSave != null) && (fileToSave != null) && !"".equals(fileToSave)) {
        	setStatus(PlaylistStatus.SAVING);
            // store the modified playlist in local storage in background thread
        	playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        	if (playlistLoader == null)
        		return;
			try {
				playlistLoader.save(this, fileToSave);
				setStatus(PlaylistStatus.SAVED);
	        	Intent savedIntent = new Intent();
	        	savedIntent.setAction(ACTION_PLAYLIST_SAVED);
	        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	savedIntent.putExtra(EXTRA_FILENAME, fileToSave);
	        	localBroadcaster.sendBroadcast(savedIntent);
	        	// Returning here skips the error reporting below, which is reached only on bad
	        	// input or an IOException.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
       	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileToSave, null);
    }

    /**
     * Broadcasts an error.
     * @param fileToSave
     * @param playlistId
     */
    private void broadcastError(String fileToSave, String playlistId) {
        // EXTRA_STATUS takes the current status, so callers must call setStatus before this. File
        // and id extras are added only when they are non-null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileToSave != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileToSave);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

}
