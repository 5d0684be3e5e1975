/*
 * Keeps one in-memory cache map for the current cache file and answers CacheLoader calls against
 * it, whether the caller binds to the service or sends start intents. Loading, saving, downloading
 * and updating other files' caches are handed to separate services. Their outcomes come back as
 * local broadcasts to four receivers registered in onCreate, which update the map and re-broadcast
 * AudioCache events. savingFileName and loadingFileName stop the same file being saved or loaded
 * twice at once. pendingDownloads and activeDownloads decide when to leave the foreground, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.fenvanix.moscow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoader so a bound client can query and drive the cache directly, while
 * onStartCommand accepts the same operations as intent actions.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Process-local broadcaster, set in onCreate; every incoming result and outgoing event of this
	 * service goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Names of the file a save or load is in flight for, or "" when idle; startSaver and
	 * startLoader skip a request for the same name, and the receivers ignore results carrying any
	 * other name.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * Keys of downloads seen starting; kept null instead of empty, which isPending allows for.
	 */
	private Set<String> pendingDownloads;
	/**
	 * currentFileName names the file cacheMap belongs to; nextFileName is a file to load once the
	 * running save ends, with "" meaning none.
	 */
	private String currentFileName = "", nextFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra receiver of the status changes forwarded by statusListener; may be null.
	 */
	private ChangeListener listener;
	/**
	 * Number of downloads still counted as running; reaching zero triggers a save and leaves the
	 * foreground, and it is clamped at 0 so surplus end events cannot drive it negative.
	 */
	private int activeDownloads;

	/**
	 * A save counts as complete from the time it started: a change at 1100 with a save starting at
	 * 1200 is covered, while a change at 1300, during the save, still leaves hasChanged true
	 * afterwards.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;

	/**
	 * Shared by all instances and the static helpers, created lazily; ConcurrentHashMap accepts no
	 * null values, so registerCacheMap removes an entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns delete outcomes reported by a map into DELETED or ERROR broadcasts; attached to every
	 * map this service makes current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener () {
		@Override
		public void onDelete (String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted (key, path);
			else
				broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Map for currentFileName; replaced when the file changes or a merge completes and set to null
	 * in onDestroy, so the CacheLoader methods check it first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap (mapListener);

	/**
	 * Handles AudioCacheSaver results; only a result for savingFileName counts, and every outcome
	 * clears it and then starts the load queued in nextFileName, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if ("com.fenvanix.moscow.AudioCacheSaver.broadcast.SAVED".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (filename != null && filename.equals (savingFileName)) {
					// Uses the start time, not now, so changes made while the save ran are still
					// seen as unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent ();
					savedIntent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.SAVED");
					savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
					broadcastManager.sendBroadcast (savedIntent);
					// Cleared before starting the queued load so a later save of the same file is
					// not mistaken for a duplicate.
					savingFileName = "";
					if (nextFileName != null && nextFileName.length () > 0) {
						startLoader (nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.fenvanix.moscow.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (filename != null && filename.equals (savingFileName)) {
					broadcastCancelled (filename);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length () > 0) {
						startLoader (nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.fenvanix.moscow.AudioCacheSaver.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (filename != null && filename.equals (savingFileName)) {
					broadcastError ();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length () > 0) {
						startLoader (nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for two kinds of load: normal loads of the current file,
	 * and merge-and-delete loads from loadAndMerge, flagged by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();

			if ("com.fenvanix.moscow.AudioCacheLoader.broadcast.LOADED".equals (action)) {
				final String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (filename != null && filename.length () > 0) {
					// Merge load of another file: its registered map takes in the entries of the
					// current map and becomes the current map; the other file is then deleted,
					// flagged as not found and dropped from the registry.
					if (intent.getBooleanExtra ("com.fenvanix.moscow.extra.MERGE_AND_DELETE", false)) {
						if (filename != null && filename.length () > 0 && !filename.equals (currentFileName)) {
							// Looks the loaded map up in the registry by name; if none is
							// registered there the broadcast changes nothing.
							AudioCacheMap tmpMap = getCacheMap (filename);
							if (tmpMap != null) {
								if (tmpMap != null) {
									tmpMap.deleteListener = mapListener;
									tmpMap.changeListener = statusListener;
									if (tmpMap != cacheMap && cacheMap != null)
										tmpMap.mergeFrom (cacheMap);
									cacheMap = tmpMap;
									registerCacheMap (currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the name in the app's private files
								// directory; deletion runs asynchronously through FileDeleteTask.
								File file = AudioCacheService.this.getFileStreamPath (filename);
								final String path = file.getAbsolutePath ();
								if (file.exists ()) {
									FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.DeleteCallback () {
										@Override
										public void onResult (boolean result) {
											// the result of deleting the merged file is ignored
										}
									});
									task.execute (path);
								}

								// The flag stops loadAndMerge from requesting this file again, and
								// the registry entry is removed so the merged map lives only under
								// currentFileName.
								markNotFound (AudioCacheService.this, filename);
								registerCacheMap (filename, null);

								lastChangeTime = System.currentTimeMillis ();
								broadcastLoaded (filename);
							}
						}
					} else if (filename.equals (currentFileName)) {
						// With merge true, setCurrentFile takes the map registered under the name,
						// attaches the listeners and merges the entries held so far into it.
						setCurrentFile (filename, true);
						if (filename.equals (nextFileName))
							nextFileName = "";
						lastChangeTime = System.currentTimeMillis ();
						broadcastLoaded (filename);
						loadingFileName = "";
					}
				}
			} else if ("com.fenvanix.moscow.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (filename != null && filename.equals (loadingFileName)) {
					broadcastCancelled (filename);
					loadingFileName = "";
				}
			} else if ("com.fenvanix.moscow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (intent.getBooleanExtra ("com.fenvanix.moscow.extra.MERGE_AND_DELETE", false)) {
					markNotFound (AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals (loadingFileName)) {
					broadcastError ();
					loadingFileName = "";
				}
			} else if ("com.fenvanix.moscow.AudioCacheLoader.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
				if (!intent.getBooleanExtra ("com.fenvanix.moscow.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals (loadingFileName)) {
						broadcastError ();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results; the updater is started below for downloads that finished
	 * for a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.KEY");
				if (key != null && key.length () > 0) {
					String path = intent.getStringExtra ("com.fenvanix.moscow.extra.PATH");
					// Fires the caller's autoplay PendingIntent; a cancelled intent only means
					// autoplay is skipped.
					if (intent.getBooleanExtra ("com.fenvanix.moscow.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra ("com.fenvanix.moscow.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send ();
							} catch (PendingIntent.CanceledException c) {
							}
						}
					}
					// Only keys this service counted change the counters; others are just
					// re-broadcast as downloaded.
					if (isPending (key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (key);
							if (pendingDownloads.isEmpty ())
								pendingDownloads = null;
						}
						broadcastDownloaded (key, path);
						activeDownloads -= 1;
						// Last running download ended: save if anything changed, leave the
						// foreground and remove the progress notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged ();
							stopForeground (true);
						}
					} else {
						broadcastDownloaded (key, path);
					}
				}
			} else if ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.KEY");
				if (key != null && key.length () > 0 && isPending (key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (key);
						if (pendingDownloads.isEmpty ())
							pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged ();
						stopForeground (true);
					}
				}
			} else if ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.KEY");
				if (key != null && key.length () > 0 && isPending (key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (key);
						if (pendingDownloads.isEmpty ())
							pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged ();
						stopForeground (true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra names the cache file the
	 * download was started for; events for the current file always apply to cacheMap, others only
	 * if cacheMap already tracks the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.AUDIO_CACHE_FILENAME");
			boolean current = filename != null && filename.equals (currentFileName);
			if ("com.fenvanix.moscow.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
				// Marks the item downloading, records the key as pending and re-broadcasts the
				// event under the AudioCache action.
				if (key != null && key.length () > 0 && (current || cacheMap.isTracked (key))) {
					String path = intent.getStringExtra ("com.fenvanix.moscow.extra.TO_PATH");
					cacheMap.setState (key, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload (key);
					Intent downloadingIntent = new Intent ();
					downloadingIntent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", key);
					downloadingIntent.putExtra ("com.fenvanix.moscow.extra.TO_PATH", path);
					broadcastManager.sendBroadcast (downloadingIntent);
				}
			}
			// The actions are distinct, so only one branch runs even though this is not an
			// else-if.
			if ("com.fenvanix.moscow.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
				if (key != null && key.length () > 0) {
					if (current || cacheMap.isTracked (key)) {
						String path = intent.getStringExtra ("com.fenvanix.moscow.extra.TO_PATH");
						// The file is marked available before the state change so listeners
						// notified of DOWNLOADED see it present.
						cacheMap.setAvailable (key, true);
						cacheMap.setState (key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra ("com.fenvanix.moscow.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra ("com.fenvanix.moscow.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send ();
								} catch (PendingIntent.CanceledException c) {
								}
							}
						}

						// Taken before the key leaves pendingDownloads, since isPending would be
						// false afterwards.
						boolean fromPendingList = current || isPending (key);
						if (pendingDownloads != null) {
							pendingDownloads.remove (key);
							if (pendingDownloads.isEmpty ())
								pendingDownloads = null;
						}

						broadcastDownloaded (key, path);
						if (fromPendingList) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged ();
								stopForeground (true);
							}
						}
					}
					// Runs whether or not the current map also tracks the key; it needs the other
					// file name, key and path all non-empty.
					if (!current) {
						// the download belongs to another cache file, so that file is updated separately
						String path = intent.getStringExtra ("com.fenvanix.moscow.extra.TO_PATH");
						if (filename != null && !filename.isEmpty () && key != null && !key.isEmpty () && path != null && !path.isEmpty ()) {
							Intent updateIntent = new Intent ("com.fenvanix.moscow.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);
							// Carries all the downloader's extras, including the autoplay flag and
							// intent, along to the updater, then names the target file, key and
							// path explicitly.
							if (intent != null)
								updateIntent.putExtras (intent.getExtras ());
							updateIntent.putExtra ("com.fenvanix.moscow.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra ("com.fenvanix.moscow.extra.KEY", key);
							updateIntent.putExtra ("com.fenvanix.moscow.extra.PATH", path);
							ContextCompat.startForegroundService (AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.fenvanix.moscow.FileDownloader.broadcast.PROGRESS".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
				if (key != null && key.length () > 0 && (current || cacheMap.isTracked (key))) {
					// Byte counts arrive as long and are narrowed to int for setProgress.
					int progress = (int)intent.getLongExtra ("com.fenvanix.moscow.extra.PROGRESS_BYTES", 0);
					int total = (int)intent.getLongExtra ("com.fenvanix.moscow.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra ("com.fenvanix.moscow.extra.TO_PATH");
					String name = "";
					if (path != null) {
						name = path;
						int pos = name.lastIndexOf ('/');
						if (pos < 0)
							pos = name.lastIndexOf ('\\');
						if (pos >= 0) name = name.substring (pos + 1);
					}
					Notification notification = getNotificationBuilder ()
						.setContentText (name)
						.setProgress (total, progress, false)
						.build ();
					notificationManager.notify (R.id.audio_download_notification, notification);
				}
			} else if ("com.fenvanix.moscow.FileDownloader.broadcast.CANCELLED".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
				if (key != null && key.length () > 0) {
					if (current || cacheMap.isTracked (key)) {
						cacheMap.setState (key, CacheItem.CacheState.CANCELLED);
						if (current || isPending (key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (key);
								if (pendingDownloads.isEmpty ())
									pendingDownloads = null;
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged ();
								stopForeground (true);
							}
						}
					}
				}
			} else if ("com.fenvanix.moscow.FileDownloader.broadcast.ERROR".equals (action)) {
				String key = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
				if (key != null && key.length () > 0) {
					if (current || cacheMap.isTracked (key)) {
						cacheMap.setState (key, CacheItem.CacheState.ERROR);
						String error = intent.getStringExtra ("com.fenvanix.moscow.extra.ERROR_MESSAGE");
						if (error != null && error.length () > 0) {
							Intent errorIntent = new Intent ();
							errorIntent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.ERROR");
							errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra ("com.fenvanix.moscow.extra.ERROR_MESSAGE", error);
							errorIntent.putExtra ("com.fenvanix.moscow.extra.FILE", key);
							broadcastManager.sendBroadcast (errorIntent);
						}
						else
							broadcastError ();

						if (current || isPending (key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (key);
								if (pendingDownloads.isEmpty ())
									pendingDownloads = null;
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged ();
								stopForeground (true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Attached as changeListener of each current map: every status change records the change time,
	 * so the next saveCurrentIfChanged saves, and is broadcast and forwarded to listener.
	 */
	private CacheLoader.ChangeListener statusListener = new CacheLoader.ChangeListener () {
		@Override
		public void setStatus (String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis ();
			broadcastStatusChange (key, status);
			if (listener != null)
				listener.setStatus (key, status);
		}
	};

	/**
	 * Null or empty names are ignored; a null map removes the entry for that name.
	 */
	public static void registerCacheMap (String filename, AudioCacheMap map) {
		if (filename != null && filename.length () > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap> ();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put (filename, map);
				else
					cacheMaps.remove (filename);
			}
		}
	}

	/**
	 * Returns null for an empty name or before anything was registered.
	 */
	public static AudioCacheMap getCacheMap (String filename) {
		if (filename != null && filename.length () > 0 && cacheMaps != null)
			return cacheMaps.get (filename);
		return null;
	}

	/**
	 * startSaver skips the request if this file is already being saved.
	 */
	private void saveCurrentIfChanged () {
		if (hasChanged ()) {
			long now = System.currentTimeMillis ();
			startSaver (currentFileName, cacheMap);
		}
	}

	/**
	 * Registry hit: reuse that map, attaching listeners and, when merge is true, merging the
	 * current entries into it. Miss: register a fresh empty map at once and start loading the
	 * file, whose LOADED broadcast comes back through the loader receiver.
	 */
	private void setCurrentFile (String filename, boolean merge) {
		AudioCacheMap tmpMap = getCacheMap (filename);
		if (tmpMap == null) {
			cacheMap = new AudioCacheMap (mapListener);
			cacheMap.changeListener = statusListener;
			registerCacheMap (filename, cacheMap);
			startLoader (filename);
		} else {
			tmpMap.deleteListener = mapListener;
			tmpMap.changeListener = statusListener;
			if (merge && cacheMap != null && tmpMap != cacheMap)
				tmpMap.mergeFrom (cacheMap);
			cacheMap = tmpMap;
		}
		currentFileName = filename;
	}

	/**
	 * Persists a "notfound_" + name flag in the private "AudioCacheService" preferences; apply
	 * writes asynchronously. Static, so it takes the context to use.
	 */
	private static void markNotFound (Context context, String filename) {
		if (filename != null && filename.length () > 0) {
			SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit ();
				if (ed != null) {
					ed.putBoolean ("notfound_" + filename, true);
					ed.apply ();
				}
			}
		}
	}

	private boolean hasChanged () {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for every notification; the "audio_cache" id matches the channel
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
				.setContentTitle (getString (R.string.status_downloading))
				.setCategory (NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon (android.R.drawable.stat_sys_download)
				.setTicker ("")
				.setOnlyAlertOnce (true)
				.setOngoing (true)
				.setShowWhen (false);
		}
		return notificationBuilder;
	}

	private void saveCache (String filename) {
		startSaver (filename, cacheMap);
	}

	/**
	 * ArraySet keeps the small pending set compact; created on first use because the set is nulled
	 * when emptied.
	 */
	private void addPendingDownload (String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet <> ();
		pendingDownloads.add (key);
	}

	/**
	 * Requires a non-empty name and a map. The saver intent carries only the name, so the map is
	 * registered under that name first, and saveStartTime is taken for the SAVED handler.
	 */
	private void startSaver (String filename, AudioCacheMap map) {
		if (filename != null && filename.length () > 0 && map != null) {
			if (!filename.equals (savingFileName)) {
				Intent intent = new Intent (this, AudioCacheSaver.class);
				registerCacheMap (filename, map);
				intent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
				savingFileName = filename;
				saveStartTime = System.currentTimeMillis ();
				ContextCompat.startForegroundService (this, intent);
			}
		}
	}

	/**
	 * Skips a name already loading; a started load also clears nextFileName when it named the same
	 * file.
	 */
	final void startLoader (String filename) {
		if (filename != null && filename.length () > 0) {
			if (!filename.equals (loadingFileName)) {
				Intent intent = new Intent (this, AudioCacheLoader.class);
				intent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
				loadingFileName = filename;
				startService (intent);
				if (filename.equals (nextFileName))
					nextFileName = "";
			}
		}
	}

	/**
	 * False while pendingDownloads is null or for a null key.
	 */
	final boolean isPending (String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains (key);
	}

	/**
	 * Skips names flagged not found and the current file. The load does not set loadingFileName,
	 * so it never blocks or is confused with a normal load; its result is handled by the
	 * MERGE_AND_DELETE branches of the loader receiver.
	 */
	public final void loadAndMerge (String filename) {
		if (filename.length () > 0) {
			boolean notfound = false;
			if (filename.length () > 0) {
				SharedPreferences prefs = getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					notfound = prefs.getBoolean ("notfound_" + filename, false);
			}

			if (!notfound) {
				if (!filename.equals (currentFileName)) {
					Intent intent = new Intent (this, AudioCacheLoader.class);
					intent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
					intent.putExtra ("com.fenvanix.moscow.extra.MERGE_AND_DELETE", true);
					startService (intent);
				}
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent) {
		// The binder hands this instance to the client, which then calls the CacheLoader methods
		// directly.
		return new ServiceBinder<AudioCacheService> (this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate () {
		super.onCreate ();

		broadcastManager = LocalBroadcastManager.getInstance (this);
		notificationManager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; this one is low importance, hidden
		// on the lock screen, without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);
			notificationManager.createNotificationChannel (channel);
		}

		// The field initializer normally already made a map; a null or the shared EMPTY map is
		// replaced so the listener can be attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap (mapListener);
		cacheMap.changeListener = statusListener;

		// Each receiver is registered once; the filters list only the actions its onReceive
		// handles, and the in-flight names are reset alongside.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("com.fenvanix.moscow.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction ("com.fenvanix.moscow.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction ("com.fenvanix.moscow.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction ("com.fenvanix.moscow.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction ("com.fenvanix.moscow.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver ();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver (downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("com.fenvanix.moscow.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver ();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver (saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("com.fenvanix.moscow.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver ();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver (loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction ("com.fenvanix.moscow.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver (updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onTaskRemoved (Intent intent) {
		super.onTaskRemoved (intent);
	}

	@Override
	public void onDestroy () {
		// Receivers go first so no late result touches the service while it shuts down; the final
		// save then uses the still-attached map.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged ();
		// Detaching the listeners keeps the map, which may stay in the static registry, from
		// calling back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.changeListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy ();
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing; SAVE_CACHE and LOAD_CACHE fall back to the current file
		// when no name is given.
		final String action = intent.getAction ();
		if (action.equals ("com.fenvanix.moscow.AudioCache.action.START")) {
		} else if (action.equals ("com.fenvanix.moscow.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
			if ((filename == null || filename.length () == 0) && currentFileName != null && currentFileName.length () > 0)
				filename = currentFileName;
			// With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
			// last completed save.
			boolean saveIfChanged = intent.getBooleanExtra ("com.fenvanix.moscow.extra.ONLY_IF_CHANGED", false);
			if (!saveIfChanged || hasChanged ()) {
				saveCache (filename);
			}
		} else if (action.equals ("com.fenvanix.moscow.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra ("com.fenvanix.moscow.extra.FILENAME");
			if ((filename == null || filename.length () == 0) && currentFileName != null && currentFileName.length () > 0)
				filename = currentFileName;
			startLoader (filename);
		} else if (action.equals ("com.fenvanix.moscow.AudioCache.action.SET_ITEM")) {

		} else if (action.equals ("com.fenvanix.moscow.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra ("com.fenvanix.moscow.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra ("com.fenvanix.moscow.extra.AUTOPLAY", false);
			PendingIntent intPenIntent = intent.getParcelableExtra ("com.fenvanix.moscow.extra.AUTOPLAY_INTENT");
			startDownload (url, overwrite, autoplay, intPenIntent);
		} else if (action.equals ("com.fenvanix.moscow.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra ("com.fenvanix.moscow.extra.FROM_URI");
			deleteCachedFile (url);
		}
		// START_NOT_STICKY: the system does not recreate the service with these commands if it is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * This and the next two setters apply to the current map only and do nothing once it is null.
	 */
	@Override
	public final void updateProgress (String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress (key, progress);
	}

	@Override
	public final void setStatus (String key, CacheItem.CacheState state) {
		if (cacheMap != null)
			cacheMap.setState (key, state);
	}

	@Override
	public final void setAvailable (String key, boolean value) {
		if (cacheMap != null)
			cacheMap.setAvailable (key, value);
	}

	/**
	 * Works only when CachePolicy allows downloads and the key is cached. An existing file is
	 * deleted asynchronously and the item becomes unavailable and READY only on success; a missing
	 * file resets the item at once. Returns true for any cached key, even with an empty path, and
	 * false otherwise.
	 */
	@Override
	public final boolean deleteCachedFile (final String key) {
		if (cacheMap != null && key != null && key.length () > 0) {
			if (CachePolicy.canDownload ()) {
				if (cacheMap != null && key != null) {
					if (cacheMap.isCached (key)) {
						final String path = cacheMap.getFilePath (key);
						if (path != null && path.length () > 0) {
							File file = new File (path);
							if (file.exists ()) {
								FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.DeleteCallback () {
									@Override
									public void onResult (boolean result) {
										if (result) {
											cacheMap.setAvailable (key, false);
											cacheMap.setState (key, CacheItem.CacheState.READY);
											broadcastDeleted (key, path);
										} else {
											broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute (path);
								return true;
							} else {
								cacheMap.setAvailable (key, false);
								cacheMap.setState (key, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final boolean isCached (String key) {
		if (cacheMap != null)
			return cacheMap.isCached (key);

		return false;
	}

	@Override
	public final boolean isTracked (String key) {
		if (cacheMap != null)
			return cacheMap.isTracked (key);
		return false;
	}

	/**
	 * Without a map, returns CacheItem.empty() rather than null.
	 */
	@Override
	public final CacheItem getItem (String key) {
		if (cacheMap != null)
			return cacheMap.getItem (key);
		return CacheItem.empty ();
	}

	@Override
	public final String getFilePath (String key) {
		if (cacheMap != null)
			return cacheMap.getFilePath (key);
		return "";
	}

	/**
	 * A pending key returns true without a new request. Unless overwrite is set, a cached file
	 * that exists is reported as ALREADY_IN_CACHE. Otherwise, if CachePolicy allows, the service
	 * goes foreground, queues the item and starts FileDownloader. Returns false for an empty key,
	 * no map or a refused policy.
	 */
	@Override
	public final boolean startDownload (String key, boolean overwrite, boolean autoplay, PendingIntent autoplaySuccessPendingIntent) {
		if (isPending (key))
			return true;
		Notification notification = getNotificationBuilder ()
			.setContentText ("")
			.build ();
		if (cacheMap != null && key != null && key.length () > 0) {
			if (!overwrite) {
				if (cacheMap.isCached (key)) {
					String path = cacheMap.getFilePath (key);
					File file = new File (path);
					if (file.exists ()) {
						cacheMap.setState (key, CacheItem.CacheState.READY);
						broadcastAlreadyInCache (key, path);
						return true;
					}
				}
			}
			if (CachePolicy.canDownload ()) {
				// Counted before going foreground; each end event for this key decrements it
				// again.
				activeDownloads += 1;
				startForeground (R.id.audio_download_notification, notification);
				cacheMap.setState (key, CacheItem.CacheState.QUEUED);
				File dir = new File (cacheMap.getDirectory ());
				dir.mkdirs ();
				// The temp path is stored on the item before the download starts, while the
				// downloader is given the final file path.
				String tempPath = cacheMap.getTempPath (key);
				cacheMap.setTempPath (key, tempPath);
				Intent intent = new Intent (this, FileDownloader.class);
				intent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", key);
				intent.putExtra ("com.fenvanix.moscow.extra.TO_PATH", cacheMap.getFilePath (key));
				intent.putExtra ("com.fenvanix.moscow.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra ("com.fenvanix.moscow.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether the finished download belongs to the
				// current file or must go to AudioCacheUpdater.
				intent.putExtra ("com.fenvanix.moscow.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra ("com.fenvanix.moscow.extra.TIMESTAMP", System.currentTimeMillis ());
				if (autoplaySuccessPendingIntent != null)
					intent.putExtra ("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplaySuccessPendingIntent);
				intent.putExtra ("com.fenvanix.moscow.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable, and only audio is asked
				// for in the Accept header.
				ArrayList <String> unacceptable = new ArrayList <String> ();
				unacceptable.add ("text/html");
				intent.putStringArrayListExtra ("com.fenvanix.moscow.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService (intent);
				addPendingDownload (key);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean download (String key) {
		return startDownload (key, false, false, null);
	}

	/**
	 * Only queued or downloading items are cancelled; the outcome arrives later as a
	 * FileDownloader CANCELLED broadcast.
	 */
	@Override
	public final void cancelDownload (String key) {
		if (cacheMap != null && key != null && key.length () > 0) {
			CacheItem.CacheState state = cacheMap.getState (key);
			if (state == CacheItem.CacheState.QUEUED || (state == CacheItem.CacheState.DOWNLOADING)) {
				Intent intent = new Intent ("com.fenvanix.moscow.FileDownloader.action.CANCEL", null, getApplicationContext (), FileDownloader.class);
				intent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", key);
				intent.putExtra ("com.fenvanix.moscow.extra.TIMESTAMP", System.currentTimeMillis ());
				intent.putExtra ("com.fenvanix.moscow.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService (intent);
			}
		}
	}

	/**
	 * With no map the file is simply set. Leaving a named file registers and saves it first and
	 * switches without merging; if no file was named yet, the entries gathered so far are merged
	 * into the new file's map.
	 */
	@Override
	public final void selectFile (String filename) {
		if (filename.length () > 0) {
			if (cacheMap == null)
				setCurrentFile (filename, false);
			else if (!filename.equals (currentFileName)) {
				if (currentFileName != null && currentFileName.length () > 0) {
					registerCacheMap (currentFileName, cacheMap);
					saveCache (currentFileName);
					setCurrentFile (filename, false);
				} else
					setCurrentFile (filename, true);
			}
		}
	}

	/**
	 * Generic error with an empty FILE extra, used when no message or key is at hand.
	 */
	final void broadcastError () {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FILE", "");
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastErrorMessage (String key, String errorMessage) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra ("com.fenvanix.moscow.extra.FILE", key);
		broadcastManager.sendBroadcast (intent);
	}

	void broadcastAlreadyInCache (String fromUri, String toPath) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", fromUri);
		intent.putExtra ("com.fenvanix.moscow.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastCancelled (String filename) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastLoaded (String filename) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastDownloaded (String key, String path) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", key);
		intent.putExtra ("com.fenvanix.moscow.extra.TO_PATH", path);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * The state is sent by enum name, so receivers compare it as a string.
	 */
	void broadcastStatusChange (String key, CacheItem.CacheState status) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.STATUS", status.name ());
		intent.putExtra ("com.fenvanix.moscow.extra.FILE", key);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastDeleted (String fromUri, String toPath) {
		Intent intent = new Intent ();
		intent.setAction ("com.fenvanix.moscow.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.fenvanix.moscow.extra.FROM_URI", fromUri);
		intent.putExtra ("com.fenvanix.moscow.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast (intent);
	}
}
