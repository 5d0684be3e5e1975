/*
 * Loads, expands and saves playlists on a background worker thread, handling one queued intent at
 * a time. onHandleIntent picks a branch by action: LOAD reads a file and checks its age, EXPAND
 * builds a new playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist carries results between requests. Each
 * status change is committed to private SharedPreferences so the static query methods can read it
 * from any context. Results go out as local broadcasts, and a CANCEL intent is acted on in
 * onStartCommand, ahead of the queue.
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

public class Radio107500_PlaylistManager extends IntentService {

	  /**
	   * Copy of the last value passed to setStatus, read back as the STATUS extra of broadcasts;
	   * volatile because onDestroy reads it on the main thread while the worker writes it.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Most recent loader, replaced by every load and save; the main thread may flip its state to
	   * CANCELLED while the worker uses it.
	   */
	  private volatile Playlist.PlaylistLoader loader = null;
	  /**
	   * Set by a CANCEL intent and never cleared in this class, so it lasts for the life of this
	   * service instance.
	   */
	  private volatile boolean cancelled = false;
	  private volatile Playlist.PlaylistExpander expander = null;
	  /**
	   * Static so it outlives the service instance; set by a successful LOAD or EXPAND or by
	   * setCurrentPlaylist, and read by EXPAND and SAVE.
	   */
	  private static Playlist currentPlaylist = null;
	  /**
	   * Assigned in onCreate; every broadcast send depends on onCreate having run first.
	   */
	  private LocalBroadcastManager broadcastManager = null;

	  public Radio107500_PlaylistManager() {
	    super("Radio107500_PlaylistManager");
	  }
	  
	  /**
	   * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
	   * limit; without that extra onHandleIntent would default to one day.
	   */
	  static Intent createLoadIntent(Context context, String filename) {
		    Intent intent = new Intent("com.fenvanix.moscow.Radio107500.PlaylistManager.action.LOAD", null, context, Radio107500_PlaylistManager.class);
		    intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		    intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		    return intent;
		  }	  	  
	  
	  /**
	   * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
	   * cancel, status stays LOADING as set by the caller; a failure with no exception sets
	   * ERROR_LOADING.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		    Playlist playlist = null;
		    loader = new Playlist.PlaylistLoader();
		    if (loader != null) {
		      try {
		        // Time is taken before loading, so age is measured from the start of the call.
		        long currentTime = System.currentTimeMillis();		            
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.isFailed()) {
		          // Example with maxAgeMillis 86400000: a timestamp 2 hours old gives age 7200000
		          // and is accepted; 25 hours old, or a timestamp in the future (negative age),
		          // gives STALE.
		          long age = currentTime - loader.timestamp;
		          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
		            playlist = loader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // Hand the loaded playlist to the audio service
		            AudioService.onPlaylistLoaded(playlist);
		          } else {
		            playlist = null;
		            setStatus(PlaylistStatus.STALE);
		          }
		        } else if (loader.isFailed()) {
		          setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		      }
		      catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND); 
		      }
		      catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING); 
		      }
		    }
		    return playlist;
		  }
	  
		  /**
		   * Every action string in this class is this prefix followed by "action.LOAD",
		   * "action.EXPAND", "action.SAVE" or "action.CANCEL".
		   */
		  public static String getActionPrefix() {return "com.fenvanix.moscow.Radio107500.PlaylistManager.";}
	  
	  /**
	   * Reads the persisted status, so it reflects the last setStatus even from another component;
	   * gives UNKNOWN when nothing has been stored yet.
	   */
	  static PlaylistStatus getStatus(ContextWrapper context) {
		    PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		    
		    SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.moscow.Radio107500.PlaylistManager", MODE_PRIVATE);
		    if ((prefs != null) && prefs.contains("STATUS")) {
		      retValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		    }
		    
		    return retValue;
		  }
	  
	  static void setCurrentPlaylist(Playlist playlist) {
		    Radio107500_PlaylistManager.currentPlaylist = playlist;
		  }
	  
	  /**
	   * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	   * that carries the filename if there is one.
	   */
	  private void savePlaylist(Playlist playlist, String filename) {
		  if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			  setStatus(PlaylistStatus.ERROR_SAVING);
			  broadcastError(filename, null);
			  return;
		  }
		    
		  // SAVING is set before the write so that onDestroy leaves this loader running instead of
		  // cancelling it mid-save.
		  setStatus(PlaylistStatus.SAVING);
	    
		  //Save the playlist
		  loader = new Playlist.PlaylistLoader(playlist);
		  if (loader == null) return;

		  try {	      
			  loader.save(this, filename);
			  setStatus(PlaylistStatus.SAVED);   
			  
			  //Notify the listeners
			  Intent intent = new Intent();
			  intent.setAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			  intent.addCategory(Intent.CATEGORY_DEFAULT);
			  intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
			  // On success, listeners get the filename that was written; the playlist id is not
			  // included.
			  broadcastManager.sendBroadcast(intent);
		  }
		  catch (IOException e) {
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_SAVING);
			  broadcastError(filename, null);
		  }   
	  }
	  
	  /**
	   * Uses commit rather than apply, so the value is on disk before this returns and the static
	   * getters see it at once.
	   */
	  private void setStatus(PlaylistStatus status) {
		  this.status = status;
		  
		  SharedPreferences prefs = getSharedPreferences("com.fenvanix.moscow.Radio107500.PlaylistManager", MODE_PRIVATE);
		  if (prefs != null) {      
			  SharedPreferences.Editor editor = prefs.edit();
			  if (editor != null) {
				  editor.putString("STATUS", status.name());
				  editor.commit();
			  }
		  }
	  }
	  
	  /**
	   * The STATUS extra comes from the status field, so callers must call setStatus before this;
	   * filename and id are added only when non-null.
	   */
	  private void broadcastError(String filename, String playlistID) {
		  Intent intent = new Intent();
		  intent.setAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.ERROR");
		  intent.addCategory(Intent.CATEGORY_DEFAULT);
		  intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
		  if (filename != null) intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		  if (playlistID != null) intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		  broadcastManager.sendBroadcast(intent);
	  }
	  
	  static Playlist getCurrentPlaylist() {
		    return currentPlaylist;
		  }
	  
	  static boolean isExpanding(ContextWrapper context) {
		    return getStatus(context) == PlaylistStatus.EXPANDING;
		  }
	  
	  /**
	   * Both of these read the persisted status, not the field, so they work without a reference
	   * to the running service.
	   */
	  static boolean isLoadingOrExpanding(ContextWrapper context) {
		    PlaylistStatus status = getStatus(context);
		    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		  }
	  
	  static boolean isSavingOrExpanding(ContextWrapper context) {
		    PlaylistStatus status = getStatus(context);
		    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this); 
	  }


	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {      
	    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
	    // the loader and expander while the worker is still busy with an earlier intent.
	    if ((intent != null) && ("com.fenvanix.moscow.Radio107500.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
	      cancelled = true;
	      if (loader != null) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (expander != null) expander.cancel();
	      stopSelf();   
	    }
	    
	    // The CANCEL intent is still queued, but its onHandleIntent branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	  }

	  @Override
	  public void onDestroy() {
	    // A running load is cancelled on destroy, but not while status is SAVING.
	    if ((status != PlaylistStatus.SAVING) && (loader != null) && loader.isRunning()) {
	      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    
	    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	      expander.cancel();
	    }
	    super.onDestroy();
	  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.fenvanix.moscow.Radio107500.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //1 Day
        
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);  
          broadcastError(filename, null);
        }
        else {                
          Playlist playlist = null;
          playlist = loadPlaylist(filename, maxAgeMillis);          
          
          //Report the result only if nothing was cancelled
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
            if (playlist != null) {
            	if ( playlist != null ) {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful, uncancelled load.
                currentPlaylist = playlist;
                broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast_intent);
              }
            }
            else {
              Intent broadcast_intent = new Intent();
              broadcast_intent.setAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
              broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
              broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast_intent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);          
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        String playlistID = null;
        Playlist playlist = null;

        // Expanding needs a current playlist; without one the branch ends with ERROR_EXPANDING and
        // a null id.
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          playlistID = oldPlaylist.id;
          boolean saveAfterExpanding = false;
          
          //Get extras from the intent
          int filesResID = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
          int trackTypesResID = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
          String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME"); 
          // An empty filename forces no save; a null filename leaves the flag as sent, and
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = ("".equals(filename))?false:intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
          else if (oldPlaylist != null) {          
            Resources resources = getResources();
            if (resources != null) {
              // The new playlist keeps the old one's id and folder, and its description, image and
              // author are copied over before expanding.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);              
              if (expander != null) {
                
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                
                expander.description = oldPlaylist.description;
                expander.image = oldPlaylist.image;
                expander.author = oldPlaylist.author;

                // The four arrays come from the resource IDs in the intent and are passed to
                // expand in this order.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
      
          //Report the result only if expanding was not cancelled
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // A cancel seen before expanding has already been reported above.
          } else if ((expander == null) || !expander.isCancelled()) {
            if (playlist != null) {
              // EXPANDED is set before broadcasting; a later save then moves the status on to
              // SAVING and SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService is given the expanded playlist, before currentPlaylist
              // is replaced.
              AudioService.onPlaylistExpanded(playlist);
              
              if (playlist != null) {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist here means a later SAVE or EXPAND works from the
                // expanded list.
                currentPlaylist = playlist;
                broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast_intent);
              }
              
              // Saves the new playlist directly, not whatever currentPlaylist might hold later.
              if (saveAfterExpanding) {                
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
            
          } else {
	            // Reached when the expander itself was cancelled during expand, as opposed to the
	            // flag seen before starting.
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);              
	            broadcastError(null, playlistID);
          }                      
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }            
      }
      else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist switches the status to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");        
        savePlaylist(currentPlaylist, filename);            
      }
      else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }//onHandleIntent

}
