/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, SAVE writes the shared
 * current playlist to a file, and EXPAND builds a new playlist from the current one plus four
 * string-array resources, each handled one intent at a time on the worker thread. Each outcome is
 * reported through local broadcasts. setStatus keeps the status in a field and also persists it to
 * shared preferences, so the static helpers such as readStatus can query it without a service
 * instance. The result of a load or expand goes into a static field that SAVE and EXPAND later
 * read, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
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
 * Helper class to manage a Radio107512 playlist -- loading and saving. */

public class Radio107512_PlaylistManager extends IntentService
{
    /**
     * Currently loaded playlist. */
    private static Playlist currentPlaylist = null;
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced for every load and save; volatile so that onStartCommand and onDestroy on the main
     * thread see the object that is currently running and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Replaced for every expand and kept afterwards, so a later LOAD in the same instance also
     * sees its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Only ever set to true, so once CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast goes through it, so no sending method may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load_intent = new Intent("com.fenvanix.moscow.Radio107512.PlaylistManager.action.LOAD", null, context,
            Radio107512_PlaylistManager.class);
        load_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
        // extra gets the one-day default instead.
        load_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load_intent;
    }

    /**
     * @return the prefix of the manager's actions and broadcasts */
    public static String getActionPrefix()
    {
        // The action and broadcast names start with this string, but the extra keys do not, since
        // they lack the Radio107512 segment.
        return "com.fenvanix.moscow.Radio107512.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance and thread; onHandleIntent replaces it after a
        // successful load or expand.
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a playlist file. */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; a null
        // filename is then left out of the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set again here because the EXPAND path calls this method while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the shared field while the status is SAVING is what keeps
            // onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // broadcast a "saved" intent 
                    Intent intent = new Intent();
                    intent.setAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
            
                    // Returning here skips the error tail below, which is reached on bad input or
                    // an IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Load a playlist from a playlist file. */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        // Stays null on cancellation, failure, staleness, a missing file or an IOException; it is
        // non-null only when the status ends as FRESH.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load. The age is this time minus the file's
                // timestamp.
                long now = System.currentTimeMillis();
                
                // A cancelled or failed load can return normally and only flag the loader, so its
                // state is checked next.
                playlistLoader.load(this, filename);
                
                // Returns null. A failed load sets ERROR_LOADING here; a cancelled one leaves the
                // status for the caller to set.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                long age_millisecs = now - playlistLoader.timestamp;
                // Example: with max age 86400000 and a timestamp 90000000 ms before now, the age
                // exceeds the limit and the status is STALE. A timestamp later than now gives a
                // negative age and is stale too. A max age of 0 skips the check.
                if (max_age_millisecs > 0L && (age_millisecs < 0L || age_millisecs > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from ERROR_LOADING; no broadcast is sent here, and
                // onHandleIntent reports this status in PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param context must not be null
     * @return the current status of the Radio107512 playlist */
    @SuppressWarnings("ConstantConditions")
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences shared_preferences = context.getSharedPreferences(
            "com.fenvanix.moscow.Radio107512.PlaylistManager", MODE_PRIVATE);
        if (shared_preferences != null && shared_preferences.contains("STATUS"))
        {
            // valueOf throws if the stored text is not a constant name; setStatus writes only
            // name(), so the values it stores parse back.
            status = PlaylistStatus.valueOf(shared_preferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio107512_PlaylistManager()
    {
        // Names the worker thread.
        super("Radio107512_PlaylistManager");
    }

    /**
     * Set the current status. */
    private void setStatus(PlaylistStatus status_new)
    {
        // The field is set first so that a following broadcastError sends the new status.
        status = status_new;
        
        final SharedPreferences shared_preferences = getSharedPreferences(
            "com.fenvanix.moscow.Radio107512.PlaylistManager", MODE_PRIVATE);
        if (shared_preferences != null)
        {
            final SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
            if (shared_preferences_editor != null)
            {
                shared_preferences_editor.putString("STATUS", status.name());
                // commit writes synchronously on this thread, so readStatus calls made after it
                // returns see the new value.
                shared_preferences_editor.commit();
            }
        }
    }

    /**
     * Receivers must treat FILENAME and PLAYLIST_ID as optional, because each is added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // The status lives in preferences, so it is still reported after the service stops, until
        // the next setStatus overwrites it.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // onCreate runs before any intent reaches onHandleIntent, so the manager is ready for
        // every handler.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Otherwise a running loader is cancelled by writing
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null)
        {
            // The expander is cancelled only while it is pending or running; a finished expander
            // is left alone.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Respond to intents to the manager to load, expand and save the playlist. */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.fenvanix.moscow.Radio107512.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is recorded before the filename is validated, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms, one day, applies when the extra is absent;
                // createLoadIntent sends 0 to turn the check off.
                long max_age_millisecs = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist_loaded = loadPlaylist(filename, max_age_millisecs);
                    // Any cancellation overrides whatever status loadPlaylist set, including a
                    // CANCEL that arrived during the load, an earlier CANCEL in this instance, or
                    // an expander left cancelled by an earlier EXPAND.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist_loaded != null)
                        {
                            // successfully loaded new playlist,
                            // remember it in the static currentPlaylist variable
                            // so it can be accessed from the UI
                            if (playlist_loaded != null)
                            {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist_loaded;
                                broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                                broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist_loaded.id);
                                broadcastManager.sendBroadcast(broadcast_intent);
                            }
                        }
                        else
                        {
                            // playlist not loaded
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
                            broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    }
                }
            }
            else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, not data from the intent; it is copied to a
                // local first so that a concurrent setCurrentPlaylist cannot change it midway. If
                // it is null, savePlaylist ends in ERROR_SAVING.
                final Playlist playlist_current = currentPlaylist;
                final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist_current, filename);
            }
            else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist_current = currentPlaylist;
                if (playlist_current != null)
                {
                    final String playlist_id = playlist_current.id;
                    Playlist playlist_new = null;
                    // The caller must supply all four array resource ids, since each one is read
                    // with getStringArray below.
                    final int files_res_id = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME"); // could be empty
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING after EXPANDED.
                    boolean save_after_expanding = "".equals(filename)
                        ? false : intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    // Checking the flag early avoids all the resource work once CANCEL has been
                    // seen; no save follows.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_current.id);
                        return;
                    }
                    else if (playlist_current != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the current one's id, folder, author,
                            // description and image; expand and build then produce it from the
                            // four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist_current.id, playlist_current.folder);
                            
                            if (playlistExpander != null)
                            {
                                final String [] files = resources.getStringArray(files_res_id);
                                final String [] titles = resources.getStringArray(titles_res_id);
                                final String [] descriptions = resources.getStringArray(descriptions_res_id);
                                final String [] track_types = resources.getStringArray(track_types_res_id);
                                
                                playlistExpander.author = playlist_current.author;
                                playlistExpander.description = playlist_current.description;
                                playlistExpander.image = playlist_current.image;
                                
                                playlist_new = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    
                    // Cancellation of the expander wins even if build returned a playlist, so a
                    // CANCEL during expansion is reported as CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist_new != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist_new);
                        
                        // successfully expanded playlist, remember in static currentPlaylist variable
                        if (playlist_new != null)
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, as in LOAD.
                            currentPlaylist = playlist_new;
                            broadcast_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist_new.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }

                        if (save_after_expanding)
                        {
                            // The save then reports on its own, replacing EXPANDED with SAVED or
                            // ERROR_SAVING and sending its own broadcast.
                            savePlaylist(playlist_new, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    // No playlist has been loaded or set, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            // Intents are handled in order on the worker thread, so a queued CANCEL would be seen
            // only after the current work; checking here on the main thread lets it stop that
            // work.
            if ("com.fenvanix.moscow.Radio107512.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf does not stop the running handler. The super call below still queues
                // this CANCEL, which onHandleIntent ignores.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent,flags,startId);
    }
}
