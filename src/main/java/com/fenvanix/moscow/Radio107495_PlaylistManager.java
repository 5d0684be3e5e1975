/*
 * Runs playlist loading, expansion and saving as queued IntentService work on a worker thread, and
 * reports each outcome through local broadcasts that use the action prefix. onHandleIntent sends
 * LOAD, EXPAND and SAVE intents to loadPlaylist, the expansion steps and savePlaylist. CANCEL is
 * handled in onStartCommand, so it can take effect while earlier work is still running. Each
 * status change goes through setStatus, which updates the volatile status field and commits it to
 * private SharedPreferences, so other components can read it through the static getStatus helpers.
 * The playlist most recently loaded or expanded is kept in a static field that those callers
 * share.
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

public class Radio107495_PlaylistManager extends IntentService {

    /**
     * Shared by every caller of the static helpers; this service sets it after a successful LOAD
     * or EXPAND, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread; each load and each save
     * replaces the loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before starting.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio107495_PlaylistManager() {
        super("Radio107495_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.fenvanix.moscow.Radio107495.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent aimed at this class, ready for startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio107495_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old its timestamp is.
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus last committed, from any component that has a context;
     * returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file is the action prefix without its trailing dot:
        // "com.fenvanix.moscow.Radio107495.PlaylistManager". setStatus must use the same name.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        // The stored string comes from status.name(), so valueOf maps it back to the same
        // constant.
        if (sharedPrefs != null)
            if (sharedPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Radio107495_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Radio107495_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and isSaving does the same, so during an expansion
     * both isLoading and isSaving report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio107495_PlaylistManager.getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio107495_PlaylistManager.getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio107495_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during SAVING because at that point the playlistLoader field holds
     * the loader that savePlaylist is writing with, not a load.
     */
    @Override
    public void onDestroy() {
        // Cancel playlist loading
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null)
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel playlist expansion
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 24*60*60*1000 = 86,400,000
                // ms, one day.
                long maxAgeMilliseconds = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000);

                // A null or empty filename skips loading entirely and sends an ERROR_LOADING error
                // broadcast.
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a playlist returned just as a
                    // CANCEL arrived is not stored or announced, and the error carries
                    // CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the playlist
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Notify anybody who cares
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // Reached when loadPlaylist returned null without any cancellation; the
                        // STATUS extra tells receivers the reason that loadPlaylist recorded, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }

            // EXPAND
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentValue = getCurrentPlaylist();

                // Captured before expansion so that the error broadcasts can still name the
                // playlist the expansion started from.
                String playlistId = (currentValue != null) ? currentValue.id : null;

                if (currentValue != null) {

                    // Callers must supply all four resource IDs as string arrays; the default of 0
                    // is not a valid resource ID.
                    int filesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename still turns it
                    // on, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentValue.id);
                        playlist = null;
                        return;

                    } else if (currentValue != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it partway through.
                            playlistExpander = new Playlist.PlaylistExpander(currentValue.id, currentValue.folder);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);


                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist it produced, so a
                    // partial result is never announced or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. setCurrentPlaylist
                        // replaces the stored one only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the playlist
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Notify anybody who cares
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whichever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }

            // CANCEL
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, which lets CANCEL
     * interrupt work that onHandleIntent is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() with no start ID asks for the service to stop even when other start
                // requests are pending; onDestroy then runs the same cancellation checks again.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass and queued, which is why
        // onHandleIntent has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here; commit writes synchronously, so a later getStatus
     * from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the result is fresh
     * enough; otherwise it returns null. Failure paths record their reason in the status, but a
     * cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long nowMilliseconds = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMilliseconds = nowMilliseconds - playlistLoader.timestamp;

                    // A negative age means the timestamp lies in the future, and that counts as
                    // stale too. Example: with the one-day default and a timestamp 90,000,000 ms
                    // old, 90,000,000 > 86,400,000, so the status becomes STALE and the method
                    // returns null; a limit of 0 or less skips this check.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // in the other order this catch would be unreachable and would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * With no playlist or no target name, the save fails without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // This loader, which wraps the playlist, replaces the load-time loader in the field;
            // onDestroy relies on the SAVING status to leave it uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
                try {
                    playlistLoader.save(this, filename);
                    // PLAYLIST_SAVED is sent only after save returns without throwing an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * Sends a general ERROR broadcast; the filename and playlist ID extras are added only when
     * they are non-null, so receivers must treat each one as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the caller must call setStatus first for the broadcast to
        // carry the specific error.
        broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
