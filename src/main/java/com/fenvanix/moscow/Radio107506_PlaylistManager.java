/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Each phase is
 * recorded as a PlaylistStatus, kept in a field and in private SharedPreferences under "STATUS",
 * and outcomes are announced as local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger copy of the
 * static current playlist from four string-array resources and can save it, and SAVE writes the
 * current playlist. CANCEL is acted on in onStartCommand, which flags the running loader or
 * expander; the handlers test those flags once the work returns. A successful load or expand
 * replaces the static current playlist.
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

public class Radio107506_PlaylistManager extends IntentService {
	
    /**
     * Shared by every instance and replaced only after a successful load or expand; EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Broadcasts read this field, so setStatus must run before broadcastError or a not-loaded
     * broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
	

	public Radio107506_PlaylistManager() {
        super("Radio107506_PlaylistManager");
    }
	
	/**
	 * A max age of 0 turns the age check in loadPlaylist off; a LOAD intent without this extra
	 * gets 86400000 ms, one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent _intent = new Intent("com.fenvanix.moscow.Radio107506.PlaylistManager.action.LOAD",
				null, context, Radio107506_PlaylistManager.class);
		_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		_intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return _intent;
	}
	
	/**
	 * Returns null on cancel, abort, stale, missing or unreadable file. All but a cancel set a
	 * status here, an abort ERROR_LOADING; after a cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist _playlist = null;
		// Stored in the field before load starts so that a CANCEL or onDestroy arriving mid-read
		// can mark this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if(loader == null) return null;
		try {
			// The clock is read before the file, and age is now minus the loader's timestamp. With
			// maxAgeMs 86400000 and a timestamp 90000000 ms old the result is STALE; a timestamp
			// in the future gives a negative age and is also STALE.
			long _nowMs = System.currentTimeMillis();
			loader.load(Radio107506_PlaylistManager.this, fileName);
			// Stop here if reading was cancelled or aborted
			if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancel returns without a status of its own here, so onHandleIntent can replace
			// LOADING with CANCELLED_LOADING.
			if(loader.isCancelled() || loader.isFailed()) return null;
			long _ageMs = _nowMs - loader.timestamp;
			if(maxAgeMs > 0L && (_ageMs < 0L || _ageMs > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// FRESH is set and AudioService told only after the age check passes.
			_playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Hand the loaded playlist to AudioService
			AudioService.onPlaylistLoaded(_playlist);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return _playlist;
	}
	
	/**
	 * Lets static callers query the state without the service instance. A missing key gives
	 * UNKNOWN, and a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		final SharedPreferences _prefs = base.getSharedPreferences(
				"com.fenvanix.moscow.Radio107506.PlaylistManager", Context.MODE_PRIVATE);
		if(_prefs != null && _prefs.contains("STATUS")) {
			_status = PlaylistStatus.valueOf(_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}
	
	/**
	 * Matches the start of the action names and the preferences file name; the extra keys use a
	 * different prefix without Radio107506.
	 */
	public static String getPrefix() {
		return "com.fenvanix.moscow.Radio107506.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast, as an IOException does. Success returns early so those
	 * steps are skipped.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by a LOAD; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent _intentSaved = new Intent();
		        _intentSaved.setAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        _intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				_intentSaved.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", fileName);
		        broadcastManager.sendBroadcast(_intentSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences _prefs = getSharedPreferences(
				"com.fenvanix.moscow.Radio107506.PlaylistManager", Context.MODE_PRIVATE);
		if(_prefs != null) {
			final SharedPreferences.Editor _editor = _prefs.edit();
			if(_editor != null) {
				_editor.putString("STATUS", status.name());
				_editor.commit();
			}
		}
	}
	
	/**
	 * STATUS carries the current status field; the filename and playlist ID extras are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent _intentError = new Intent();
        _intentError.setAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.ERROR");
        _intentError.addCategory(Intent.CATEGORY_DEFAULT);
        _intentError.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
			_intentError.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
		}
        if(playlistId != null) {
			_intentError.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(_intentError);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These predicates read the persisted status rather than the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper base) {
		PlaylistStatus readStatus = readStatus(base);
		return readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		PlaylistStatus readStatus = readStatus(base);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus readStatus = readStatus(base);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so sending depends on onCreate having run first.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destruction, while a pending or running expander
		// always is.
		if(status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.fenvanix.moscow.Radio107506.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist _playlist = null;
				Intent _intentLoadResult = null;
				String _fileName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// Without the extra the playlist must be at most one day old.
				final long _maxAgeMillisecs = intent.getLongExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(_fileName != null && !"".equals(_fileName)) {
					_playlist = loadPlaylist(_fileName, _maxAgeMillisecs);
					// Any of the three cancel signals outranks a returned playlist, which is then
					// dropped.
					if(cancelled
							|| ((loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(_fileName, null);
						return;
					}
					if(_playlist != null) {
						_intentLoadResult = new Intent();
						_intentLoadResult.setAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_LOADED");
						_intentLoadResult.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						Radio107506_PlaylistManager.setCurrentPlaylist(_playlist);
						_intentLoadResult.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", _fileName);
						_intentLoadResult.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
					}
				} else {
					// Reached for a null or empty file name; no loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(_fileName, null);
					return;
				}
				// The not-loaded broadcast carries whatever status loadPlaylist left.
				if(_playlist != null) {
					if(_intentLoadResult != null) {
						broadcastManager.sendBroadcast(_intentLoadResult);
					}
				} else {
					// Receivers can tell a missing file, a stale one and a read error apart by the
					// STATUS extra.
					_intentLoadResult = new Intent();
			        _intentLoadResult.setAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        _intentLoadResult.addCategory(Intent.CATEGORY_DEFAULT);
			        _intentLoadResult.putExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS", status.name());
			        _intentLoadResult.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", _fileName);
			        broadcastManager.sendBroadcast(_intentLoadResult);
				}
			} else if("com.fenvanix.moscow.Radio107506.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio107506_PlaylistManager.getCurrentPlaylist();
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				Playlist _expandedPlaylist = null;
				// Each of the four extras must name a string-array resource. getStringArray throws
				// Resources.NotFoundException otherwise, and that includes the default 0.
				final int filesStringArrayResId = intent.getIntExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesStringArrayResId = intent.getIntExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrStringArrayResId = intent.getIntExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesStringArrayResId = intent.getIntExtra(
						"com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String newFileName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a non-empty name. A null name passes this test and
				// is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(newFileName) ? false
						: intent.getBooleanExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));
				// A pending cancel stops EXPAND before any resources are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// Published into the field before expand runs, so a CANCEL can reach it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesStringArrayResId);
							final String[] titles = resources.getStringArray(titlesStringArrayResId);
							final String[] descriptions = resources.getStringArray(descrStringArrayResId);
							final String[] trackTypes = resources.getStringArray(trackTypesStringArrayResId);
							// Carry the playlist's own properties over to the expanded copy
							expander.description = playlist.description;
							expander.author = playlist.author;
							_expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion discards any built playlist and keeps the old one
				// current.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(_expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify AudioService that the current playlist has been modified
					AudioService.onPlaylistExpanded(_expandedPlaylist);
					if(_expandedPlaylist != null) {
						final Intent _intentExpandResult = new Intent();
						_intentExpandResult.setAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						_intentExpandResult.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as in LOAD, so receivers read the expanded
						// playlist.
						Radio107506_PlaylistManager.setCurrentPlaylist(_expandedPlaylist);
						_intentExpandResult.putExtra("com.fenvanix.moscow.PlaylistManager.extra.PLAYLIST_ID", _expandedPlaylist.id);
						broadcastManager.sendBroadcast(_intentExpandResult);
					}
	
					// Runs after the expanded broadcast, moving the status from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(_expandedPlaylist, newFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if("com.fenvanix.moscow.Radio107506.PlaylistManager.action.SAVE".equals(action)) {
				// Set even when savePlaylist then rejects its inputs, in which case the status
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist _currentPlaylist = Radio107506_PlaylistManager.getCurrentPlaylist();
				String _fileName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME");
				savePlaylist(_currentPlaylist, _fileName);
			} else if("com.fenvanix.moscow.Radio107506.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent would queue CANCEL behind the running work.
			// Android calls onStartCommand on the main thread, so these flags reach a load or
			// expand already in progress.
			if("com.fenvanix.moscow.Radio107506.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancel checks on
				// the loader and expander.
				stopSelf();
			}
		}
		// The base class queues every intent for onHandleIntent, CANCEL included, where the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
