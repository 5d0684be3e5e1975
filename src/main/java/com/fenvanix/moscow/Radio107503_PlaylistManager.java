/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, saves it, and handles cancel requests. Each step writes its status to shared
 * preferences through setStatus, so other components can poll readStatus and the
 * isLoading/isExpanding/isSaving helpers, and each result is sent as a local broadcast. The loaded
 * or expanded playlist lives in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND and SAVE work on that field, so a LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is acted on in onStartCommand, which sets flags that the worker checks
 * after loading or expanding.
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
 * Loads, expands and saves playlists in the background. The current status is kept in
 * shared preferences and results are reported through local broadcasts.
 */
public class Radio107503_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread so
     * they can cancel a running load; volatile makes the new loader visible across threads.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue is
     * empty; EXPAND and SAVE read it on later starts.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true by a CANCEL intent in onStartCommand and not reset within this instance; LOAD
     * and EXPAND check it to report a cancelled result.
     */
    private volatile boolean cancelled;

    public Radio107503_PlaylistManager() {
        super("Radio107503_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAge > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107503.PlaylistManager.action.LOAD", null, context,
                Radio107503_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
     * reads the status is left as it was, normally LOADING; failed reads set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist loadedPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Check age against max age
                long loadStartMillis = System.currentTimeMillis();
                fileLoader.load(this, playlistFilename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Age is the load start time minus the file's timestamp. For example, with
                    // maxAge 86400000 and a timestamp 90000000 ms before the start, the age is
                    // 90000000 > maxAge, so the status becomes STALE and null is returned. A
                    // negative age, meaning a timestamp later than the start, is also treated as
                    // stale.
                    long playlistFileAge = loadStartMillis - fileLoader.timestamp;
                    if (maxAge > 0L && (playlistFileAge < 0L || playlistFileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or sends PLAYLIST_LOADED.
                        loadedPlaylist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not an enum constant name; setStatus stores only name() values, so
     * the two stay in step as long as the constants keep their names.
     */
    static PlaylistStatus readStatus(ContextWrapper callingContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = callingContext.getSharedPreferences("com.fenvanix.moscow.Radio107503.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Common prefix of the action strings for intents and broadcasts that this class uses.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.moscow.Radio107503.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on, without
     * running a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // carrying the filename when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        // Kept in the field like a load, but onDestroy does not cancel the loader while the status
        // is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException gives ERROR_SAVING and an error broadcast instead.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastMessage = new Intent();
            broadcastMessage.setAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastMessage);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses the same preferences name and "STATUS" key that readStatus reads, so both must change
     * together. commit() writes synchronously, so a readStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save it
        SharedPreferences statusPrefs = getSharedPreferences("com.fenvanix.moscow.Radio107503.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }

    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper callingContext) {
        PlaylistStatus status = readStatus(callingContext);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, because an
     * expansion may end by saving the result.
     */
    static boolean isLoading(ContextWrapper callingContext) {
        PlaylistStatus status = readStatus(callingContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper callingContext) {
        PlaylistStatus status = readStatus(callingContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcastManager, so it is created in onCreate, which the
        // framework runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress, so an ongoing save is
        // not interrupted by its state change. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were queued.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107503.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so pollers see activity at once;
                // an empty or missing filename then turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to one day (86400000 ms);
                // createLoadIntent always passes 0, which disables the age check.
                long maxAge = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                // Cancellation from the flag, the loader or the expander takes priority over the
                // result, so CANCELLED_LOADING is reported even if a playlist was loaded.
                if (cancelled ||
                        ((fileLoader != null) && fileLoader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                    } else {
                        // No playlist came back. The STATUS extra tells receivers why, for example
                        // STALE or NOT_FOUND, as set by loadPlaylist.
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
                        broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107503.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current static playlist; if there is none, the result
                // is ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0, which is not a valid resource, so getStringArray
                // below would throw; callers must supply all four ids.
                int filesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                boolean doSave = false;
                // A save happens only when the intent asks for it. A null filename still passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                if (("".equals(filename)) == false) {
                    doSave = intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand or onDestroy
                        // can cancel it while expand runs. It is built from the source playlist's
                        // id and folder and given its author and image.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = playlist.author;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success AudioService is notified, the static playlist is replaced, and
                    // PLAYLIST_EXPANDED is sent. An optional save then moves the status on to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastMessage.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.fenvanix.moscow.Radio107503.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if there is none, or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenvanix.moscow.Radio107503.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * CANCEL takes effect while an earlier intent is still being handled. The CANCEL intent is
     * then queued by super as usual, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107503.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still active; intents still waiting in the queue are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
