/*
 * Loads, expands and saves one shared playlist. It handles LOAD, EXPAND and SAVE intents one at a
 * time on the IntentService worker thread and reports each outcome through local broadcasts. LOAD
 * reads a file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * EXPAND builds a fuller playlist from four string-array resources with Playlist.PlaylistExpander,
 * and SAVE writes the current playlist to a file. The static currentPlaylist carries a loaded or
 * expanded playlist into later EXPAND and SAVE intents, and every step stores a PlaylistStatus in
 * SharedPreferences for the static helpers to read back.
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

public class Radio107488_PlaylistManager extends IntentService 
{
	private static final String KEY_STATUS = "STATUS";

	public static final String BROADCAST_PREFIX = "com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
	public static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107488.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any one service instance. It is set by a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel can mark it CANCELLED while it
     * runs.
     */
    private volatile Playlist.PlaylistLoader loader;
 	private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Radio107488_PlaylistManager() 
    {
        super("Radio107488_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist skip the staleness
     * check, so the file's timestamp never rejects it.
     */
    static Intent createLoadIntent(final Context context, final String path)
    {
        Intent intent = new Intent(
        		ACTION_LOAD,
                null,
                context,
                Radio107488_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL act at once, even
     * while another intent is being handled on the worker thread, instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null) 
    	{
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
            	// Read by the worker after loadPlaylist returns and before expansion starts.
            	// Nothing in this class clears it.
            	cancelled = true;
            	if (loader != null) 
            	{
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
            	if (expander != null) 
            	{
					expander.cancel();
				}
            	stopSelf();
            }
		}
        // Every intent, CANCEL included, still goes to the superclass and so reaches
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 1000*60*60*24 = 86,400,000 ms, which is one day.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) 
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
				}
                
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                
                // Checked after the load even when it succeeded. A cancel that arrives during the
                // read therefore discards the playlist and reports CANCELLED_LOADING instead of
                // publishing it.
                if (cancelled || 
                		(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                if (loadedPlaylist != null) 
                {
                	if (loadedPlaylist != null) 
                	{
                    	final Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Becomes the input of later EXPAND and SAVE intents.
                        currentPlaylist = loadedPlaylist;
                        
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
					}
				}
                else
                {
                	final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on whatever the last load or expand left in currentPlaylist.
            	// With none, it fails with ERROR_EXPANDING and a broadcast carrying no filename or
            	// id.
            	final Playlist playlist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
            	if (playlist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	
            	playlistId = playlist.id;
                // All four resource ids default to 0, so callers must pass each one. They are read
                // below as string arrays and handed together to expand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                }
                else if (playlist != null) 
                {
	                final Resources res = getResources();
	                if (res != null) 
	                {
		                // Stored in the field before expanding so that onStartCommand or onDestroy
		                // can cancel it mid-run.
		                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		                if (expander != null) 
		                {
			                final String[] files = res.getStringArray(filesResId);
		                	final String[] titles = res.getStringArray(titlesResId);
			                final String[] descrs = res.getStringArray(descrsResId);
			                final String[] trackTypes = res.getStringArray(trackTypesResId);
			                // Copied from the source playlist because the expander is built from
			                // only its id and folder.
			                expander.description = playlist.description;
							expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
		                }
	                }
                }

                // A cancel during expand() is caught here. It is reported with the playlist id,
                // and any result is dropped.
                if (expander != null && expander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
					return;
                }

                if (expandedPlaylist != null) 
                {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told of the new playlist before currentPlaylist changes and
                	// before the broadcast goes out.
                	AudioService.onPlaylistExpanded(expandedPlaylist);

                	if (expandedPlaylist != null) 
                	{
                    	final Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = expandedPlaylist;
                        
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
                        localBroadcastManager.sendBroadcast(broadcast);
					}                	
                	if (saveAfterExpanding) 
                	{
						// Saving runs on the same worker thread, so its SAVED or ERROR_SAVING
						// status and broadcast come after the EXPANDED broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
				}
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now, whether from a load or an expand. With
                // none, savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * Writes the playlist through a loader built around it and reports SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave,
			final String filename) 
	{
		if (playlistToSave != null && filename != null && !"".equals(filename)) 
        {
			setStatus(PlaylistStatus.SAVING);
	        // Kept in the loader field, so onDestroy's SAVING test is what stops a running save
	        // from being marked cancelled.
	        loader = new Playlist.PlaylistLoader(playlistToSave);
	        if (loader != null) 
	        {
			    try 
			    {
			        loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);

	        		final Intent broadcast = new Intent();

	                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                
	                localBroadcastManager.sendBroadcast(broadcast);
	                // Returning here keeps the success path from reaching the error status below.
	                return;
			    }
				catch (final IOException e) 
				{
			    	e.printStackTrace();
			    }
	        }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * Keeps the status in memory and writes its name to private preferences so readStatus can see
	 * it from any context. commit() is synchronous, so the value is stored before the next step
	 * runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) 
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				"com.fenvanix.moscow.Radio107488.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when it was read, not cancelled or failed, and fresh enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status
	 * unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) 
        {
		    try 
		    {
		    	// The time is taken before reading, so the read's own duration does not count
		    	// toward the age.
		    	final long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.isFailed()) 
		        {
			        final long age = now - loader.timestamp;
			        // Example: with maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now,
			        // the age is over the limit and the result is STALE. A timestamp after now
			        // gives a negative age and is STALE too, while a maxAgeMs of 0 or less skips
			        // the test.
			        if ((maxAgeMs > 0) && 
			        		(age < 0 || age > maxAgeMs)) 
			        {
			        	setStatus(PlaylistStatus.STALE);
			        	return null;
			        }
			        
			    	loadedPlaylist = loader.getPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			        // AudioService is notified here, inside the load, before onHandleIntent
			        // publishes the playlist.
			        AudioService.onPlaylistLoaded(loadedPlaylist);
		        }
		        else if (!loader.isCancelled())
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		    }
		    catch (final FileNotFoundException e) 
		    {
		        // Caught before IOException, of which it is a subclass, so a missing file gets its
		        // own NOT_FOUND status.
		        setStatus(PlaylistStatus.NOT_FOUND);
		    }
			catch (final IOException e) 
			{
		    	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }
		return loadedPlaylist;
	}
	
	/**
	 * Receivers read the current status from EXTRA_STATUS to tell which operation failed and how.
	 * Filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) 
	{
		final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) 
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) 
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() 
	{
		// While a save is in progress the loader is left running, so destroying the service does
		// not mark the save cancelled. A running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.fenvanix.moscow.Radio107488.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) 
		{
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * These helpers report the last stored status, which stays in preferences after the service
	 * stops.
	 */
	static boolean isExpanding(final ContextWrapper context) 
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, not only LOADING.
	 */
	static boolean isLoading(final ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Busy means SAVING or EXPANDING; LOADING alone is not busy.
	 */
	static boolean isBusy(final ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.fenvanix.moscow.Radio107488.PlaylistManager.";
	}
}
