/*
 * Background service that loads, expands and saves a playlist, one queued intent at a time on its
 * worker thread. It reports each result as a local broadcast. Each status change is stored both in
 * the volatile field and in SharedPreferences, so the static isX/readStatus helpers can query it
 * from any component with a context. The static currentPlaylist links the jobs: a successful load
 * or expand replaces it, and expand and save read it, so expand needs an earlier load or a call to
 * setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread, so it can
 * reach a loader or expander that the worker is still running.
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

public class Radio107510_PlaylistManager extends IntentService {
  
  /**
   * Each action name is the prefix plus a suffix, e.g. getPackagePrefix() + "action.LOAD"; CANCEL
   * is acted on only in onStartCommand, and the other three are dispatched in onHandleIntent.
   */
  static final String INTENT_ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
  static final String INTENT_ACTION_LOAD   = getPackagePrefix() + "action.LOAD";
  static final String INTENT_ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
  static final String INTENT_ACTION_SAVE   = getPackagePrefix() + "action.SAVE";
  
  static final String INTENT_EXTRA_FILENAME                 = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
  static final String INTENT_EXTRA_FILES_RES_ID             = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
  static final String INTENT_EXTRA_MAX_AGE_MILLISECS        = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String INTENT_EXTRA_TITLES_RES_ID            = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
  static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID      = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String INTENT_EXTRA_TRACK_TYPES_RES_ID       = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String INTENT_EXTRA_STATUS                   = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";
  static final String INTENT_EXTRA_PLAYLIST_ID              = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
  static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING     = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * These are sent through LocalBroadcastManager, so only receivers registered with it in this
   * process get them.
   */
  static final String INTENT_BROADCAST_PLAYLIST_LOADED      = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
  static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED  = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String INTENT_BROADCAST_PLAYLIST_EXPANDED    = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String INTENT_BROADCAST_PLAYLIST_SAVED       = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
  static final String INTENT_BROADCAST_ERROR_OCCURRED       = getPackagePrefix() + "broadcast.ERROR";
  
  /**
   * Preference file and key that hold the name of the latest status, written by setStatus and
   * parsed back by readStatus.
   */
  private static final String PREFS_NAME      = "com.fenvanix.moscow.Radio107510.PlaylistManager";
  private static final String PREFS_KEY_STATUS  = "STATUS";
  
  /**
   * Static, so it outlives any one service instance; onHandleIntent and setCurrentPlaylist write
   * it, and expand and save read it as their source.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by onStartCommand and never cleared within this instance, so once set it turns every
   * later load into CANCELLED_LOADING and every later expand into CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent loader or expander, replaced by each job, so that onStartCommand and
   * onDestroy can cancel whichever one is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can use
   * it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * A maximum age of 0 makes loadPlaylist accept a file of any age; when the extra is missing,
   * onHandleIntent defaults to 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio107510_PlaylistManager.class);
    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null on not found, stale, I/O error, or a header read that was cancelled or failed;
   * a failed read sets ERROR_LOADING and a cancelled one leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the read, so age is measured from the start of the load; e.g. a
        // limit of 86400000 and a timestamp 90000000 ms before now gives STALE and null.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        long lastModified = loader.timestamp;
        long age = now - lastModified;
        // A non-positive maximum age accepts a playlist of any age
        if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // The status becomes FRESH and AudioService is notified here, before onHandleIntent sends
        // the loaded broadcast.
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status rather than a live field, so it answers even when no service
   * instance exists; with no stored key it returns UNKNOWN, and a stored name that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_KEY_STATUS)) {
        String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }
  
  /**
   * IntentService uses this name for its worker thread.
   */
  public Radio107510_PlaylistManager() {
    super("Radio107510_PlaylistManager");
  }
  
  /**
   * The prefix ends with a dot, so each constant appends its suffix directly.
   */
  public static String getPackagePrefix() {
    return "com.fenvanix.moscow.Radio107510.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
   * otherwise the status moves SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if the
   * write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save goes through a loader stored in the shared field, and onDestroy leaves it alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          if (false) throw (IOException)null;
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(INTENT_EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * commit() writes synchronously, so the persisted status matches the field as soon as this
   * returns; every transition in the class goes through here.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra is read from the current field, so callers set the error status first; the
   * filename and ID extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(INTENT_BROADCAST_ERROR_OCCURRED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * The three helpers below compare the persisted status, so they reflect the last status written
   * even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Pending or running loads are cancelled by setting the loader state directly, except while the
   * status is SAVING, so a save in progress is left to finish; the expander is cancelled in every
   * status.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * IntentService calls this on its worker thread for one queued intent at a time, so the jobs
   * never overlap within an instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // When the extra is absent, the maximum age defaults to one day (86400000 ms).
        final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancellation seen here replaces whatever status loadPlaylist set with
          // CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              newIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
              newIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
          }
          else {
            // Carries the status that loadPlaylist left, such as NOT_FOUND or STALE, so receivers
            // can tell why nothing loaded.
            Intent newIntent = new Intent();
            newIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
            newIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(newIntent);
          }
        }
      } else if (INTENT_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;

        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String id = source.id;
          // Each of these IDs is passed to getStringArray, so callers must supply a valid array
          // for all four; an absent extra reads as 0.
          int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
      
          String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
          // An empty filename disables the save, but a null one passes this test, and savePlaylist
          // then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              // ID and folder go in through the constructor and description, author and image are
              // copied from the source, so the expanded playlist keeps the source's identity.
              expander = new Playlist.PlaylistExpander(source.id, source.folder);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = source.description;
                expander.author = source.author;
                expander.image = source.image;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              newIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
      } else if (INTENT_ACTION_SAVE.equals(action)) {
        // savePlaylist sets the status again on every path, so SAVING here only covers the moment
        // before it runs.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }
  
  /**
   * Runs on the main thread for every startService call, before the intent is queued, so a cancel
   * takes effect while the worker is still busy; super still queues the CANCEL intent, but
   * onHandleIntent has no branch for it and ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (INTENT_ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}
