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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results with local broadcasts.
 */
public class Radio107494_PlaylistManager extends IntentService {

    // Current playlist
    private static Playlist currentPlaylist; /**< A playlist that's been loaded from a file or expanded */

    // Broadcast manager which is used to send intents with a range of playlist events
    private LocalBroadcastManager broadcastManager; /**< Broadcast manager that sends local broadcast intents */

    // Playlist loader/saver
    private volatile Playlist.PlaylistLoader playlistLoader; /**< An object responsible for loading/saving a playlist from/to a file */

    // Playlist expander
    private volatile Playlist.PlaylistExpander playlistExpander; /**< An object responsible for expanding a playlist with tracks from resource arrays */

    // Status variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; /**< Current status of the playlist manager */
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, so it must stay volatile. Only ever set to true, so every later LOAD or
     * EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelRequested; /**< True if a cancellation of an async operation was requested */

    // Prefix of the actions handled and broadcast by the service
    private static final String PACKAGE_NAME = "com.fenvanix.moscow.Radio107494.PlaylistManager."; /**< Prefix for action and broadcast codes */

    // Action handled by the service
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD"; /**< Action code associated with the LOAD command */

    // Name of the shared preferences that hold the status
    private static final String SHARED_PREFS_KEY = "com.fenvanix.moscow.Radio107494.PlaylistManager"; /**< Key that is used to get a handle of an application-specific shared preferences instance */
    // Keys for intent extras
    private static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.extra."; /**< Prefix for all the intent extras */
    /**
     * Must be a non-empty name. LOAD with a null or empty value fails at once with ERROR_LOADING.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; /**< Name of the local file to load playlist from */
    /**
     * A value of 0 or less disables the age check. If the extra is missing, the limit is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; /**< Maximum age of a loaded playlist */
    // Prefix for intents broadcast by this service
    static final String BROADCAST_PREFIX = SHARED_PREFS_KEY + ".broadcast."; /**< Prefix that is used for all the broadcast intents */
    // Actions for broadcast intents
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; /**< Playlist is loaded */
    /**
     * The EXTRA_STATUS of this broadcast says why. It is STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the loader failed without throwing.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; /**< Playlist is not loaded, error occurred */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; /**< Playlist is expanded */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; /**< Playlist is saved */

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; /**< A field in the intent that defines the current status of the playlist manager service */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; /**< A playlist ID field that's passed with broadcast intents like PLAYLIST_LOADED etc. */

    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND"; /**< Action code associated with the EXPAND command */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; /**< ID of the string array resource with media file names */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; /**< ID of the string array resource with media titles */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; /**< ID of the string array resource with media descriptions */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; /**< ID of the string array resource with media track types */
    /**
     * Ignored when the filename extra is the empty string. A missing filename still passes that
     * test, and the save then ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; /**< A field in the intent that defines whether an expanded playlist should be saved to file */

    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE"; /**< Action code associated with the SAVE command */
    /**
     * Acted on in onStartCommand before queueing, so it takes effect while another intent is still
     * being handled.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL"; /**< Action code associated with the CANCEL command */

    // Error string
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR"; /**< Any kind of error */

    public Radio107494_PlaylistManager()
    {
        // The name is given to the IntentService worker thread. That thread handles queued intents
        // one at a time.
        super("Radio107494_PlaylistManager");

    }

    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file without a limit on the age of the playlist.
     *
     * @param context Context of the intent
     * @param filename Name of a local file to search for
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio107494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age limit, so a saved playlist of any age is accepted. Without this
        // extra, onHandleIntent would apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Tries to load a playlist according to the specified criteria
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the playlist is FRESH. On cancel the status is left as it was,
        // normally LOADING; a loader failure sets ERROR_LOADING.
        Playlist playlist = null;

        // Prepare a loader object
        playlistLoader = new Playlist.PlaylistLoader();

        // Various checks for critical errors
        if (playlistLoader == null) return playlist;

        // Try to load a playlist
        try {
            // Taken before loading, so the time spent loading does not count toward the playlist's
            // age.
            long currentTime = System.currentTimeMillis();

            // Load a playlist
            playlistLoader.load(this, filename);

            // Stop if loading was cancelled or failed
            if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return playlist;

            // Check whether a playlist is too old
            long playlistAge = currentTime - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0)    // A limit on maximum allowed age of a local playlist
            {
                // A negative age means the saved timestamp is ahead of the clock, and that is
                // treated as stale too. Example: with a limit of 86400000 ms, a playlist saved
                // 90000000 ms ago is STALE.
                if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))   // Local playlist is outdated
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // Build a playlist structure
            playlist = playlistLoader.getPlaylist(this);
            // Set before AudioService is told, so a status query made from that call already reads
            // FRESH.
            setStatus(PlaylistStatus.FRESH);

            // Inform the audio service that a new playlist is in place
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Must come before the IOException catch, since FileNotFoundException is a subclass of
            // it and Java rejects the reverse order.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the status of the background playlist manager service
     *
     * @return current playlist manager status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returned when no status was ever stored. The stored value outlives the service, so this
        // reports the last status written, not necessarily a live operation.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        // The stored string must name a current PlaylistStatus constant. Otherwise valueOf throws
        // IllegalArgumentException, so renaming a constant breaks values saved earlier.
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Gets the prefix of the actions handled and broadcast by this service
     *
     * @return Action prefix
     */
    public static String getIntentPrefix() {
        // This is the action prefix only. Broadcast actions use BROADCAST_PREFIX, which differs.
        return PACKAGE_NAME;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by all service instances and callers. EXPAND and SAVE read it
        // when they are handled, not when they are requested.
        currentPlaylist = playlist;
    }

    // Tries to save a playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Various checks for critical errors
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // The status must be set before broadcastError, which copies the current status into
            // the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before saving, so onDestroy leaves the loader running while this save is in
        // progress.
        setStatus(PlaylistStatus.SAVING);

        // Prepare a saver object
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        // Various checks for critical errors
        if (playlistLoader == null) return;

        // Try to save a playlist
        try {
            // Save a playlist to the specified file
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast an "playlist saved" intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The SAVED broadcast carries only the filename, with no playlist ID.
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Changes service status and updates the corresponding entry in shared preferences
    private void setStatus(PlaylistStatus status) {
        // Change status
        this.status = status;

        // Update shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The key "STATUS" must match the one read in getStatus.
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // after a broadcast already sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcasts an "ERROR" intent
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an "error" intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Read from the field, so every caller calls setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null filename or ID extras are left out, not stored as null.
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist
     *
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the manager is currently expanding a playlist (the state
     * is read from shared preferences)
     *
     * @return True if the manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the persisted status, so it can still report EXPANDING after the service has
        // gone.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the manager is currently loading or expanding a playlist
     * (the state is read from shared preferences)
     *
     * @return True if the manager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the manager is currently saving or expanding a playlist
     * (the state is read from shared preferences)
     *
     * @return True if the manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // IntentService starts its worker thread here. The broadcast manager is ready before any
        // intent is handled, because onCreate runs before onStartCommand.
        super.onCreate();

        // Prepare a broadcast manager for sending broadcast intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel all the background operations if any
        if (status != PlaylistStatus.SAVING) // Saving is not interrupted
        {
            if (playlistLoader != null)
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A missing max-age extra gives 86400000 ms, which is 24 × 60 × 60 × 1000.
                // createLoadIntent always passes 0 instead.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading and wins over the result. A playlist
                // loaded before the cancel is not broadcast, and currentPlaylist keeps its old
                // value.
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Check for cancellation
                if ((cancelRequested) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast result
                if (playlist == null) // No playlists were loaded
                {
                    // Broadcast a "playlist not loaded" intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else    // A playlist is loaded
                {
                    if (playlist != null) {
                        // Broadcast a "playlist loaded" intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Lets receivers match the broadcast to a playlist. An EXPAND started
                        // later keeps this same ID.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get a copy of the current playlist
                Playlist sourcePlaylist = currentPlaylist;

                // The static field is read once into a local, so this pass keeps one source even
                // if setCurrentPlaylist runs meanwhile.
                if (sourcePlaylist != null) {
                    // Retrieve parameters for expanding a playlist
                    String resultingPlaylistId = sourcePlaylist.id;
                    // Callers must supply all four resource IDs. A missing one defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an ID with
                    // no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename other than the empty string.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier skips building entirely, and no expander is
                    // created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null; // Stop creating a new playlist
                        return;
                    } else {
                        // Expand a playlist using the specified parameters
                        playlist = null;
                        if (sourcePlaylist != null) {
                            // Try to expand a playlist using parameters in the intent
                            Resources res = getResources();
                            if (res != null) {
                                // Create a playlist expander
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                                // Various checks for critical errors
                                if (playlistExpander != null) {
                                    // Get the items from string arrays stored in resources
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the properties of the source playlist to the expander
                                    playlistExpander.author =
                                            sourcePlaylist.author;
                                    // Together with the ID and title given to the constructor,
                                    // these copies carry the source metadata over to the expanded
                                    // playlist.
                                    playlistExpander.image =
                                            sourcePlaylist.image;

                                    playlist = playlistExpander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Check for cancellation
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // A cancel during expansion discards the built playlist, and
                        // currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, resultingPlaylistId);
                        return;
                    }

                    // Broadcast result
                    if (playlist != null) {
                        // savePlaylist later overwrites this with SAVING, then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform the audio service that a new playlist is ready
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast a "playlist expanded" intent
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the save, so a later SAVE intent writes the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then the save result.
                        if (saveAfterExpanding)    // Save the expanded playlist
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, resultingPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It is set here so a null playlist or filename
                // still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get a copy of the current playlist
                Playlist sourcePlaylist = currentPlaylist;

                // Extract the filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Try to save the playlist
                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing because this intent is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a "cancel" action was issued, cancel an async operation manually
        // (don't queue cancellations!)
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel reaches running work at once
            // instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) // Forcefully shutdown the service
            {
                // Stop all background operations
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stop this service
                stopSelf();
            }
        }

        // Needed so that IntentService queues every intent for onHandleIntent. CANCEL is queued as
        // well and ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
