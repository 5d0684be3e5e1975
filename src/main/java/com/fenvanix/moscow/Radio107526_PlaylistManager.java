/*
 * An IntentService loads, expands and saves a playlist on its worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. A LOAD reads a file through a PlaylistLoader and
 * keeps the result in the static currentPlaylist cache. An EXPAND takes that cached list, runs a
 * PlaylistExpander over four string-array resources, replaces the cache with the result and can
 * then save it. A SAVE writes the cached list. CANCEL is handled on the main thread by flagging
 * the volatile loader, expander and cancelled fields that the worker checks. Every status change
 * is also written to SharedPreferences, so the static helpers can report progress to other
 * components.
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

public class Radio107526_PlaylistManager extends IntentService
{
	// broadcast constants
	public static final String						ACTION_PREFIX					= "com.fenvanix.moscow.Radio107526.PlaylistManager.";

	public static final String						BROADCAST_PREFIX				= ACTION_PREFIX + "broadcast.";

	public static final String						BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX
																							+ "PLAYLIST_LOADED";
	public static final String						BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX
																							+ "PLAYLIST_NOT_LOADED";
	public static final String						BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX
																							+ "PLAYLIST_SAVED";
	public static final String						BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX
																							+ "PLAYLIST_EXPANDED";
	public static final String						BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";

	// Actions
	public static final String						ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	public static final String						ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	public static final String						ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	public static final String						ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
	
	/** Extra constants */
	private static final String						EXTRA_PREFIX					= "com.fenvanix.moscow.PlaylistManager.extra.";

	/**
	 * The four resource-id extras name string-array resources that the EXPAND branch reads with
	 * getIntExtra, defaulting to 0.
	 */
	public static final String						EXTRA_FILES_RES_ID						= EXTRA_PREFIX
																							+ "FILES_RES_ID";
	public static final String						EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX
																							+ "DESCRIPTIONS_RES_ID";
	public static final String						EXTRA_TITLES_RES_ID						= EXTRA_PREFIX
																							+ "TITLES_RES_ID";
	public static final String						EXTRA_TRACK_TYPES_RES_ID						= EXTRA_PREFIX
																							+ "TRACK_TYPES_RES_ID";
	public static final String						EXTRA_PLAYLIST_ID					= EXTRA_PREFIX
																									+ "PLAYLIST_ID";
	/**
	 * This is honoured only when EXTRA_FILENAME is not the empty string, and savePlaylist still
	 * rejects a null name.
	 */
	public static final String						EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX
																							+ "SAVE_AFTER_EXPANDING";
	
	public static final String						EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	/**
	 * 0 turns the staleness check off, because loadPlaylist tests maxAge > 0. When the extra is
	 * missing, onHandleIntent uses one day.
	 */
	public static final String						EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX
																							+ "MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String						EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";

	// name of the shared preferences holding the status
	private static final String						PREFS_NAME						= "com.fenvanix.moscow.Radio107526.PlaylistManager";


	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus					status							= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager									localBroadcastManager;

	// singleton cache
	private static Playlist							currentPlaylist;


	/**
	 * Kept as fields so onStartCommand and onDestroy on the main thread can stop work running in
	 * onHandleIntent. Each load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;

	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean						cancelled;

	public Radio107526_PlaylistManager()
	{
		super("Radio107526_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * With maxAge 0 the stale check is skipped, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context parent, String fileName)
	{
		Intent intent = new Intent(Radio107526_PlaylistManager.ACTION_LOAD, null, parent, Radio107526_PlaylistManager.class);
		intent.putExtra(Radio107526_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio107526_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL must act here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the running work.
		if (intent != null && Radio107526_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// makes sure any ongoing tasks stop ASAP

			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone so a write in progress is not interrupted.
		// Loading and expanding are cancelled.
		if(status != PlaylistStatus.SAVING)
			if(loader != null && loader.isRunning()) // is it still busy?
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning())) // is it expanding
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist list = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading returns, so a finished result is
					// dropped if cancel arrived at any point. An expander left cancelled by an
					// earlier EXPAND also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						// we were cancelled, so ignore results (unfinished)
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(list != null) {
						Intent broadcastIntent = null;
						if (list != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The cache is set before the broadcast so receivers that call
							// getCurrentPlaylist see the new list.
							currentPlaylist = list;
							broadcastIntent.putExtra(Radio107526_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(Radio107526_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// loadPlaylist has already left the reason (NOT_FOUND, STALE or
						// ERROR_LOADING) in status, which is sent as EXTRA_STATUS.
						Intent broadcastIntent = null;
						if (list == null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// retrieve the playlist from cache and then expand entries into
				// Audio objects
				final Playlist list = getCurrentPlaylist();
				if(list != null)
				{
					String playlistId = list.id;
					Playlist expanded = null;

					// Callers must supply all four ids. 0 is not a valid resource id, and
					// getStringArray throws for an id that does not exist.
					int filesResId = intent.getIntExtra(Radio107526_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio107526_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio107526_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio107526_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(Radio107526_PlaylistManager.EXTRA_FILENAME);
					boolean save = false;
					if(!"".equals(fileName))
						save = intent.getBooleanExtra(Radio107526_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

						
					// This is checked before expanding, so a pending cancel skips the resource
					// reads entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					}
					else if (list != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(list.id, list.folder);
							
							if (expander != null)
							{
								final String[] fileNames = res.getStringArray(filesResId);
								
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);

								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
							
								expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}						
					}
					
					// A cancel during expansion discards the partial result, even if build()
					// returned one.
					if (expander != null && expander.isCancelled())
					{
						// we were cancelled, so ignore results (incomplete)
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
					
					
						// AudioService gets the expanded list before any receiver hears the
						// broadcast.
						AudioService.onPlaylistExpanded(expanded);
					
						Intent broadcastIntent = null;
						if (expanded != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the cache means a later SAVE writes the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(Radio107526_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
						
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the broadcast on the same thread, so status moves on
						// to SAVING, then SAVED or ERROR_SAVING.
						if(save)
							Radio107526_PlaylistManager.this.savePlaylist(expanded, fileName);
					
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(Radio107526_PlaylistManager.EXTRA_FILENAME);
				// A null cache or an empty name ends in ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load fails, is cancelled, is stale or finds no file, leaving the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();// created 'fresh' for access in destructor
		
		if(loader != null)
		{
			try
			{
				// Example: with maxAge 86,400,000 and a timestamp 25 hours before now, age is
				// 90,000,000, which exceeds maxAge, so the result is STALE. A timestamp later than
				// now gives a negative age and is stale too.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				
				if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.isFailed())
					return list;
	
				
				long age = now - loader.timestamp;
	
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				list = loader.getPlaylist(this);
					
				setStatus(PlaylistStatus.FRESH);
					
				// AudioService is told only about fresh lists.
				AudioService.onPlaylistLoaded(list);
				
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return list;
	}

	/**
	 * Wraps the list in a new loader held in the field, so onDestroy sees SAVING and leaves it
	 * running. Only success returns early, and every other path reaches the error broadcast.
	 */
	private void savePlaylist(Playlist list, String fileName)
	{
		if(list != null && (fileName != null && !"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}		
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Reads the persisted status, so the answer is the last value written even after the service
	 * has stopped. EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus  status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus  status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus  status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status; // local field used for simple and fast access
		
		
		SharedPreferences sharedPreferences = getSharedPreferences(Radio107526_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null)
		{ 
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				// write-through to shared preferences so activities can retrieve
				// status
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that no constant matches.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Radio107526_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * The current status tells receivers which step failed. The file name and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


}
