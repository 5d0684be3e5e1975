/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, while a CANCEL intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander. Each step records a PlaylistStatus both in the volatile status field
 * and in SharedPreferences, so other components can poll it through readStatus, isLoading,
 * isExpanding and isSaving without binding. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A loaded or expanded playlist becomes the static
 * currentPlaylist, which a later EXPAND or SAVE intent works on, and an expand may chain straight
 * into a save.
 */
package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107497_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below begins with this prefix, so a receiver can match them
	 * by it; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() { return "com.fenvanix.moscow.Radio107497.PlaylistManager."; } 
	
    private static final String ACTION_EXPAND = "com.fenvanix.moscow.Radio107497.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.fenvanix.moscow.Radio107497.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenvanix.moscow.Radio107497.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.moscow.Radio107497.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so they reach only receivers
     * registered in this app's process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.moscow.Radio107497.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.moscow.Radio107497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.moscow.Radio107497.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.moscow.Radio107497.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.fenvanix.moscow.Radio107497.PlaylistManager.broadcast.ERROR";

    /**
     * The four resource-id extras name string arrays read with getStringArray during EXPAND; each
     * defaults to 0 when absent, so callers of EXPAND must supply all four.
     */
    static final String EXTRA_FILES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name() on NOT_LOADED and ERROR broadcasts, so receivers can map it
     * back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preference file and key holding the last status as an enum name, written by setStatus and
     * read by the static status queries.
     */
    static final String PREFS_NAME = "com.fenvanix.moscow.Radio107497.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is,
     * since any maxAgeMillis at or below zero skips the age test.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio107497_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Returns null when the loader was cancelled or failed, when the playlist is stale or missing,
     * or on an IO error. A cancelled loader leaves the status as the caller set it, LOADING; a
     * failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	PlaylistStatus newStatus;
    	
    	Playlist res = null;

        store = new Playlist.PlaylistLoader();
        if(store != null) {
        	try {
        		long timeStart = System.currentTimeMillis();
        		store.load(this, filename);
        		if(store.isFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		if(store.isCancelled() || store.isFailed())
        			return res;
        		// Age is measured from just before the load started back to the stored timestamp.
        		// Example: with maxAgeMillis 86,400,000, an age of 90,000,000 fails the test and
        		// gives STALE. A timestamp later than timeStart gives a negative age, which also
        		// counts as stale unless maxAgeMillis is 0 or less.
        		long age = timeStart - store.timestamp; 
        		if(maxAgeMillis <= 0 || 
    				age >= 0 && age <= maxAgeMillis) {
                    res = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService receives the playlist here, before onHandleIntent publishes it
                    // as currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(res);
                    return res;
        		} else {
        			newStatus = PlaylistStatus.STALE;
        		}
        	} catch(FileNotFoundException e) {
        		// A missing file gets its own status, NOT_FOUND, so receivers can tell it apart
        		// from a read error.
        		newStatus = PlaylistStatus.NOT_FOUND;
        	} catch(IOException e) {
        		e.printStackTrace();
        		
        		newStatus = PlaylistStatus.ERROR_LOADING;
        	}

        	setStatus(newStatus);
        }

    	return res;
    }

   /**
    * Volatile for the same cross-thread cancel as store. It stays set after an expand, so a later
    * LOAD also checks whether it was cancelled.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Static so other components can read the status without a service instance; returns UNKNOWN
    * when nothing has been stored yet. setStatus stores value.name(), which valueOf maps back to
    * the constant.
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
	    PlaylistStatus res = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if(prefs != null) {
	    	if(prefs.contains(PREFS_STATUS))
	    		res = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }

	    return res;
   }
   
   /**
    * Set in onCreate; every broadcast goes through it, so no send can happen before onCreate runs.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   
   /**
    * Set only by a CANCEL intent in onStartCommand; onHandleIntent reads it after loading and
    * before expanding.
    */
   private volatile boolean cancelled; 

   /**
    * Static, so it outlives this service instance and carries a LOAD or EXPAND result to a later
    * EXPAND or SAVE in the same process.
    */
   private static Playlist currentPlaylist;
   
   static Playlist getCurrentPlaylist() { return currentPlaylist; } 
   
   static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
   
   /**
    * A null playlist, or a null or empty filename, skips the write and yields ERROR_SAVING.
    * Otherwise a new PlaylistLoader wrapping pl does the write, replacing store, and the outcome
    * is stored as SAVED or ERROR_SAVING. SAVED broadcasts PLAYLIST_SAVED with the filename; any
    * other outcome goes out as an ERROR broadcast whose status extra reads ERROR_SAVING.
    */
   private void savePlaylist(Playlist pl, String filename) {
       PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
	   
	   if(pl == null || filename == null || "".equals(filename))
		   newStatus = PlaylistStatus.ERROR_SAVING;
	   else {
	        // Published before the write so isSaving reports true while it runs, and so onDestroy
	        // leaves this loader uncancelled.
	        setStatus(PlaylistStatus.SAVING);
	   
	        store = new Playlist.PlaylistLoader(pl);
	        if(store == null)
	        	return;
	    
	    	try {
	    		store.save(this, filename);
	    		newStatus = PlaylistStatus.SAVED;
	    	} catch(IOException e) {
	    		e.printStackTrace();

				newStatus = PlaylistStatus.ERROR_SAVING;
	    	}
	   }

	   setStatus(newStatus);

	   if(newStatus == PlaylistStatus.SAVED) {
	    	// broadcast that the playlist is saved
	   		
	    	Intent broadcastIntent = new Intent();
	   		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   		
	   		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	   		
	   		broadcastManager.sendBroadcast(broadcastIntent);
	    } else
	    	broadcastError(filename, null);
   }
   
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * commit() writes synchronously, so a readStatus call made right after this returns already
    * sees the new value.
    */
   private void setStatus(PlaylistStatus value) {
	   status = value;
	   
	   SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	   if(prefs != null) {
		   SharedPreferences.Editor editor = prefs.edit();
		   if(editor != null) {
			   editor.putString(PREFS_STATUS, value.name());
			   editor.commit();
		   }
	   }
   }

   /**
    * Either id may be null and is then left out. The status extra is whatever setStatus stored
    * last, so callers set the failure status first.
    */
   private void broadcastError(String errorFilename, String errorPlaylistId) {
   		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(ACTION_ERROR);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

   		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
   		
   		if(errorFilename != null)
   			broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
   		
   		if(errorPlaylistId != null)
   			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
   		
   		broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   /**
    * EXPANDING counts as loading here and also as saving in isSaving, because an expand can be
    * followed by a save when SAVE_AFTER_EXPANDING is set.
    */
   static boolean isLoading(ContextWrapper cw) {
	   PlaylistStatus status = readStatus(cw);
	   
	   return status == PlaylistStatus.LOADING ||
			  status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isExpanding(ContextWrapper cw) {
	   return readStatus(cw) == PlaylistStatus.EXPANDING; 
   }
   
   static boolean isSaving(ContextWrapper cw) {
	   PlaylistStatus status = readStatus(cw);
	   
	   return status == PlaylistStatus.SAVING ||
			  status == PlaylistStatus.EXPANDING;
   }
   
    /**
     * The name passed to the superclass names the worker thread.
     */
    public Radio107497_PlaylistManager() {
        super("Radio107497_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader still running or pending is marked CANCELLED unless a save is underway, so a write
     * in progress can finish. A running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if(status != PlaylistStatus.SAVING && 
    	   store != null    		      &&
    	   (store.isRunning() || 
    		store.isPending())) {
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if(expander != null && 
    	   (expander.isRunning() || 
    		expander.isPending()))
    			expander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first so pollers see it while loadPlaylist runs; a null or empty
            // filename fails straight to ERROR_LOADING without touching the loader.
            if (ACTION_LOAD.equals(action)) {
           		setStatus(PlaylistStatus.LOADING);

           		final String filename = intent.getStringExtra(EXTRA_FILENAME);
           	    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

           	    Playlist res = null;
           	    if(filename != null &&
           		   !"".equals(filename)) {
           	    		res = loadPlaylist(filename, maxAgeMillis);

           	    		// Any of the three cancel signals overrides whatever status loadPlaylist
           	    		// left and reports CANCELLED_LOADING in an ERROR broadcast, so neither
           	    		// NOT_LOADED nor LOADED is sent.
           	    		if(cancelled || 
           	    		   store != null && 
           				   store.isCancelled() ||
           				   expander != null && 
           			       expander.isCancelled()) {
           			        setStatus(PlaylistStatus.CANCELLED_LOADING);
           			        
           			        broadcastError(filename, null);
           			        
           			        return;
           	    		}
           	   } else {
           		   setStatus(PlaylistStatus.ERROR_LOADING);

           		   broadcastError(filename, null);

           		   return;
           	   }

           	   // The status sent is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
           	   if(res == null) {
           		    Intent broadcastIntent = new Intent(); 
           			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
           			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

           			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
           			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
           			
           			broadcastManager.sendBroadcast(broadcastIntent);
           	    } else {
           	    	if(res != null) {
           	    		if(res != null) {
           	        		Intent broadcastIntent = new Intent(); 
           	        		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
           	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               	   		
           	        		// The loaded playlist becomes the target for later EXPAND and SAVE
           	        		// intents.
           	        		currentPlaylist = res;

           	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               	    		
           	        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
               		        
           	        		broadcastManager.sendBroadcast(broadcastIntent);
           	    		}
           	    	}
           	    }
            } else if(ACTION_EXPAND.equals(action)) {
           		setStatus(PlaylistStatus.EXPANDING);

           		// EXPAND works on currentPlaylist; when it is null, the result is ERROR_EXPANDING
           		// with neither filename nor id in the broadcast.
           		Playlist pl = currentPlaylist;
          		if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
          		} else {
          			String errorPlaylistId = pl.id;
          			
	           		final int filesListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	           		final int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	           		final int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	           		final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	           		
	           		final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
	           		// An empty target filename turns the save off; a null one leaves the flag as
	           		// sent, and savePlaylist then reports ERROR_SAVING.
	           		final boolean saveAfterExpanding = 
	           				"".equals(expandedFilename) ?
	           				false :
	           				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
           
	           		Playlist res = null;
	           		// A CANCEL that arrived before this intent was handled stops the expand before
	           		// any resources are read.
	           		if(cancelled) {
	           	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           	        
	           	        broadcastError(null, pl.id);

	           	        return;
	           		} else if(pl != null) {
	           			Resources resources = getResources();
	           			if(resources != null) {
	                       	// The expander gets the source playlist's id and folder, plus its
	                       	// author, description and image below, and builds the new playlist
	                       	// from the four string arrays.
	                       	expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
	           		    	if(expander != null) {
	           		    		String[] filesList = resources.getStringArray(filesListResId);
	           		    	    String[] titleList = resources.getStringArray(titlesListResId);
	           					String[] descriptionList = resources.getStringArray(descriptionsListResId);
	           			    	String[] trackTypeList = resources.getStringArray(trackTypesListResId);

	           			    	expander.author = pl.author;
	           			    	expander.description = pl.description;
	           			    	expander.image = pl.image;

	           			    	res = expander.expand(filesList, titleList, descriptionList, trackTypeList).build();
	           		    	}
	           			}
	           		 } 
	           		
	           	     // A cancel during expand() is checked before the result is used, so a
	           	     // cancelled run never replaces currentPlaylist.
	           	     if(expander != null && 
	           		    expander.isCancelled()) {
	           	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           	      
	           	    	broadcastError(null, errorPlaylistId);

	           	    	return;
	           	     }

	           	     if(res != null) {
	           	    	 setStatus(PlaylistStatus.EXPANDED);

	           	    	// AudioService gets the expanded playlist before the broadcast and before
	           	    	// it replaces currentPlaylist.
	           	    	AudioService.onPlaylistExpanded(res);
	           	    	
	           	    	 if(res != null) {
		           	    	Intent broadcastIntent = new Intent(); 
		           			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		           			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	           	    		currentPlaylist = res;
	           		    
	           	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);

		           			broadcastManager.sendBroadcast(broadcastIntent);
	           	    	 }

	           			// The optional save runs after the EXPANDED broadcast on this same thread,
	           			// moving the status on to SAVING and then SAVED or ERROR_SAVING.
	           			if(saveAfterExpanding)
	           				savePlaylist(res, expandedFilename);
	           	     } else {
	           	    	 setStatus(PlaylistStatus.ERROR_EXPANDING);
	           	    	 
	           	    	 broadcastError(null, errorPlaylistId);
	           	     }
           		}
            } else if(ACTION_SAVE.equals(action)) {
           		// SAVE writes whatever currentPlaylist holds at this moment; if it is null,
           		// savePlaylist reports ERROR_SAVING.
           		setStatus(PlaylistStatus.SAVING);

           		savePlaylist(
           				currentPlaylist, 
           				intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, ahead of the queued work, so CANCEL can
     * reach a load or expand already running in onHandleIntent. stopSelf then ends the service,
     * and onDestroy repeats the cancel. The intent is still passed to the superclass, which queues
     * it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
           		cancelled = true;

           		if(store != null)
           			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

           		if(expander != null)
           			expander.cancel();
           		
           		stopSelf();
            }
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
