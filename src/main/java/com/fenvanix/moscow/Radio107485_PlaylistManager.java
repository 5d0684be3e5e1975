/*
 * Runs queued playlist work (load from disk, expand from string-array resources, save to disk) on
 * the IntentService worker thread and reports each outcome as a local broadcast. onHandleIntent
 * picks a branch by the intent action; loading and saving go through a Playlist.PlaylistLoader
 * kept in playlistStore, and expansion through a Playlist.PlaylistExpander kept in
 * playlistExpander. The static currentPlaylist is shared state: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so those two need an earlier load or setCurrentPlaylist. Every step
 * persists a status name in SharedPreferences, which the static query methods read from any
 * ContextWrapper. CANCEL is acted on in onStartCommand as soon as it arrives, ahead of the queue.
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

public class Radio107485_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread; broadcastError and the
     * NOT_LOADED broadcast also read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy may mark it CANCELLED from the
     * main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is the value handed out by
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, never cleared, so every later LOAD or EXPAND handled by this same
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Radio107485_PlaylistManager() {
        super("Radio107485_PlaylistManager");
    }

    // create Intent to load on-disk playlist, with a max age of 0 (don't care
    // about age)
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.fenvanix.moscow.Radio107485.PlaylistManager.action.LOAD", null,
                context, Radio107485_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Loads the playlist from file, returning null if it is stale or could
     * not be read.
     *
     * @param filename
     *            filename of playlist to read.
     * @param maxAgeMillisecs
     *            maximum age of playlist in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from the moment the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read sets no status here, a failed one sets ERROR_LOADING, and null
                // is returned in both cases.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: a playlist saved 25 hours ago gives age 90,000,000 ms; with the
                    // 86,400,000 ms default it exceeds the limit and the result is STALE with a
                    // null playlist.
                    long age = now - playlistStore.timestamp;
                    // if time now before saved date (due? clock wound back),
                    // or age of playlist is greater than
                    // maxAgeMillisecs, do nothing.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that is afterwards reported as cancelled and
                        // never made current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last saved PlaylistStatus.
     *
     * @param contextWrapper
     *            caller's ContextWrapper
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, such as before the first intent is
        // handled.
        final PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.fenvanix.moscow.Radio107485.PlaylistManager", Context.MODE_PRIVATE);
        // The stored text always comes from setStatus as status.name(), so valueOf matches it; any
        // other string would make valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Actions and broadcasts use this prefix. Extras use
     * "com.fenvanix.moscow.PlaylistManager.", which lacks "Radio107485".
     */
    static public String getActionPrefix() {
        // Broadcast receivers must register for this prefix followed by
        // "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and the like.
        return "com.fenvanix.moscow.Radio107485.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or a failed write, and each
        // of these ends in an ERROR_SAVING broadcast.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            saved = true;
            // With SAVING set, onDestroy leaves the loader alone, so shutting down the service
            // does not mark a write in progress as cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException ex) {
                ex.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The ERROR broadcast carries ERROR_SAVING through the status field; the filename
            // extra is left out when filename is null.
            broadcastError(filename, null);
        } else {
            Intent intentSaved = new Intent();
            intentSaved
                    .setAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
            intentSaved.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                    filename);
            // PLAYLIST_SAVED goes out only after the SAVED status has been committed.
            broadcastManager.sendBroadcast(intentSaved);
        }
    }

    // write current status to SharedPreferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.fenvanix.moscow.Radio107485.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static query methods see the new status as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String intentFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field rather than taking a parameter, so every caller first calls setStatus
        // with the status it wants reported.
        errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
        if (intentFilename != null) {
            errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                    intentFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status instead of the field, so it works without a reference to the
        // running service.
        return Radio107485_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio107485_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio107485_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked CANCELLED unless a save is in progress; a pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle cancellation action as soon as it arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107485.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // onStartCommand runs on the main thread as each intent arrives, so a CANCEL
                // reaches a load or expansion the worker is still busy with, instead of waiting
                // behind it.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super; when its turn comes, onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called in order, for LOAD, EXPAND, SAVE, CANCEL intents (to queue and
     * order them correctly).
     *
     * Handle load playlist action. Broadcast result, PLAYLIST_LOADED
     * setting this as the current playlist or PLAYLIST_NOT_LOADED if failed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final int maxHours24 = 24;
            final int minsPerHour = 60;
            final int secsPerMin = 60;
            final int millisecsPerSec = 1000;
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic, which fits below
            // 2,147,483,647 before widening to long. It is only the default for a LOAD without a
            // MAX_AGE extra.
            final long PLAYLIST_STALE_MILLISECS = maxHours24 * minsPerHour * secsPerMin
                    * millisecsPerSec;
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107485.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename check, so isLoadingOrExpanding is true
                // for the whole time this branch runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent
                        .getLongExtra(
                                "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                PLAYLIST_STALE_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a playlist read before a CANCEL
                    // arrived is dropped here. An expander cancelled during an earlier EXPAND in
                    // this instance also sends this branch to CANCELLED_LOADING.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist find
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent
                                    .putExtra(
                                            "com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                                            filename);
                            loadedIntent
                                    .putExtra(
                                            "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells these
                        // apart.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded
                                .setAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(
                                "com.fenvanix.moscow.PlaylistManager.extra.STATUS",
                                status.name());
                        intentNotLoaded.putExtra(
                                "com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String filename = null;
                // A snapshot, so a setCurrentPlaylist call made while this expansion runs does not
                // change which playlist is expanded.
                Playlist currentPlaylistCopy = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylistCopy != null) {
                    playlistId = currentPlaylistCopy.id;
                    // Callers must supply all four array IDs: a missing extra gives 0, which is
                    // never a valid resource ID, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent
                            .getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // filename; savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistCopy.id);
                    } else if (currentPlaylistCopy != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander per EXPAND, stored in the field so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id,
                                    currentPlaylistCopy.folder);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                playlistExpander.author = currentPlaylistCopy.author;
                                playlist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Status was set to EXPANDING on entry, so it equals CANCELLED_EXPANDING here
                    // only if the branch above ran, which avoids a second error broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before expanding.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters: EXPANDED is persisted, AudioService is told,
                        // currentPlaylist is replaced and the broadcast is sent, all before any
                        // save; a save then overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent
                                    .putExtra(
                                            "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the expander built no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is current, so there is nothing to expand and no playlist ID to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Read when this SAVE comes off the queue, so it sees the result of any LOAD or
                // EXPAND queued before it; a null playlist ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // received in onStartCommand
            }
        }
    }
}
