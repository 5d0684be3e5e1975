/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and keeps one
 * static current playlist that a successful load or expand replaces. Each step records a status in
 * memory and in private shared preferences under "STATUS", so the static helpers such as isLoading
 * can read it from any context. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error that carries the status name. Expanding works on the current playlist, so a
 * load or setCurrentPlaylist must come first; cancel requests arrive in onStartCommand and reach
 * the worker thread through the volatile fields.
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

public class Radio107493_PlaylistManager extends IntentService {
	static final String CLASSNAME = "com.fenvanix.moscow.Radio107493";
	
	/** A static reference to the current playlist. */
	static private Playlist currentPlaylist = null;
	/** The most recently seen status of the Playlist Manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The playlist loader that loads playlists from a file and saves them to one. */
	private volatile Playlist.PlaylistLoader loader = null;
	/** The playlist expander that expands playlist sources into a playlist. */
	private volatile Playlist.PlaylistExpander expander = null;
	/** If true, then cancel has been requested. */
	private volatile boolean cancelRequested = false;
	
	/** The {@link LocalBroadcastManager} instance that sends internal broadcasts. */
	private LocalBroadcastManager broadcastManager = null;
	
	static public String getActionPrefix() {
		return CLASSNAME + ".PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio107493_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASSNAME + ".PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus stores the enum name, so valueOf maps it back; with no stored status the
			// result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio107493_PlaylistManager() {
		super("Radio107493_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but while a save is running its loader is left
		// alone so the write can finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
				loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent always
				// sets 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Have we been cancelled at any point?
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation wins over a result, so a playlist that did load is dropped
						// and only the error broadcast goes out.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// No playlist and no cancel: the status set by loadPlaylist, such as STALE
						// or NOT_FOUND, tells receivers why.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					
					// Each id names a string array resource; the four arrays are passed in this
					// order to expand.
					final int filesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
					boolean autoSave = false;
					// Auto-save is read only when the filename is not empty.
					if (!"".equals(filename)) {
						autoSave = intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A cancel that came before expansion starts returns at once, with nothing
					// built or saved.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Build the playlist from the sources lists.
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while it runs; it takes the current playlist's id and
							// folder, and its description and image are copied below.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								
								playlist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					// If cancelled, then don't carry on!
					if (expander != null && expander.isCancelled()) {
						// A cancel during expansion discards whatever was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before the static
							// playlist is replaced.
							AudioService.onPlaylistExpanded(playlist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
						if (playlist != null && autoSave) {
							// The save runs after the expanded broadcast, and only when auto-save
							// was asked for.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				
				// With no current playlist savePlaylist reports ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a request that is still being handled; the CANCEL intent itself later does
			// nothing in onHandleIntent. cancelRequested is never reset, so any later request this
			// instance handles reports cancelled.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Done loading? Is it too old?
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With a one-day limit and a timestamp two hours old, age is 7200000 and the
					// playlist is FRESH; a timestamp in the future gives a negative age and counts
					// as STALE.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save loader, and the SAVING status makes onDestroy
			// leave it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Every path without a successful write ends here: null playlist, null or empty filename,
		// or an IOException.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(CLASSNAME + ".PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes to disk before returning, unlike apply.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set it before calling this.
		errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
