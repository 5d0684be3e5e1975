/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, while cancel requests are caught in onStartCommand on the main thread and only flip
 * flags that the worker checks. Each state change goes through setStatus, which persists the
 * status to shared preferences so the static readStatus helpers can query it without a service
 * instance. Outcomes are reported as local broadcasts. The static currentPlaylist is read by
 * expand and save and replaced after a successful load or expand.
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
 *
 * Centralized place for managing {@link #currentPlaylist currentPlaylist}, including
 * {@link #loadPlaylist loading} and {@link #savePlaylist saving} playlists to (and from)
 * storage, as well as {@link Playlist.PlaylistExpander#expand expanding} a playlist.
 * <p/>
 * The current {@link PlaylistStatus status} is persisted in shared preferences, and
 * results are reported through local broadcasts.
 *
 */
public class Radio107490_PlaylistManager extends IntentService {

    /**
     * Our current playlist. This is set when a playlist has been
     * {@link #loadPlaylist loaded} or {@link Playlist.PlaylistExpander#expand expanded}.
     *
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the NOT_LOADED broadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by the worker before each load or save and read by the cancel paths on the main thread,
     * which mark it CANCELLED so the worker can see it.
     */
    private volatile Playlist.PlaylistLoader           loader = null;
    /**
     * Kept after an expand finishes, so a cancelled expander from an earlier request also makes a
     * later load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander         expander = null;
    /**
     * Set only by a CANCEL request and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean                         cancelled = false;
    private LocalBroadcastManager broadcastManager;

    static final String PACKAGE_PREFIX = "com.fenvanix.moscow.";

    /**
     * Name of the shared preferences file that holds the persisted status; getPrefix adds a
     * trailing dot to it.
     */
    static final String PREFS_NAME = PACKAGE_PREFIX + "Radio107490.PlaylistManager";

    /**
     * Key under which setStatus stores the PlaylistStatus enum name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    // PlaylistManager Actions

    private static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107490" + ".";

    /**
     * Handled in onHandleIntent; needs EXTRA_FILENAME and optionally EXTRA_MAX_AGE_MILLISECS.
     */
    static final String ACTION_LOAD      = ACTION_PREFIX + "PlaylistManager.action.LOAD";

    /**
     * Expands currentPlaylist using the four string array resource ids in the extras below.
     */
    static final String ACTION_EXPAND    = ACTION_PREFIX + "PlaylistManager.action.EXPAND";

    /**
     * Saves currentPlaylist to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE      = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while a queued
     * request is still running.
     */
    static final String ACTION_CANCEL    = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    // Intent extras:
    static final String EXTRA_STATUS     = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist's id in loaded, expanded and error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    // ..for playlist files
    static final String EXTRA_FILENAME  = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";

    //.. for expanding only
    static final String EXTRA_FILES_RES_ID  = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

    /**
     * These resource id extras default to 0 when absent, so each expand request must supply all
     * four as string array ids.
     */
    static final String EXTRA_TITLES_RES_ID  = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID  = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID  = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string; a missing filename still passes that test
     * and then fails in savePlaylist with ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra for {@link #ACTION_LOAD LOAD} actions indiciating how fresh
     * a persisted playlist should be in order to be considered 'fresh'.
     * Zero or less means no limit. Defaults to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";

    /**
     * Receivers register for these on LocalBroadcastManager; each intent is sent with
     * CATEGORY_DEFAULT.
     */
    public static final String
        BROADCAST_PLAYLIST_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
        BROADCAST_ERROR                = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Builds an {@link #ACTION_LOAD} intent without a maximum age.
     *
     * @param context Used to build the intent
     * @param filename The name of the file to load the playlist from
     * @return A load intent, suitable for passing into {@link Context#startService}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent; the 0L max age turns off the freshness check, overriding
        // the one-day default applied in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio107490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Blocking call for loading a playlist from the specified filename.
     * <p/>
     *
     * @param filename The filename to load a playlist from
     * @param maxAgeMS The maximum age of the stored playlist; zero or less means no limit
     * @return The loaded playlist. <code>null</code> if not loaded.
     */
    private Playlist
    loadPlaylist(String filename, long maxAgeMS) {

        // Stored in the field before loading starts so a CANCEL in onStartCommand or onDestroy can
        // mark this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        if (null != loader) {
            try {
                // Taken before the load, so time spent reading the file is not counted toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves the
                // status for onHandleIntent, which reports it as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(errorStatus);
                    }
                    return result;
                }

                // Age of the stored playlist; with maxAgeMS 86400000 a tsdiff of 3600000 is FRESH,
                // while 90000000 is STALE, and a negative tsdiff, meaning a timestamp later than
                // now, is STALE unless maxAgeMS is zero or less.
                final long tsdiff = now - loader.timestamp;
                if (maxAgeMS <= 0L || (tsdiff >= 0L && tsdiff <= maxAgeMS)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sets
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file reports
                // NOT_FOUND, while any other I/O error keeps ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(errorStatus);
            return result;
        }
        return result;
    }

    /**
     * Reads the persisted status, returning UNKNOWN when nothing was stored yet; a stored name
     * that no enum constant matches makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences csp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != csp && csp.contains(PREFS_STATUS))
            result = PlaylistStatus.valueOf(
                        csp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix() {
        return Radio107490_PlaylistManager.PREFS_NAME + ".";
    }

    /**
     * Sets the current playlist.
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the static playlist that the next EXPAND or SAVE request will use.
        currentPlaylist = playlist;
    }

    /**
     * Blocking call for saving {@code playlist} to the specified filename.
     * <p/>
     * @param playlist The playlist to save
     * @param filename The filename to save the playlist into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; a null
        // filename is left out of the error broadcast.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, which skips cancelling while the status is
            // SAVING, leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
        }
        if (null == loader)
            return;
        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast goes out, so a receiver that calls
            // readStatus sees the final state.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply so the status is on disk before the caller's next broadcast;
     * this blocks, which is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences csp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != csp) {
            SharedPreferences.Editor editor = csp.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into the intent, so callers must call setStatus before this to
     * report the right error kind.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can ask about the
     * service's state, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING ||
               ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING ||
               ps == PlaylistStatus.EXPANDING;
    }


    public Radio107490_PlaylistManager() {
        // Names the worker thread that IntentService creates for onHandleIntent.
        super("Radio107490_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path in onHandleIntent uses it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running load or a running or pending expansion as cancelled, but leaves a loader
     * alone while the status is SAVING so a save is not cut short.
     */
    @Override
    public void
    onDestroy() {
        // Cancel load/save operations:
        if (status != PlaylistStatus.SAVING &&
            null != loader && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(Radio107490_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          86400000L);
                // An empty or missing filename goes straight to an ERROR_LOADING error broadcast
                // without touching the loader.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMS);
                    // Any of three cancel signals, the service flag, this loader, or a leftover
                    // expander, turns the outcome into CANCELLED_LOADING, even when a playlist was
                    // returned.
                    if (!cancelled && (null == loader || !loader.isCancelled()) &&
                        (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // loadPlaylist leaves the status alone on a cancelled load, so it is set
                        // here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                String playlistId;
                // Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded midway.
                Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;
                if (null != playlistToExpand) {
                    playlistId = playlistToExpand.id;
                    final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Computed once, before expanding, from the request's own extras.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building the expander, so a request queued after a CANCEL
                    // fails without expanding anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (null != playlistToExpand &&
                                       null != (resources = getResources())) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the
                        // expansion while it runs.
                        expander =
                                new Playlist.PlaylistExpander(
                                        playlistToExpand.id,
                                        playlistToExpand.folder
                                );
                        if (null != expander) {
                            String filesResValues[] =
                                    resources.getStringArray(filesResId);
                            String titlesResValues[] =
                                    resources.getStringArray(titlesResId);
                            String descriptionsResValues[] =
                                    resources.getStringArray(descriptionsResId);
                            String trackTypeResValues[] =
                                    resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the source playlist's description and author;
                            // id and folder are passed to the constructor.
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            playlist = expander.expand(filesResValues, titlesResValues,
                                                               descriptionsResValues, trackTypeResValues)
                                               .build();
                        }
                    }

                    // A cancellation wins over a successfully built playlist, so a playlist
                    // expanded after cancel is thrown away.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after AudioService has been given the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving overwrites the persisted EXPANDED status with SAVING and then
                        // SAVED or ERROR_SAVING, and its broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when validation
                // fails.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(Radio107490_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander that the worker is currently using.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags,
                              int startId) {
        // Handle Actions
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // running.
                stopSelf();
            }
        }
        // The superclass call queues every intent, including CANCEL, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
