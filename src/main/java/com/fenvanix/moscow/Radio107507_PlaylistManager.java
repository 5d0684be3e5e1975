/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. onHandleIntent picks the job from
 * the intent action and reports each result as a local broadcast carrying a file name, a playlist
 * id or a status name. Each stage goes through setStatus, which keeps it in a volatile field and
 * in private SharedPreferences, so the static is* helpers can ask from any component. The static
 * currentPlaylist is the playlist that EXPAND reads and SAVE writes. CANCEL is handled on the main
 * thread in onStartCommand, which flags the running loader and expander; the worker checks those
 * flags after each step.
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

public class Radio107507_PlaylistManager extends IntentService
{
  /**
   * Volatile because onDestroy and the worker thread both read it; broadcastError sends whatever
   * value setStatus wrote last.
   */
  private volatile PlaylistStatus status;
  /**
   * Holds the loader of the most recent load or save, so the main thread can mark it CANCELLED
   * while the worker is still using it.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Only ever set to true here, by a CANCEL intent; LOAD and EXPAND both check it, and nothing in
   * this class sets it back to false.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives any one service instance; it is replaced only after a successful load
   * or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Radio107507_PlaylistManager()
  {
   super("Radio107507_PlaylistManager");
    // The stored preference keeps the last written status until this instance first calls
    // setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.fenvanix.moscow.Radio107507.PlaylistManager.action.LOAD", null, context, Radio107507_PlaylistManager.class);
    intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0;
    // an intent without this extra gets the default from onHandleIntent instead.
    intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, and the status tells which. It
   * also returns null if the loader ends failed, with ERROR_LOADING, or cancelled; after a cancel
   * the status stays LOADING and the caller reports it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The age is measured from the moment the read starts, so a slow load doesn't make the
        // file look older.
        long loadStart = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        if (playlistFile.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (playlistFile.isFailed() || playlistFile.isCancelled())
          return playlist;

        // For example, with loadStart 1,000,000 and timestamp 900,000 the age is 100,000 ms, which
        // passes a max age of 86,400,000; a negative age means the timestamp is after the load
        // started and is treated as stale.
        long fileAge = loadStart - playlistFile.timestamp;

        if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
          // The file is stale.
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = playlistFile.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        // AudioService hears about the playlist before onHandleIntent makes it current and
        // broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);

        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.fenvanix.moscow.Radio107507.PlaylistManager", Context.MODE_PRIVATE);

    // A stored name that matches no PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    if ((statusPrefs != null) && 
      (statusPrefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return result;
  }

  /**
   * Covers the action and broadcast names but not the extra keys, which begin with
   * com.fenvanix.moscow.PlaylistManager.extra.
   */
  public static String getActionPrefix()
  {
    return "com.fenvanix.moscow.Radio107507.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null name broadcasts ERROR without a FILENAME extra, because broadcastError leaves out
    // null values.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    // The status is SAVING for the whole write, and onDestroy leaves the loader alone while it is,
    // so stopping the service does not cancel a save in progress.
    setStatus(PlaylistStatus.SAVING);

    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) return;
    try
    {
      playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    // commit writes synchronously, so a readStoredStatus call made right after this returns
    // already sees the new value.
    SharedPreferences statusPrefs = getSharedPreferences("com.fenvanix.moscow.Radio107507.PlaylistManager", Context.MODE_PRIVATE);
    if (statusPrefs != null) {
      SharedPreferences.Editor editor = statusPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is the one that the caller set just before this call.
    broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status, not the field, so they work without a service instance;
   * the value stays after the service stops.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStoredStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusStored = readStoredStatus(context);
    return (statusStored == PlaylistStatus.LOADING) || (statusStored == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusStored = readStoredStatus(context);
    return (statusStored == PlaylistStatus.SAVING) || (statusStored == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before onHandleIntent runs, because every branch broadcasts through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is cancelled unless a save is running; the expander is cancelled whether it is
    // running or waiting to run.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if ((playlistExpander.isRunning()) || (playlistExpander.isPending())) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.fenvanix.moscow.Radio107507.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored before the file name is checked, so an empty name briefly shows LOADING
      // before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      String fileName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
      Playlist playlist;
      long maxAgeMilliSecs = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      playlist = loadPlaylist(fileName, maxAgeMilliSecs);
      // loadPlaylist returns null and leaves the status at LOADING after a cancel; this check
      // turns that into CANCELLED_LOADING. An expander left over from an earlier EXPAND counts
      // too.
      if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before the broadcast, so a receiver that calls
          // getCurrentPlaylist gets the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
          broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
        broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }

    }
    else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist newPlaylist = null;
      Playlist oldPlaylist = currentPlaylist;

      if (oldPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String oldPlaylistId = oldPlaylist.id;
      // All four ids are needed: getStringArray throws Resources.NotFoundException for an id it
      // cannot resolve, including the default 0.
      int filesArray = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesArray = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsArray = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesArray = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
      // A null file name does not stop the save here; savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      if (cancelled) {
        // Returns early, so the checks below do not run.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      }
      else if (oldPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The new playlist keeps the old playlist's id and folder.
          this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
          if (this.playlistExpander != null) {
            String[] playlistUrls = resources.getStringArray(filesArray);
            String[] playlistTitles = resources.getStringArray(titlesArray);
            String[] playlistDescriptions = resources.getStringArray(descriptionsArray);
            String[] playlistTrackTypes = resources.getStringArray(trackTypesArray);
            newPlaylist = 
              this.playlistExpander.expand(playlistUrls, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
          }
        }
      }
      // This catches a cancel that arrives while expand or build is running.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      }
      if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the new playlist before currentPlaylist switches to it.
        AudioService.onPlaylistExpanded(newPlaylist);

        if (newPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The switch happens before the broadcast, so receivers see the expanded playlist as
          // current.
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        // The save runs on the same worker thread, so a queued SAVE or LOAD cannot start until it
        // finishes.
        if (saveAfterExpanding)
          savePlaylist(newPlaylist, fileName);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }
    } else { if ("com.fenvanix.moscow.Radio107507.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again; doing it here too means a null current playlist still
        // shows SAVING first, then ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can flag a job the worker is
    // already running.
    if ((intent != null) && ("com.fenvanix.moscow.Radio107507.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf leads to onDestroy, which checks the loader and expander again; the CANCEL intent
      // is still passed on to the queue.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
