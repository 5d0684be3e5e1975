/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers. Results go out as local
 * broadcasts. A load reads a file through PlaylistLoader, applies an optional age limit and keeps
 * the result in the static loadedPlaylist. An expand needs that playlist first: it builds a new
 * one from four string-array resources, replaces loadedPlaylist and can then save it. A cancel
 * arrives in onStartCommand on the main thread and flags the loader or expander in flight;
 * onHandleIntent checks those flags afterwards.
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

public class Radio107521_PlaylistManager extends IntentService {
    
	/**
	 * Obtained in onCreate; every result and error is sent through it, so broadcasts reach only
	 * receivers inside this app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread but read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist; expand reads it, and load, expand and save write or read it.
     */
    private static Playlist loadedPlaylist;
    
    public static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107521.PlaylistManager.";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * The prefix without its trailing dot, used as the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which the status enum's name() is stored.
     */
    static final String PREFS_STATUS = "STATUS";

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long; when absent, onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MSECS = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Radio107521_PlaylistManager() {
        super("Radio107521_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for startService; the 0L written here overrides the 24-hour
     * default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio107521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // zero or less indicates there is no time limit for the age of the playlist
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, stale or missing file. On cancel the status is left as it
     * was and on failure it becomes ERROR_LOADING, so callers must check cancellation themselves.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }
                // The age is measured from this request's start against the timestamp stored with
                // the file, e.g. start 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
                long ageMSecs = startTime - playlistLoader.timestamp;
                // A negative age, meaning a timestamp in the future, also counts as stale. With a
                // limit of 86,400,000 ms, an age of 90,000,000 gives STALE, while a limit of 0
                // skips the check.
                if (maxAgeMSecs > 0 && (ageMSecs < 0 || ageMSecs > maxAgeMSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Any context can read the persisted status this way without binding to the service. The
     * result is UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException
     * if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
        	status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast, as does an IOException. On success the early return
     * skips that tail and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {
    	if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
            	sharedPreferencesEditor.putString(PREFS_STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name, so callers must call setStatus first; receivers read it to
     * tell which stage failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * These helpers go by the persisted status, so they answer even when no instance of the
     * service exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Otherwise a pending or running loader or
        // expander is marked cancelled, so the worker's later checks report cancellation.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 hours; a value of zero or less disables
                // it.
                final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMSecs);
                }
                // Success needs all three to be clear: the service flag, this loader, and any
                // expander left from an earlier expand. If any one is cancelled, the result is
                // CANCELLED_LOADING.
                if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The local variable shadows the static field, so the qualified name is
                        // what stores the result for later expand and save requests.
                        this.loadedPlaylist = loadedPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot, so a concurrent setLoadedPlaylist cannot swap the playlist partway
                // through the expansion.
                Playlist loadedPlaylistCopy = this.loadedPlaylist;
                if(loadedPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylistCopy.id;
                int saveAfterExpanding = 0;

                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when its extra is missing; all four are read as
                // string arrays below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if(!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
                }
                // A cancel that arrived before this point is reported without touching resources.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistCopy.id);
                    return;
                } else if(loadedPlaylistCopy != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander takes the id and folder; author and image are copied onto
                        // it afterwards so the expanded playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id, loadedPlaylistCopy.folder);
                        if(playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = loadedPlaylistCopy.author;
                            playlistExpander.image = loadedPlaylistCopy.image;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a result: a cancelled expander reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so a later ACTION_SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding != 0) {
                        // Status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
