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
 * A service to load, save, and optionally expand, a playlist
 * in a background thread and report on progress via broadcast Intents.
 */
public class Radio107527_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread and
	 * onHandleIntent reads them on the worker thread, or the other way round.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static, so the playlist outlives each service instance and is shared through
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	// The prefix of all intent actions handled by this service
	private static final String ACTION_PREFIX =
			"com.fenvanix.moscow.Radio107527.PlaylistManager.";

	// The prefix of all intent extras used by this service
	private static final String EXTRA_PREFIX =
			"com.fenvanix.moscow.PlaylistManager.";

	// Actions handled by this service
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast receiver Intent actions:
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Intent Extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * @return Prefix of the actions and broadcasts of this service
	 */
	public static String getActionPrefix()
	{ return ACTION_PREFIX; }

	/**
	 * @param context Context for reading from shared preferences
	 * @return This service's status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name is ACTION_PREFIX without its trailing dot, and setStatus must
		// use the same name or readStatus finds nothing.
		SharedPreferences playlistManagerSettings = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (playlistManagerSettings != null && playlistManagerSettings.contains("STATUS"))
			result = PlaylistStatus.valueOf(playlistManagerSettings.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * @param context Context for reading from shared preferences
	 * @return true if currently expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{ return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * @param context Context for reading from shared preferences
	 * @return true if currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context for reading from shared preferences
	 * @return true if currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	/**
	 * @param playlist The current playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{ currentPlaylist = playlist; }

	/**
	 * @param context The context to start this service from.
	 * @param filename The filename to load.
	 * @return The intent to start this service for loading filename.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio107527_PlaylistManager.ACTION_LOAD,
				null, context, Radio107527_PlaylistManager.class);
		intent.putExtra(Radio107527_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero turns off the age check; without this extra, onHandleIntent falls back to one day
		// (1000 × 60 × 60 × 24 = 86,400,000 ms).
		intent.putExtra(Radio107527_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This name is given to the IntentService worker thread.
	 */
	public Radio107527_PlaylistManager()
	{ super("Radio107527_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop the loader if this service isn't currently saving
		if (status != PlaylistStatus.SAVING &&
				loader != null && loader.isRunning())
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Stop the expander if it's currently expanding
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Load the playlist filename unless it is older than maxAgeMillis.
	 * @param filename The filename to load.
	 * @param maxAgeMillis The maximum age, in milliseconds, of the file
	 *                 relative to its timestamp.  A negative age counts
	 *                 as too old.  If maxAgeMillis <= 0, no age limit is used.
	 * @return The playlist if successful, else null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// FileNotFoundException must stay caught before IOException: it alone maps to
			// NOT_FOUND, and every other I/O failure maps to ERROR_LOADING.
			try
			{
				// The time is taken before open, so the age is measured from the start of the
				// attempt.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If open cancels without throwing, no status is set here, the caller's LOADING
				// remains, and null is returned. A failure without throwing sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// A timestamp in the future counts as stale
					long age = currentTimeMillis - loader.timestamp;
					// The file loads only when no limit applies or 0 <= age <= limit. With a limit
					// of 3,600,000 ms, a file modified two hours ago has an age of 7,200,000 and
					// is STALE; a file stamped one minute ahead has an age of -60,000 and is STALE
					// too.
					if (!(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller sends any
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException badFile)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException badFile)
			{
				badFile.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Save playlist to filename
	 * @param playlist The playlist to save.  If playlist == null an error is reported.
	 * @param filename The name of the file to save to, may include a path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader while the status is SAVING keeps onDestroy from cancelling this
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio107527_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here means the error report below runs only for rejected input or a
				// failed write.
				return;
			}
			catch (IOException saveIsWrong)
			{ saveIsWrong.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Write status to shared preferences and set the local status to status.
	 * @param status The status to write.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;

		SharedPreferences playlistManagerSettings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (playlistManagerSettings != null)
		{
			SharedPreferences.Editor editor = playlistManagerSettings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param filename The name of the file that caused the error,
	 *                 to be included in the broadcast Intent as EXTRA_FILENAME,
	 *                 or null to exclude this information.
	 * @param playlistId The ID of the playlist that caused the error,
	 *                   to be included in the broadcast Intent as EXTRA_PLAYLIST_ID,
	 *                   or null to exclude this information.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio107527_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status, so callers set the error status before calling it.
		broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent may be null
		if (intent != null)
		{
			String action = intent.getAction();

			if (Radio107527_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// for the whole attempt.
				setStatus(PlaylistStatus.LOADING);

				// Load playlist
				String filename = intent.getStringExtra(Radio107527_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						Radio107527_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

				// If cancelled, abort loading/expanding
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					// A cancel seen after loading wins even if a playlist was loaded; that
					// playlist is neither broadcast nor made current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Report on loading playlist
				if (loadedPlaylist == null)
				{
					// NOT_LOADED carries the status so receivers can tell STALE, NOT_FOUND and
					// ERROR_LOADING apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio107527_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else if (loadedPlaylist != null)
				{
					// Loading was successful, broadcast playlist information
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio107527_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast, so receivers calling
					// getCurrentPlaylist get the loaded one.
					setCurrentPlaylist(loadedPlaylist);
					broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (Radio107527_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist playlist = getCurrentPlaylist();
				// Expanding needs a playlist made current by an earlier load.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// Get the expander extras from the intent
				int filesResId = intent.getIntExtra(
						Radio107527_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						Radio107527_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Radio107527_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Radio107527_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(
						Radio107527_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns off saving; a null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) &&
						(intent.getBooleanExtra(
						Radio107527_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

				// Use the playlist data to create the expanded playlist
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander is kept in a field so a cancel from onStartCommand can
						// reach the running expansion.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.folder);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.image = playlist.image;
							expander.description = playlist.description;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If playlist expanding was cancelled, abort, else
				// use the expanded playlist data
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Broadcast playlist expanded event
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio107527_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Radio107527_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							// Save the playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Radio107527_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(Radio107527_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Radio107527_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// See onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time and would only see it after the current load or expand had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
				Radio107527_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is never reset, so load or expand intents queued behind this cancel on the
			// same instance are aborted as well.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
