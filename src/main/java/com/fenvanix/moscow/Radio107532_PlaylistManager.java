package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.moscow.Playlist.PlaylistExpander;
import com.fenvanix.moscow.Playlist.PlaylistLoader;
import com.fenvanix.moscow.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves the channel's playlist in a background service.
 */
public class Radio107532_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by this service. CANCEL is acted on in onStartCommand, not onHandleIntent,
	 * so it can take effect while an earlier intent is still being handled.
	 */
	private static final String ACTION_LOAD                = "com.fenvanix.moscow.Radio107532.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND              = "com.fenvanix.moscow.Radio107532.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                = "com.fenvanix.moscow.Radio107532.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL              = "com.fenvanix.moscow.Radio107532.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only through the LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED     = "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED   = "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED      = "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR               = "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME              = "com.fenvanix.moscow.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                = "com.fenvanix.moscow.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = "com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = "com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance. The load, expand and save actions all
	 * share it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy touch them on the main thread.
	 */
	private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader    store     = null;
	private volatile PlaylistExpander  expander  = null;
	private volatile boolean           cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a new playlist manager.
	 */
	public Radio107532_PlaylistManager()
	{
		super("Radio107532_PlaylistManager");
	}
	
	/**
	 * Load playlist action intent.
	 * 
	 * @param context Application context.
	 * @param fileName Name of file to try to load playlist from.
	 * @return New intent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio107532_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero means no maximum age to loadPlaylist, so a file of any age is accepted. Without
		// this extra, onHandleIntent would fall back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Attempts to load playlist from the specified file.
	 * 
	 * @param fileName    Name of file to try to load playlist from.
	 * @param maxAgeMsecs Maximum age (in milliseconds) since the file was saved.
	 * @return The loaded playlist, or null if there was a problem loading the
	 *         file, or the file was too old.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMsecs)
	{
		store = new PlaylistLoader();
		
		Playlist playlist = null;
		PlaylistStatus loadingStatus = null;
		
		if (store != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file doesn't count toward
				// its age.
				final long CURRENT_TIME_MSECS = System.currentTimeMillis();
				
				store.load(this, fileName);
				// If loading was cancelled, loadingStatus stays null and the status is
				// left at LOADING for onHandleIntent to resolve.
				if (!store.isCancelled() && !store.isFailed())
				{
					// For example, saved at 1,000,000 and now 1,060,000 gives an age of 60,000 ms.
					final long FILE_AGE_MSECS = CURRENT_TIME_MSECS - store.timestamp;
					
					// If maximum file age wasn't specified, or if it was and the file wasn't too old, we
					// can use the playlist
					if (maxAgeMsecs <= 0 || FILE_AGE_MSECS >= 0 && FILE_AGE_MSECS <= maxAgeMsecs)
					{
						playlist      = store.getPlaylist(this);
						loadingStatus = PlaylistStatus.FRESH;
					}
					else
					{
						// Got file, but it was too old
						loadingStatus = PlaylistStatus.STALE;
					}
				}
				else if (store.isFailed())
				{
					// Loader reported an error without throwing
					loadingStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Saved playlist file doesn't exist
				loadingStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				// Error loading playlist
				ioe.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (loadingStatus != null)
			{
				setStatus(loadingStatus);
				
				if (loadingStatus == PlaylistStatus.FRESH)
				{
					// Only a fresh playlist is passed on. This runs before onHandleIntent stores
					// it as the current playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status from the shared preferences.
	 * 
	 * @param context Context used to open the preferences.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name is the action prefix without its trailing dot. It must match the
		// name used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns prefix for all actions handled by this service.
	 * 
	 * @return Action prefix.
	 */
	public static String getActionPrefix()
	{
		// Must end with one character to drop, because readStatus and setStatus remove the last
		// character to form the preferences name.
		return "com.fenvanix.moscow.Radio107532.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the specified file.
	 * 
	 * @param playlist Playlist to save.
	 * @param fileName Name of file to try to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Starts true, so a null playlist or a null or empty file name ends in ERROR_SAVING.
		boolean error = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// Set before writing, so onDestroy leaves the loader alone during the save.
			setStatus(PlaylistStatus.SAVING);
			
			store = new PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, fileName);
					// Set before the broadcast, so receivers calling readStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved
					final Intent INTENT = new Intent();
					INTENT.setAction(ACTION_PLAYLIST_SAVED);
					INTENT.addCategory(Intent.CATEGORY_DEFAULT);
					INTENT.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(INTENT);
					
					error = false;
				}
				catch (IOException ioe)
				{
					// Error saving playlist
					ioe.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (error)
		{
			// Must come before broadcastError, which sends the current status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Sets the current playlist status and saves it the shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Store status in preferences so other components with access to preferences can
		// read it as well
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor EDITOR = prefs.edit();
			if (EDITOR != null)
			{
				EDITOR.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				EDITOR.commit();
			}
		}
	}
	
	/**
	 * Attempts to broadcast an error message with optional extra information.
	 * 
	 * @param fileName   Optional name of the playlist file that caused the error.
	 * @param playlistID Optional ID of the playlist that caused the error.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		final Intent ERROR_INTENT = new Intent();
		ERROR_INTENT.setAction(ACTION_ERROR);
		ERROR_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the status before calling this.
		ERROR_INTENT.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			ERROR_INTENT.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null)
		{
			ERROR_INTENT.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(ERROR_INTENT);
	}
	
	static Playlist        getCurrentPlaylist()                  { return currentPlaylist;          }
	/**
	 * Reads the preferences rather than a field, so this works without a service instance.
	 */
	static boolean         isExpanding(ContextWrapper context)   { return readStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus PL_STATUS = readStatus(context);
		return PL_STATUS == PlaylistStatus.LOADING || PL_STATUS == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus PL_STATUS = readStatus(context);
		return PL_STATUS == PlaylistStatus.SAVING || PL_STATUS == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING 								// Don't cancel save
				&& store != null && store.isRunning())
		{
			// Marks the loader cancelled by writing its state directly.
			store.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION))
			{
				// Set first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String FILE_NAME = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only if the extra is
				// absent; createLoadIntent always sets it to 0.
				final long   MAX_AGE   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default is 24 hours
				
				if (FILE_NAME != null && !"".equals(FILE_NAME))
				{
					final Playlist PLAYLIST = loadPlaylist(FILE_NAME, MAX_AGE);
					
					// Checked after loading because a cancel arrives on the main thread while the
					// load runs. cancelled is never reset in this instance.
					if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled())
					{
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILE_NAME, null);
					}
					else if (PLAYLIST != null)
					{
						if (PLAYLIST != null)
						{
							// Broadcast playlist loaded
							final Intent INTENT = new Intent();
							INTENT.setAction(ACTION_PLAYLIST_LOADED);
							INTENT.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							setCurrentPlaylist(PLAYLIST);
							INTENT.putExtra(EXTRA_FILENAME,    FILE_NAME);
							INTENT.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
							broadcastManager.sendBroadcast(INTENT);
						}
					}
					else
					{
						// Broadcast that playlist was not loaded
						final Intent NOT_LOADED = new Intent();
						NOT_LOADED.setAction(ACTION_PLAYLIST_NOT_LOADED);
						NOT_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
						// Usually STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						NOT_LOADED.putExtra(EXTRA_STATUS,  status.name());
						NOT_LOADED.putExtra(EXTRA_FILENAME, FILE_NAME);
						broadcastManager.sendBroadcast(NOT_LOADED);
					}
				}
				else
				{
					// Playlist filename was not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILE_NAME, null);
				}
			}
			else if (ACTION_EXPAND.equals(ACTION))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist CUR_PLAYLIST = getCurrentPlaylist();
				String playlistID = null;
				if (CUR_PLAYLIST != null)
				{
					playlistID = CUR_PLAYLIST.id;
					
					// A missing extra gives 0. getStringArray throws Resources.NotFoundException
					// for an ID that doesn't exist.
					final int     FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int    TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPS_RES_ID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String  FILE_NAME    = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_EXPANDED_PLAYLIST = !"".equals(FILE_NAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist updatedPlaylist = null;
					
					// A cancel received earlier skips expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, CUR_PLAYLIST.id);
					}
					else if (CUR_PLAYLIST != null)
					{
						final Resources RES = getResources();
						if (RES != null)
						{
							expander = new PlaylistExpander(CUR_PLAYLIST.id, CUR_PLAYLIST.folder);
							if (expander != null)
							{
								final String [] FILES       = RES.getStringArray(FILES_RES_ID),
								                TITLES      = RES.getStringArray(TITLES_RES_ID),
								                DESCRIPTIONS= RES.getStringArray(DESCRIPS_RES_ID),
								                TRACK_TYPES = RES.getStringArray(TRACK_TYPES_RES);
								
								// Copy playlist details to the expander
								expander.description = CUR_PLAYLIST.description;
								expander.author      = CUR_PLAYLIST.author;
								expander.image    = CUR_PLAYLIST.image;
								
								updatedPlaylist = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if expand returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation was already reported above
					}
					else if (expander != null && expander.isCancelled())
					{
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (updatedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(updatedPlaylist);
						
						if (updatedPlaylist != null)
						{
							// Broadcast playlist expanded
							final Intent INTENT = new Intent();
							INTENT.setAction(ACTION_PLAYLIST_EXPANDED);
							INTENT.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers read the expanded
							// playlist.
							setCurrentPlaylist(updatedPlaylist);
							INTENT.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
							broadcastManager.sendBroadcast(INTENT);
						}
						
						// Runs after the EXPANDED broadcast. savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (SAVE_EXPANDED_PLAYLIST)
						{
							savePlaylist(updatedPlaylist, FILE_NAME);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(ACTION))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load or expand stored. A null playlist gives
				// ERROR_SAVING.
				final Playlist PLAYLIST  = getCurrentPlaylist();
				final String FILE_NAME = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(PLAYLIST, FILE_NAME);
			}
			else if (ACTION_CANCEL.equals(ACTION))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy, so cancellation is signalled
		// through the volatile fields.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				store.state = LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf without a start ID stops the service even if other intents are still
			// queued.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
