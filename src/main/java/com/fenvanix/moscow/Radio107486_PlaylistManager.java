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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio107486_PlaylistManager extends IntentService {
    /**
     * A {@link PlaylistStatus} indicating this service's current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The {@link Playlist.PlaylistLoader} used to load the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The {@link Playlist.PlaylistExpander} used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A local broadcast manager, used to broadcast internal messages.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist currently loaded
     */
    private static Playlist currentPlaylist;

    /**
     * cancelled flag
     */
    private volatile boolean cancelled;

    /**
     * The action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * The action to cancel the current operation
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The action to expand the currently loaded playlist with tracks from string array resources.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * The action to save the currently loaded playlist.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * This local broadcast action is sent when a new expanded playlist becomes available.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * This local broadcast action is sent when a playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * This local broadcast action is sent when a playlist could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This local broadcast action is sent when a playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * This local broadcast action is sent when loading, expanding or saving a loaded playlist fails.
     */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The filename extra key
     */
    public static final String EXTRA_FILENAME = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";

    /**
     * The upper max age milliseconds extra key
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The playlist id extra key
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist status extra key
     */
    public static final String EXTRA_STATUS = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";

    /**
     * The resource id of a String[] of file names extra key
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id of a String[] of descriptions extra key
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id of a String[] of titles extra key
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id of a String[] of track types extra key
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The save after expanding extra key
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The common shared prefs name key
     */
    public static final String PREFERENCES_COMMON = "com.fenvanix.moscow.Radio107486.PlaylistManager";

    /**
     * The playlist status key
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * The action prefix
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // All action and broadcast strings are built from this prefix, so changing it changes
        // every action that senders and receivers must match.
        return "com.fenvanix.moscow.Radio107486.PlaylistManager.";
    }

    /**
     * Creates an intent to load a playlist from a file
     *
     * @param context  the associated context
     * @param filename the name of the playlist file
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 means any stored age is accepted. An intent without this extra gets the 24
        // hour default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio107486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieves the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Retrieves the status for the given context
     *
     * @param context the associated context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status lives in shared preferences rather than the field, so it can be read from any
        // context, not only from a running service instance.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_COMMON, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFERENCES_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(pref.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context the associated context
     * @return whether the stored status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the associated context
     * @return whether the stored status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress, as last written by setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is static, so it outlives service instances and is shared by every caller;
        // access is not synchronized.
        currentPlaylist = playlist;
    }

    public Radio107486_PlaylistManager() {
        // The name given here names the worker thread that runs onHandleIntent.
        super("Radio107486_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a write in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && playlistLoader.isRunning()) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename        The name of the file
     * @param maxAgeMilliSecs the maximum accepted age of the stored playlist, or 0 for any age
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel the loader currently in
        // use.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so the age is measured from when the load started.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel no status is set here; a loader error sets ERROR_LOADING. Null is
                // returned in both cases.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long diffMilliSecs = currentTimeMilliSecs - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 (24 h) and a timestamp 2 h old gives diff
                    // 7,200,000, which is accepted. A timestamp in the future gives a negative
                    // diff and is STALE. maxAge of 0 or less accepts any age.
                    if (maxAgeMilliSecs <= 0 || (diffMilliSecs >= 0 && diffMilliSecs <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING with an error broadcast; the filename in
        // it may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a later cancel targets this writer.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before broadcasting, so receivers that query getStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the service's status and also updates the app's current status
     *
     * @param status the {@link PlaylistStatus} to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so getStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_COMMON, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a local message that something failed, with a myriad optional parameters
     *
     * @param filename   the name of the playlist file related to the message
     * @param playlistId the playlist id of the playlist related to the message
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs these one at a time on its worker thread, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so it is visible even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default used only when the extra is absent: 60*60*1000*24 = 86,400,000 ms, which
                // fits in an int.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);// 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancel flag set during the load reports CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Playlist has been loaded
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // The playlist failed to load
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the reason set by loadPlaylist, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later reassignment of the static field does not change the
                // playlist being expanded.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // All four resource ids are required. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files = null, descriptions = null, titles = null;
                    String[] trackTypes = null;
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel arriving through onStartCommand or
                            // onDestroy reaches it.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is carried over from the loaded playlist.
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so receivers see the expanded
                                // playlist as current.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving runs after the expanded broadcast and overwrites the stored
                            // EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the current work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Without a start id, stopSelf stops the service regardless of other pending start
            // requests.
            stopSelf();
        }
        // The cancel intent is still queued as well; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
