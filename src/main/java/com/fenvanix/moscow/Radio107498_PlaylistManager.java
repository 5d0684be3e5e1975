/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast named from ACTION_PREFIX. Every step records a
 * PlaylistStatus both in an instance field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers without binding to the service. The playlist
 * last loaded or expanded sits in the static currentPlaylist. Expand and save both take their
 * input from that field, so a load must finish before either has anything to work on. A cancel
 * intent is handled on the main thread and sets flags that the running job checks.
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

public class Radio107498_PlaylistManager extends IntentService {

	public Radio107498_PlaylistManager() {
		super("Radio107498_PlaylistManager");
	}

    private static final String ACTION_PREFIX =
    		"com.fenvanix.moscow.Radio107498.PlaylistManager.";
    private static final String ACTION_LOAD =
    		ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
    		"com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
    		"com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
    		"com.fenvanix.moscow.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
    		"com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preferences file that holds only the persisted status, under STATUS_KEY, as an enum name.
     */
    private static final String PREFERENCES_FILE_KEY =
    		"com.fenvanix.moscow.Radio107498.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by callers of the static accessors; the worker thread replaces
     * it after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent may still be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio107498_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests
        // maxAgeMillisecs > 0, so the saved playlist is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and passed the age test. Every other path
     * returns null and leaves the reason in status, which the caller then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	
        if (loader != null) {
            try {
                // Read before the load so that time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	// On cancel or failure this returns null and sets CANCELLED_LOADING or ERROR_LOADING.
            	if (!loader.isCancelled() && !loader.isFailed()) {
            		long ageMillisecs = now - loader.timestamp;
            		// A timestamp later than now gives a negative age and is also treated as
            		// stale. Example: maxAge 1000, now 5000, timestamp 3500 gives age 1500, which
            		// is over 1000, so the result is STALE and null.
            		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            			setStatus(PlaylistStatus.STALE);
            			playlist = null;
            		} else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist here, before the broadcast in
                        // onHandleIntent goes out.
                        AudioService.onPlaylistLoaded(playlist);
            		}
            	} else {
            		setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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

    static boolean isExpanding(ContextWrapper context) {
    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. A missing key gives UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	
    	currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		    String action = intent.getAction();
		    // Runs on the main thread before the intent is queued, so a cancel reaches a job that
		    // is already running. The intent is still passed to super and queued, but
		    // onHandleIntent has no branch for it.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
		        stopSelf();
		    }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
    	
    	// While saving, the loader field holds the saver built in savePlaylist, so it is left
    	// running rather than marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }			
		}

        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default here applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so it overrides any status
                // loadPlaylist set. Even a successfully read playlist is then discarded and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else {
	                if (playlist != null) {
	                	if (playlist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                // The new playlist becomes current only on success. A failed or stale
			                // load leaves the previous one in place.
			                currentPlaylist = playlist;
			                broadcast.putExtra(EXTRA_FILENAME, filename);
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(broadcast);
		                }
		            } else {
		                Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                // Here status is whatever loadPlaylist left: STALE, NOT_FOUND
		                // or ERROR_LOADING.
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
		            }
                }
            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion always works from whatever the last load or expand left as current.
            	// The intent carries no playlist, only resource ids.
            	Playlist sourcePlaylist = currentPlaylist;
            	
            	if (sourcePlaylist != null) {

                	// Kept in a local so that error broadcasts later on can still name the source
                	// playlist.
                	String sourcePlaylistId = sourcePlaylist.id;
                	
            		Playlist expandedPlaylist = null;
            		
            		//  Get the playlist elements from the extras
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	// Only an empty string is excluded here. A null filename with the flag set
                	// still reaches savePlaylist, which rejects it with ERROR_SAVING.
                	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                			EXTRA_SAVE_AFTER_EXPANDING, false);

                	// Checks for a cancel that arrived before any expansion work began. Later
                	// cancels are seen through expander.isCancelled().
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			expandedPlaylist = null;
                    	broadcastError(null, sourcePlaylist.id);
                    	return;
	                } else {
	                	//  Supply them to the play list
	                	if (sourcePlaylist != null) {
	                    	Resources resources = getResources();
	                    	if (resources != null) {
	                    		// The expanded playlist keeps the source playlist's id and folder.
	                    		// Its description is copied across on the next lines.
	                    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
	                    		if (expander != null) {
			                		// The four arrays are handed to expand together, in this
			                		// order.
			                		String[] files = resources.getStringArray(filesResId);
			                		String[] titles = resources.getStringArray(titlesResId);
			                		String[] descriptions = resources.getStringArray(descriptionsResId);
			                		String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
			                		//  Expand it
			                		expander.description = sourcePlaylist.description;
			            			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
	                		   	}
		        			}
		        		}
	                }
                	
            		// A cancel during expand wins even if expand still produced a playlist.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylistId);
            		} else if (expandedPlaylist != null) {
        				// Order matters: status first, then the audio service, then
        				// currentPlaylist is replaced and broadcast, and the optional save runs
        				// last. Listeners therefore see EXPANDED before the status moves on to
        				// SAVING.
        				setStatus(PlaylistStatus.EXPANDED);

        				// AudioService is given the expanded playlist.
        				AudioService.onPlaylistExpanded(expandedPlaylist);

        				if (expandedPlaylist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = expandedPlaylist;
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                broadcastManager.sendBroadcast(broadcast);
			            }
        				
        				if (saveAfterExpanding) {
        	            	// Saves the expanded playlist, not the earlier current one. The status
        	            	// ends as SAVED or ERROR_SAVING.
        	            	savePlaylist(expandedPlaylist, saveFilename);
        	            }
        			} else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, sourcePlaylistId);
        			}
	            } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
 
            	setStatus(PlaylistStatus.SAVING);

            	Playlist sourcePlaylist = currentPlaylist;
            	// A null or empty filename, or no current playlist, makes savePlaylist report
            	// ERROR_SAVING.
            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(sourcePlaylist, filename);
            }
        }
    }

	/**
	 * Writes through a PlaylistLoader wrapped around the playlist. It returns early on success,
	 * and every other path falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) {
		
		if (sourcePlaylist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, which is why onDestroy skips cancelling it while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(sourcePlaylist);
			if (loader == null) {
				return;
			}

	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);

	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
	            
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit is synchronous, so a readStatus call from another component sees the new value as
	 * soon as this returns. The instance field is what broadcasts read.
	 */
	private void setStatus(PlaylistStatus status) {
	
		Radio107498_PlaylistManager.this.status = status;
	    SharedPreferences prefs =
	    		getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(STATUS_KEY, status.name());
	            editor.commit();
	        }
	    }
	}

	/**
	 * Reports whatever status was set just before, so every caller calls setStatus first. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
}
