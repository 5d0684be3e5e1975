/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file.
 * onHandleIntent dispatches on the intent action and records each step's PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and the
 * is... helpers. Results go out as local broadcasts whose actions start with getActionPrefix().
 * The playlist being worked on lives in a static field that load, expand and setCurrentPlaylist
 * fill and that expand and save read. A cancel intent is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after each long step.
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

public class Radio107484_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander of the current expand; cancelled from the main thread the same way as store.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only in onStartCommand when a cancel intent arrives; the load and expand branches test
	 * it once their work is done.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so the playlist outlives one service instance; the service stops itself once its
	 * queue is empty, and the next instance still sees it.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.fenvanix.moscow.Radio107484.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.moscow.Radio107484.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.moscow.Radio107484.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.moscow.Radio107484.PlaylistManager.action.CANCEL";
	
	// Appended to the action prefix.
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	
	// Extras use a different prefix than actions and broadcasts.
	private static final String EXTRA_FILENAME = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of string arrays; each reads as 0 when the extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Serves both as the shared-preferences file name and as the base of the broadcast action
	 * prefix.
	 */
	private static final String PUBLIC_PREFS_TAG = "com.fenvanix.moscow.Radio107484.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";
	
	public Radio107484_PlaylistManager()
	{
		super("Radio107484_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio107484_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the staleness check; a load intent without this extra gets the
		// 24-hour default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads through a fresh loader, published in store first so a cancel can reach it. Returns
	 * null on cancel, on failure, on a stale file or on a read error, and the status tells which:
	 * STALE, NOT_FOUND or ERROR_LOADING, while a cancel leaves it at LOADING. On success it sets
	 * FRESH and hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		Playlist.PlaylistLoader loader = null;
		loader = new Playlist.PlaylistLoader();
		store = loader;
		if (store == null)
		{
			return null;
		}
		
		PlaylistStatus stat = null;
		
		try
		{
			// The clock is read before the load starts.
			long now = System.currentTimeMillis();
			
			store.load(this, filename);
			if (store.isCancelled())
			{
				return null;
			}
			if (store.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			long fileTime = store.timestamp;
			long ageInMilliSecs = now - fileTime;
			if (maxAgeMillisecs > 0)
			{
				// Example: with a limit of 86400000 ms and a file stamped 90000000 ms before now,
				// the age exceeds the limit and the file counts as STALE; a timestamp in the
				// future gives a negative age, which is also stale.
				if (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMillisecs)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = store.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		}
		catch (FileNotFoundException e)
		{
			// The status is held in stat so that both catch blocks end in the single setStatus
			// call below; a missing file prints no stack trace.
			stat = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			stat = PlaylistStatus.ERROR_LOADING;
		}
		if (stat != null)
		{
			setStatus(stat);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance; it gives UNKNOWN
	 * when nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		String prefsTag = PUBLIC_PREFS_TAG;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsTag, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_PLAYLIST_STATUS))
			{
				String pStat = prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				stat = PlaylistStatus.valueOf(pStat);
			}
		}
		return stat;
	}
	
	public static String getActionPrefix()
	{
		// For example, this gives
		// "com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.ERROR" for
		// BROADCAST_ERROR.
		return PUBLIC_PREFS_TAG + ".";
	}

	/**
	 * Installs the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or file name ends with ERROR_SAVING and an error broadcast carrying
		// no playlist id.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in store so that onDestroy sees it; onDestroy leaves the loader alone while the
		// status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null)
		{
			return;
		}
		
		try
		{
			store.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent); 
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	/**
	 * Updates the field and writes the name with commit(), which returns only after the write, so
	 * a readStatus call afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		String prefsTag = PUBLIC_PREFS_TAG;
		SharedPreferences prefs = getSharedPreferences(prefsTag, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, which lets receivers tell the kind of failure; the file name
	 * and id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent); 

	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, it checks the persisted status, not the field, so a static
	 * caller gets it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = readStatus(contextWrapper);
		if (stat == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = readStatus(contextWrapper);
		if (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = readStatus(contextWrapper);
		if (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}



	@Override
	public void onCreate()
	{
		super.onCreate();

		Context context = this;
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void onDestroy()
	{
		// Marks a running or pending loader cancelled unless a save is under way, and cancels an
		// active expander.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, used only when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 * 60 * 60 * 1000
			
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loading because a cancel can arrive mid-load; this replaces whatever
			// status loadPlaylist set with CANCELLED_LOADING. An expander left over from an
			// earlier expand also counts.
			if (cancelRequested || 
				( store != null && store.isCancelled() ) ||
				( expander != null && expander.isCancelled() ) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast goes out, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
			} 
			else
			{
				// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent); 
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			String id = null;
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			id = playlist.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty name turns off saving; a null name gets past this test, and savePlaylist
			// then reports ERROR_SAVING.
			if (!"".equals(filename))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expandedPlaylist = null;
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			else if (playlist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null)
					{
						String[] expandedFiles = res.getStringArray(filesResId);
						String[] expandedTitles = res.getStringArray(titlesResId);
						String[] expandedDescriptions = res.getStringArray(descriptionsResId);
						String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
						
						// The four arrays go to expand together, and build() makes the expanded
						// playlist that replaces the current one.
						expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					}
				}
			}
			// A cancel can arrive while expand runs, so this is checked before any result is used.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the playlist before currentPlaylist is replaced and the
				// expanded broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				Intent expandedIntent = new Intent();
				expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent); 
				

				if (saveAfterExpanding)
				{
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again and acts on whatever playlist is current when this
			// intent is handled.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			
			savePlaylist(playlist, filename);
		
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent arrives, before it is queued, so a cancel can
		// reach a load or expand that is already running on the worker.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The base class queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


}
