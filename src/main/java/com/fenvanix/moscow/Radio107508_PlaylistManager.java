package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread. Cancellation goes through
 * onStartCommand, which runs on the main thread while a job may be in progress.
 */
public class Radio107508_PlaylistManager extends IntentService {

	/**
	 * Action names carry "Radio107508." and extra keys do not, so extra keys must be built from
	 * EXTRA_PREFIX only.
	 */
	static final String ACTION_PREFIX = "com.fenvanix.moscow.Radio107508.PlaylistManager.";
	// Префикс для дополнительных параметров действий
	static final String EXTRA_PREFIX = "com.fenvanix.moscow.PlaylistManager.";
	// Какие действия выполняем?
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Отчет по результатам действий
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Дополнительные параметры действий PlaylistManager
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Имя файла Preferences, в котором хранится статус текущей операции менеджера
	static final String STATUS_NOTE = "com.fenvanix.moscow.Radio107508.PlaylistManager";
	// Имя параметра в Preferences, в котором в виде строки хранится статус текущей операции менеджера
	static final String STATUS_PROPERTY_NAME = "STATUS";

	// Чтобы загружать, расширять или сохранять плейлисты
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader, expander, cancelled and status are written on the worker thread and read from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Когда приходит запрос на остановку
	private volatile boolean cancelled;

	// Текущий плейлист
	private static Playlist currentPlaylist;
	// Статус текущего действия
	private volatile PlaylistStatus status;
	// Заготовка для отправки broadcast-сообщений в эфир
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio107508_PlaylistManager() {
		super("Radio107508_PlaylistManager");
		// This is kept in memory only until the first setStatus writes it to the preferences.
		status = PlaylistStatus.UNKNOWN;
	}

	// Создание Intent-а для загрузки плейлиста до обработки данных
	static Intent createLoadIntent(Context context, String filename) {
		// These literals equal ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS and must
		// change with them. A max age of 0 turns the freshness check off, so any saved file is
		// accepted.
		Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107508.PlaylistManager.action.LOAD", null, context, Radio107508_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	// Загрузка плейлиста из файла
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Чтение плейлиста
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without touching the status; the caller reports it
				// itself.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Проверка на актуальность
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Чтение статуса текущей операции PlaylistManager-а
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATUS_NOTE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PROPERTY_NAME)) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Only setStatus writes this key, using name().
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Существует ли активная операция Expand по данным в Preferences?
	static boolean isExpanding(ContextWrapper context) {
		// The preference keeps the last status written even after the service stops.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Существует ли активная операция загрузки или расширения по данным в Preferences?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Существует ли активная операция сохранения или расширения по данным в Preferences?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Префикс в Action для всех сообщений, используемых PlaylistManager
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Задать текущий плейлист
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Сохранение плейлиста в отдельном потоке
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent successIntent = new Intent();
                    successIntent.setAction(ACTION_PLAYLIST_SAVED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(successIntent);
					// Returning here keeps the error report below for failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Обновить статус обработки
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value before any broadcast
		// that follows.
		SharedPreferences preferences = getSharedPreferences(STATUS_NOTE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PROPERTY_NAME, status.name());
				editor.commit();
			}
		}
	}

	// Отправить сообщение об ошибке
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Текущий загруженный плейлист
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this object; onHandleIntent only runs after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Работа сервиса прекращена - если он не записывал файл, он должен быть cancelled в любом случае
		if (status == PlaylistStatus.SAVING || loader == null || !loader.isRunning()) {
		} else {
			// Если в данный момент идёт операции LOADING, то просим её прекратиться
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Если в данный момент идёт операция EXPANDING, то просим её прекратиться
		if (expander == null || (!expander.isPending() && !expander.isRunning())) {
		} else {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86400000 ms, which fits in an int. This default applies only
				// when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);	// 24 часа
				if (filename == null || "".equals(filename)) {
					// Имя файла не задано
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Отправляем уведомление broadcast-сообщением
					broadcastError(filename, null);
				} else {
					// Здесь начинается основная работа по чтению плейлиста ...
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Т.к. работа сервиса могла быть cancelled пользователем ...
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a cancelled load is
						// reported as cancelled even if a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Успешно прочитанный плейлист (либо null), уточняется его статусом
					if (playlist == null) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
						return;
					}
					if (playlist != null) {
						// Сообщение об успешном завершении загрузки
						Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Запоминаем загруженный плейлист как текущий
						currentPlaylist = playlist;
						// currentPlaylist is already set, so receivers of this broadcast can read
						// it through getCurrentPlaylist.
						successIntent.putExtra(EXTRA_FILENAME, filename);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(successIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works only on a playlist already loaded or set; without one the branch
				// ends in ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				// Плейлист должен существовать
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Всё, что надо для работы, лежит в Intent-е
					String playlistId = playlist.id;
					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Расширенный плейлист
					Playlist resultPlaylist = null;
					// Т.к. работа сервиса могла быть cancelled пользователем ...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// Создание плейлиста - сначала проверяем наличие ресурсов исходного плейлиста и потока
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expand() runs so that onStartCommand
								// and onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(typesResId);
									// Переносим в него все поля, связанные не с треками, а с исходным плейлистом в целом
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.image = playlist.image;
									resultPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Работа могла быть прервана во время расширения
					if (expander != null && expander.isCancelled()) {
						// Cancellation wins over any result the expander returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (resultPlaylist != null) {
							// AudioService is given the expanded playlist before currentPlaylist is
							// replaced by it.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(resultPlaylist);
                            if (resultPlaylist != null) {
                                // Сообщение об успешном завершении расширения
                                Intent successIntent = new Intent();
                                successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on a SAVE writes the expanded playlist.
                                currentPlaylist = resultPlaylist;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                            // Saving runs after the EXPANDED broadcast on the same thread, so the
                            // status moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (!saveAfterExpanding) {
							} else {
								// По имеющемуся имени файла выполняем сохранение
								savePlaylist(resultPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Отмена обрабатывается в onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only CANCEL is acted on here, on the main thread, so it takes effect while a queued job
		// is still running.
		if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
		} else {
			// Просим загрузку/сохранение плейлиста прекратиться
			cancelled = true;
			// Если в данный момент идёт операция LOADING, то просим её прекратиться
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Если в данный момент идёт операция EXPANDING, то просим её прекратиться
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel requests for the loader and
			// expander.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
