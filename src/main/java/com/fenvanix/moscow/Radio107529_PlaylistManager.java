/*
 * Service that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread, keeping
 * the playlist in a static field shared by all of them. EXPAND and SAVE act on that shared
 * playlist, so a LOAD or a call to setCurrentPlaylist must come first. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences under "STATUS", so other components
 * can read progress through readStatus without a service instance. Results go out as local
 * broadcasts. CANCEL is acted on in onStartCommand on the main thread, where it sets a flag and
 * cancels the running loader or expander.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Radio107529_PlaylistManager extends IntentService {
	/**
	 * Read on the main thread in onDestroy while the worker writes it, hence volatile; also
	 * supplies the STATUS extra of every ERROR broadcast.
	 */
	private volatile 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expansion and
	 * by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static 		Playlist currentPlaylist;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can reach the loader or
	 * expander the worker is using.
	 */
	private volatile		Playlist.PlaylistLoader playlistLoader;
	private volatile		Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; checked after a load and before an expansion starts.
	 */
	private volatile 		boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an explicit LOAD intent addressed to this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenvanix.moscow.Radio107529.PlaylistManager.action.LOAD", null, 
				context, Radio107529_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; without this extra the one-day default of 86400000 ms in onHandleIntent
		// applies.
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns null if the playlist is stale, missing, unreadable, cancelled or failed. When
	 * cancelled, the status is left as LOADING; when failed, it becomes ERROR_LOADING. The time
	 * is taken before loading so the load's own duration doesn't add to the age. Example: with a
	 * max age of 86400000 and lastModified 90000000 ms before now, the age exceeds the limit and
	 * the status becomes STALE. A negative age, meaning a timestamp in the future, also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, final long playlistMaxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
			try {
				final long now = System.currentTimeMillis();
					
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					
					if (playlistMaxAgeMillis > 0L && 
							(age < 0L || age > playlistMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// above the general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}

	/**
	 * Reads the value setStatus persisted, defaulting to UNKNOWN when nothing was stored; valueOf
	 * throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.fenvanix.moscow.Radio107529.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Prefix shared by the action and broadcast strings, such as prefix + "action.LOAD" or prefix
	 * + "broadcast.ERROR"; the extra keys use a different prefix without "Radio107529".
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.moscow.Radio107529.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * with an ERROR broadcast, as an IOException does; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it, though onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the preference already holds the new status when the
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.fenvanix.moscow.Radio107529.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, so callers set the status first; for
	 * example a failed expansion sends "ERROR_EXPANDING" with the playlist id and no filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any component with a
	 * ContextWrapper can call them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Radio107529_PlaylistManager() {
		super("Radio107529_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent, since every handler broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never cancelled here; a load or expansion that is running or pending
		// is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fenvanix.moscow.Radio107529.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends zero.
				final long playlistMaxAgeMillis = intent.getLongExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);

					// This if has no braces; its body is the inner if/else on playlist, and the
					// else further down belongs to this cancellation check.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled()))
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist already get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one the
				// request ends with ERROR_EXPANDING and an ERROR broadcast carrying no ids.
				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					// Kept so the error broadcasts below can name the playlist.
					final String currentPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so callers need to
					// supply all four.
					final int filesResId = intent.getIntExtra(
							"com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check: with the flag true,
					// saveAfterExpanding is true and savePlaylist then rejects the name with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) &&
							intent.getBooleanExtra(
									"com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field before expanding so a CANCEL can reach it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);

							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] types = resources
										.getStringArray(trackTypesResId);
								expandedPlaylist = playlistExpander.expand(
										files, titles, descriptions, types).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							Radio107529_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						// Reached when resources are unavailable or expansion produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenvanix.moscow.Radio107529.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

	    // The super call still queues every intent, CANCEL included, for onHandleIntent, which
	    // ignores CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}
}
