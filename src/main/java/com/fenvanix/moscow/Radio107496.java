/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents and mirrors its state in play and pause buttons, a track title and
 * a time label that blinks while paused. The playlist is either built at once from resource arrays
 * or obtained from Radio107496_PlaylistManager, whose local broadcasts replace the list and hand
 * it to the audio service. onStart binds the service and registers the local receivers, and onStop
 * undoes both, stops the timers and saves the list. A long press on a row opens a menu for
 * fetching track info into dialogs, setting a track as ringtone, notification or alarm sound after
 * the needed permissions, sharing, and cache actions.
 */
package com.fenvanix.moscow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the inflated control buttons and, through PlaylistAdapter, for row taps
 * and context menu creation on rows.
 */
public class Radio107496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs: the track info dialog shows results, while showing the
	 * "getting" progress dialog makes onPrepareDialog start the fetch.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Request codes 1 to 3 record which sound the user picked and are also passed to
	 * requestPermissions, so onRequestPermissionsResult can map the grant back to a sound type.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when this code comes back.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Sound types sent to SetRingtoneService and named by getRingtoneTypeName; request codes 1, 2
	 * and 3 map to types 1, 2 and 4.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 4;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station name chosen yet; onCreate replaces it with the default, and the share
	 * actions use it when no track text can be built.
	 */
	int stationNameId = -1;

	private int toolbarColor;
	/**
	 * The request code of a ringtone flow that is waiting for a permission, or -1 when none waits.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name this holds the playlist position of the chosen track, or -1; it is cleared
	 * together with pendingPermissionRequest whenever a flow ends.
	 */
	private int pendingPermissionType = -1;
	private View trackInfoView;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a fast run of shuffle or repeat toggles replaces
	 * the text instead of queuing toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyToolbarTheme from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True only between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so onStart does not bind a second time while a bind is still pending;
	 * onStop clears it with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick so successive ticks alternate the time label between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private CacheLoader pendingCallback;
	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
	 * by updateAdapter or by the service connection, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch not started from a notification; asks for track 0 to start once the
	 * service and playlist are ready.
	 */
	private boolean autoPlayPending;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Url of the last live stream whose info fetch came back empty; hasNewHtml compares against it
	 * to skip refetching, and it survives restarts through the saved state.
	 */
	volatile String lastBad7Html;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Each tick applies the stored flag and then inverts it: the flag starts false, so the first
	 * tick hides the label, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while playing and reschedules itself; when playback
	 * stops it simply does not repost, and onStop removes any queued run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none, so the label falls back to
					// "0:00".
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					// re-queue ourselves so we keep updating
					if (audioService.isPlaying()) {
						// Reposted on the view it just updated; onStop removes the runnable from
						// both the seek bar and the time label for this reason.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}

					// re-queue ourselves so we keep updating
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect it takes the service from the binder, refreshes the controls, reconciles the
	 * service playlist with this screen's list and then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds only a reference to the service, so the result can be null; the
			// later steps check for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A connection to a service that is already paused on this playlist restarts the blink
			// that onStop ended.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist == null) {
				return;
			}
			if (audioService == null) {
				return;
			}

			// Three cases: an empty service gets this list without auto-start, a service already
			// on the same list lends its own instance so both share one current index and state,
			// and a service on another list is left alone.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3; // STREAM
				audioService.setAutoStart(false);
			} else if (playlist.isSameAs(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3; // STREAM
				audioService.setAutoStart(false);
				// The adapter is pointed at the service's instance so row highlighting follows the
				// index the service moves.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// Auto-play can only run once the service exists. An explicit track from the launch
			// intent beats the default of track 0, and both flags are cleared so it runs only
			// once. As in updateAdapter, it starts only when the service is stopped, or is
			// paused on a different playlist.
			boolean mayStart = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
			if (autoPlayTrack >= 0) {
				if (mayStart) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (mayStart) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Once bound, the cache service selects its data file and then merges this screen's cache file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107496_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// A cache callback waiting on the old connection is dropped, since the service it
			// depended on is gone.
			pendingCallback = null;
		}
	};

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback in the background, returning a Boolean of whether anything changed; the caller must
	 * set activity before executing it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio107496 activity;

		/** {@inheritDoc} */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both policies are read once per run, so a change while the loop runs takes
				// effect on the next run.
				boolean keepCached = CachePolicy.isCacheAvailable();
				boolean autoDownload = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another list, a placeholder item stands in for its
					// current item, and the "playing && current" test below stays false for every
					// row.
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean current = item.isSameAs(currentItem);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An available entry stays available only if caching is on and its
							// file still exists; otherwise it is marked unavailable.
							if (cacheItem.available) {
								if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries download only when auto-download is allowed and the
							// item is a downloadable, non-live track.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.audioCacheService.download(item.url);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playing || !current) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the item the service is playing from this list gets its live state
						// written below.
						if (!(playing && current)) {
							continue;
						}
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without a service only availability is reconciled; the continue statements
					// skip setting changed when an entry needs no change.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.available) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setAvailable(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		/** {@inheritDoc} */
		@Override
		protected final void onCancelled() {
		}

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Results are dropped after cancellation, which onStop requests, so a stopped screen
			// is not redrawn.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/*
	==================================================
	onBackPressed()
	==================================================
	*/

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	==================================================
	AudioServiceReceiver
	==================================================
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's list, so playback
		 * started from another list leaves these controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// AudioService status
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				@SuppressWarnings("unused")
				int streamType = intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				// The state extra must be one of the PlaybackState names, since Enum.valueOf
				// accepts nothing else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the pause button, stops any blink, resets the display to 0:00
				// and takes the title from the service.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Playing:
					// refreshPlaybackUi also restarts the one-second progress polling.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// The seek bar is looked up again because onStop set the field to null.
				case Stopped:
					{
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked only when it shows something other than the
						// no-track text, so that text stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				default:
					break;
				}

				// The adapter is refreshed after every state change so row indicators match the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; with the service stopped, any other
				// title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without one changes
				// nothing.
				String error = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/*
	==================================================
	SetRingtoneReceiver
	==================================================
	*/
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	==================================================
	PlaylistManagerReceiver
	==================================================
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the list is replaced, because isSameAs compares against
				// the old list; a service with no list also counts.
				boolean playing = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}

				// Repeat is always reset to OFF on a reload, while shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio107496_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first moves the new list's current index to the service's track, so
					// updateAdapter draws the right row.
					syncServicePlaylist(playlist);

					updateAdapter();
					// A loaded list is saved again here; the expand request already asked the
					// manager to save after expanding.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // STREAM
					}

					refreshPlaybackUi();

					// If there is a current item and it is paused,
					// start blinking the time
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio107496_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // STREAM
					}
				}

				// The refresh spinner ends whether or not the manager produced a list.
				stopRefreshProgress();
			} else if ("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String jsonStatus = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (jsonStatus != null) {
					// The status extra must be a PlaylistStatus name; only an expansion failure
					// needs a response, the spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(jsonStatus);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Set as ringtone
		if (ringtoneEnabled && isCellularPhone()) {
			menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}

		// Set as notification sound
		if (notificationEnabled) {
			menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Set as alarm ringtone sound
		if (alarmEnabled) {
			menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Share... (now playing info)
		if (shareEnabled) {
			menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, as RecyclerView reports -1 for a row it no longer has.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * True for a non-null url other than the last live stream whose fetch came back empty; a null
	 * url gives false.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio107496_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system screen the permission is checked again; if granted, the stored
		// request resumes at the storage permission step, otherwise the pending request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestSetRingtone(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	==================================================
	onClick()
	==================================================
	*/

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play hands this list to the service and starts it at the list's current index, or 0
		// without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3; // STREAM
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// With the service on this list, previous and next are sent to it; otherwise only the
			// list's own cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/*
	==================================================
	onContextItemSelected()
	==================================================
	*/

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items that weren't added by this activity have an item ID of -1
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog; onPrepareDialog then starts
		// the fetch for pendingItem.
		if (groupId == TRACK_INFO_MENU_GROUP) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}

		// Act on the menu item
		switch (groupId) {
		// Each sound choice asks for the write-settings permission first if it is missing, and
		// otherwise goes on to the storage permission; both store the request code and the
		// position.
		case RINGTONE_MENU_GROUP:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(RINGTONE_REQUEST, itemIndex);
				} else {
					requestWriteSettings(RINGTONE_REQUEST, itemIndex);
				}
			}
			break;

		case NOTIFICATION_MENU_GROUP:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(NOTIFICATION_REQUEST, itemIndex);
				} else {
					requestWriteSettings(NOTIFICATION_REQUEST, itemIndex);
				}
			}
			break;

		case ALARM_MENU_GROUP:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(ALARM_REQUEST, itemIndex);
				} else {
					requestWriteSettings(ALARM_REQUEST, itemIndex);
				}
			}
			break;

		case SHARE_MENU_GROUP:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						String shareMessage = buildListeningText(audioItem);
						// An empty text, from an item with neither title nor url, falls back to
						// the station name.
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to,
									StationNames.getName(this, stationNameId));
						}
						intent = new Intent(
								Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(
								this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			break;

		default:
			// These groups are not added by onCreateItemContextMenu above; each acts on the row
			// position carried as the item id.
			switch (groupId) {
			case PLAY_MENU_GROUP:
			case PLAY_ALT_MENU_GROUP:
				playTrack(itemIndex);
				break;
			case PAUSE_MENU_GROUP:
				// Pause and stop act only when the chosen row is the service's current item in
				// this same list.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3; // STREAM
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio107496.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case STOP_MENU_GROUP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3; // STREAM
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio107496.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case RESET_MENU_GROUP:
				// Reset rewinds the service when the row is current, otherwise it only zeroes the
				// cached progress for that url; the rows are redrawn only when one of these
				// happened.
				if (audioService != null && playlist != null) {
					boolean result = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (result) {
						audioService.playerType = 3; // STREAM
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(itemIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(itemIndex), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case CACHE_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						} else {
							// Without a bound cache service the download is requested by starting
							// the service with the url and auto-play off.
							Intent service = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							service.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				return true;
			case AUTOPLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so a
						// later auto-play request does not match and overwrite an earlier one.
						int autoplayId = IdGenerator.next();
						Playlist autoplayPlaylist = playlist;
						String autoplayTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.fenvanix.moscow.audio.action.PLAY", null,
								Radio107496.this, AudioService.class);
						playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
						if (autoplayPlaylist != null) {
							playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", autoplayPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107496_PlaylistManager.getActionPrefix());
						if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
							playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", autoplayTitle);
						}

						// A nested PendingIntent reloads the saved playlist file and travels
						// inside the play intent.
						Intent loadIntent = Radio107496_PlaylistManager.createLoadIntent(Radio107496.this, "Radio107496_playlist.json");
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio107496.this, IdGenerator.next(), loadIntent, 0));

						// The play request is handed to the cache service with the download; if
						// the PendingIntent cannot be created, a toast reports it and nothing
						// downloads.
						PendingIntent activityIntent = PendingIntent.getService(Radio107496.this, autoplayId, playIntent, 0);
						if (activityIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, activityIntent);
							} else {
								Intent cacheService = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheService.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
								cacheService.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
								cacheService.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", activityIntent);
								startService(cacheService);
							}
							break;
						}
						Toast.makeText(
								Radio107496.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case UNCACHE_MENU_GROUP:
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			case REMOVE_FROM_CACHE_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent service = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							startService(service);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			// Reached only by the cases that break out of the inner switch: play and a successful
			// auto-play.
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}

		return true;
	}

	/*
	==================================================
	onCreate()
	==================================================
	*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(Radio107496.this);

		Intent intent;

		setToolbarTitle(R.string.Radio107496_activity_title);

		// The radio controls are inflated into the stub; with an inflated id of -1 the new view
		// keeps the id from its own layout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, as it is used without a null check here and in
		// other methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameId == -1) {
			stationNameId = StationNames.getDefaultId(this);
		}

		// true when track info was showing or being fetched before the restart
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// The restored item lets the progress dialog, which the framework shows again, fetch
			// the same track's info in onPrepareDialog.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification = false;
		intent = getIntent();
		if (intent != null) {
			// The auto-play track is read only on a fresh start, so a restart does not play it
			// again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from its saved file, up to a day
		// old (86400000 ms is 24 × 60 × 60 × 1000); a fixed list is built straight from the
		// resource arrays.
		if (!Radio107496_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107496_track_types, R.array.Radio107496_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107496/radio_playlist_480849_504518_107496";
				Playlist.PlaylistExpander source = expander.withResources(this,
						R.array.Radio107496_track_files,
						R.array.Radio107496_track_titles,
						R.array.Radio107496_track_descriptions,
						R.array.Radio107496_track_types);
				source.source = Playlist.PlaylistSource.AUTOMATIC;
				source.shuffleMode = getPlaylistMode();
				source.repeatMode = Playlist.RepeatMode.OFF;
				source.id = getClass().getName();
				playlist = source.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio107496_track_types, R.array.Radio107496_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107496_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so the dialog is not restored
							// after a restart.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the fetch and removes the dialog, so the next
					// showDialog builds it anew and runs onPrepareDialog again.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/*
	==================================================
	onCreateOptionsMenu()
	==================================================
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;
		// When sharing is on the share item is always shown in the toolbar; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/*
	==================================================
	onDestroy()
	==================================================
	*/
	@Override
	protected void onDestroy() {
		// Any running fetch is cancelled and the pending item dropped along with the service
		// reference as the activity goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/*
	==================================================
	onOptionsItemSelected()
	==================================================
	*/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.share:
			String shareMessage = "";
			// The share text comes from the service's now-playing text plus its item url; for
			// example the text "News" with url u gives the formatted listening text for "News", a
			// space, then u.
			if (audioService != null && audioService.hasTrack()) {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0
						&& !audioTitle.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = buildListeningText(playlist.getCurrentItem());
			}

			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to,
						StationNames.getName(this, stationNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so updateAdapter can restore it when
			// the new list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle and repeat items report unhandled here, so the superclass also receives
			// them.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		default:
			handled = false;

			break;
		}

		// Unhandled items go to the superclass, and its answer is returned.
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/*
	==================================================
	onPause()
	==================================================
	*/
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position, playback state and current track are written on every pause.
		saveListPosition();
		retainingConfig = false;
	}

	/*
	==================================================
	onPrepareDialog()
	==================================================
	*/
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == TRACK_INFO_DIALOG_ID) {
			// Each field of the track info dialog is filled only while it is showing; for artist,
			// album, year, stream and description the heading, divider and value are hidden
			// together when the value is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleField = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleField != null) {
					String trackInfoTitleTracked = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleTracked = trackInfoTitle;
					} else {
						trackInfoTitleTracked = getString(R.string.track_has_no_title);
					}
					trackInfoTitleField.setText(trackInfoTitleTracked);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistField != null) {
						artistField.setText(trackInfoArtist);
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistField != null)
						artistField.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumField != null) {
						albumField.setText(trackInfoAlbum);
						albumField.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumField != null)
						albumField.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearField != null) {
						yearField.setText(trackInfoYear);
						yearField.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearField != null)
						yearField.setVisibility(View.GONE);
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastField != null) {
						shoutcastField.setText(trackInfoShoutcast);
						shoutcastField.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastField != null)
						shoutcastField.setVisibility(View.GONE);
				}

				// Description
				View trackInfoDescriptionHeadingField = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLineField = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeadingField != null)
						trackInfoDescriptionHeadingField.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionLineField != null)
						trackInfoDescriptionLineField.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionField != null) {
						trackInfoDescriptionField.setText(trackInfoDescription);
						trackInfoDescriptionField.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoDescriptionHeadingField != null)
						trackInfoDescriptionHeadingField.setVisibility(View.GONE);
					if (trackInfoDescriptionLineField != null)
						trackInfoDescriptionLineField.setVisibility(View.GONE);
					if (trackInfoDescriptionField != null)
						trackInfoDescriptionField.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
			// Live streams fetch stream info unless the same url came back empty before, in which
			// case empty info is shown at once; other items read their tags from the app assets or
			// from the url.
			final AudioItem itemToDisplay = pendingItem;
			if (itemToDisplay != null) {
				if (itemToDisplay.type.isLive()) {
					if (hasNewHtml(itemToDisplay.url)) {
						pendingItem = itemToDisplay;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 trackInfo2) {
								showTrackInfo(itemToDisplay, trackInfo2);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						loadTask = streamInfoTask;
						streamInfoTask.execute(itemToDisplay.url);
					} else {
						showTrackInfo(itemToDisplay, TrackInfo2.empty());
					}
				} else {
					pendingItem = itemToDisplay;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							pendingItem = null;
							new Radio107496InfoCallback(Radio107496.this, itemToDisplay).onTrackInfo(trackInfo);
						}
					};
					if (itemToDisplay.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						loadTask = assetInfoTask;
						try {
							String uri = itemToDisplay.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "a" and url
							// "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							// A failed open clears the fetch and shows empty info; the dialog
							// changes are posted because this runs inside dialog preparation.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										showTrackInfo(itemToDisplay, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						loadTask = remoteInfoTask;
						remoteInfoTask.execute(itemToDisplay.url);
					}
				}
			} else {
				// With no pending item, as when a restore finds nothing to fetch, the progress
				// dialog is removed on the next pass of the UI loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/*
	==================================================
	onPrepareOptionsMenu()
	==================================================
	*/

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	==================================================
	onRequestPermissionsResult()
	==================================================
	*/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
				// A grant sets the sound for the stored position; a denial, and any other result,
				// just clears the pending request afterwards.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RINGTONE_TYPE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, NOTIFICATION_SOUND_TYPE);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, ALARM_SOUND_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return an expandable list is brought up to date from the manager's saved status: an
		// expanded list is expanded again, a saved one is reloaded if under a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio107496_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = (24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/*
	==================================================
	onRestoreInstanceState()
	==================================================
	*/

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	==================================================
	onResume()
	==================================================
	*/
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	==================================================
	onSaveInstanceState()
	==================================================
	*/

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		// The item being fetched is saved only while a fetch is pending, which tells onCreate to
		// restore the fetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll position is read from the live view when the dialog is showing,
		// so onPrepareDialog can scroll back to it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/*
	==================================================
	onStart()
	==================================================
	*/

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		Intent intent;

		// The bind passes BIND_AUTO_CREATE, so the service is created if needed; its connection
		// callback finishes setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null; onStop unregisters them and
		// nulls the fields, so each start and stop pair registers once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107496.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}

		// Returns early until the service is known and playing this list.
		refreshPlaybackUi();
	}

	/*
	==================================================
	onStop()
	==================================================
	*/
	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio107496_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also when a bind is still pending, so a stopped activity holds no connection.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updates stop here; onStart and the service connection
		// restart them.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// These views are looked up again after a restart; a null title view also lets
		// refreshPlaybackUi set the title once.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		// -1 means the toolbar swatch gave no vibrant color, so the control bar keeps its
		// background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** The current item for which we are retrieving track info */
	AudioItem pendingItem;
	int trackInfoScrollY;
	/**
	 * The track info fields are filled by setTrackInfo, shown by onPrepareDialog and carried
	 * across restarts in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch, kept so a cancelled dialog or onDestroy can stop it.
	 */
	TrackInfoTask loadTask;
	private boolean playlistExpandable;

	private boolean retainingConfig;

	/**
	 * Null until the options menu is built; startRefreshProgress records progressPending until it
	 * exists.
	 */
	private MenuItem refreshItem;
	/**
	 * Mirrors the title text so it can be saved, restored and compared with the no-track string.
	 */
	String statusText;

	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The playlist goes to the manager through its static holder, since the intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.moscow.Radio107496.PlaylistManager.action.SAVE", null,
				this, Radio107496_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107496_playlist.json");
		Radio107496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the list index first so the adapter row and the service agree, then starts the service
	 * on that position; if no bind exists yet it binds with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3; // STREAM
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes refreshPlaybackUi look it up again and write the new track's
			// title.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/** Copies the state of the service's playlist over to the given playlist and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Finds the service's track in the new list: the service list's own index is used if it
		// still points at the current item, otherwise the item is searched by identity and then by
		// url; for example, an item at index 4 before a reload that sits at 2 afterwards gives 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so this tests the service list against
				// the same list that is passed in.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(serviceCurrentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(serviceCurrentItem.url);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// The playback state is copied even when the lists match, so row indicators show
				// the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3; // STREAM
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a cache service or with a null or empty name; otherwise it checks the file
		// on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Can be called from fetch callbacks, so all dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// An empty result for a live stream records its url, so the next request for
					// it shows empty info without fetching.
					if (item.type.isLive() && (info == null || info == TrackInfo2.empty())) {
						lastBad7Html = item.url;
					}
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A song title adds to the item title after a blank line, for example "Radio X", a
			// blank line, then "Artist - Song"; without one only the item title is used.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The stream details are five lines: online status, current and unique listeners,
			// peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank here, so onPrepareDialog hides their rows, and
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void applyToolbarTheme(int toolbarSwatchPrimary) {
		// With -1 the color comes from the toolbar theme's control color; if the theme has none,
		// the previous primary color stays.
		if (toolbarSwatchPrimary == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarSwatchPrimary = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarThemeResId));
				this.primaryColor = toolbarSwatchPrimary;
			}
		} else {
			this.primaryColor = toolbarSwatchPrimary;
		}

		// The accent defaults to the primary color and is replaced only when the toolbar theme
		// supplies one.
		accentColor = this.primaryColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarThemeResId), this.primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// A stored preference wins; otherwise the mode comes from this list, then from the
		// service, then SEQUENTIAL.
		String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getAppPreferences() {
		// The shuffle and repeat preferences live in this named private file, separate from the
		// activity's own preferences used for the list position.
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.moscow.Radio107496.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107496_PlaylistManager.class);
		// The manager is seeded with a list built from the path and modes, then asked to expand it
		// from the resource arrays and save the result; the spinner runs until an EXPANDED or
		// expansion error broadcast.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107496/radio_playlist_480849_504518_107496";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107496_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107496_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107496_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107496_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107496_track_types);

		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107496_playlist.json");

		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.fenvanix.moscow.Radio107496.PlaylistManager.action.LOAD", null,
				this, Radio107496_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107496_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void saveListPosition() {
		// Save the list view scroll location
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new list; then the saved scroll
	 * position is restored and any pending auto-play is tried.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio107496);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play waits until both the list and the service exist; the service connection
		// retries it.
		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play only starts when the service is stopped, or is paused on a different
		// playlist, so it never interrupts playback of this list. autoPlayTrack is cleared whether
		// or not it played.
		if (autoPlayTrack >= 0) {
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds "title (artist, album, year) url" from the non-empty parts; for example title "Song",
	 * artist "A", year "1999" and url u give "Song (A, 1999) u", wrapped in the listening text.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";

		if (item != null) {
			String audioTitle = item.title;
			String audioArtist = item.artist;
			String audioAlbum = item.album;
			String audioYear = item.year;

			if (audioTitle != null && audioTitle.length() > 0) {
				boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
				boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
				boolean hasYear = (audioYear != null && audioYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = audioTitle + " (";
					if (hasArtist) {
						details += audioArtist;
						if (hasAlbum) {
							details = details + ", " + audioAlbum;
						}
						if (hasYear) {
							details = details + ", " + audioYear;
						}
					} else if (hasAlbum) {
						details += audioAlbum;
						if (hasYear) {
							details = details + ", " + audioYear;
						}
					} else if (hasYear) {
						details += audioYear;
					}
					audioTitle = details + ")";
				}

				if (item.hasUrl()) {
					result = (audioTitle.length() > 0 ? audioTitle + " " : audioTitle) + item.url;
				} else {
					result = audioTitle;
				}
			} else {
				// Without a title the url is used. If there is none, the result stays empty and
				// callers fall back to the station name.
				if (item.url != null && item.url.length() > 0) {
					result = item.url;
				}
			}
		}

		// An empty result stays empty, which callers treat as the cue to use the station name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	private void startRefreshProgress() {
		// Before the menu exists the request is remembered, and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	private void refreshPlaybackUi() {
		// Acts only when the service is on this list: it writes the title if needed, shows the
		// position and starts polling while playing.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPos = audioService.getPosition();
			if (seekPos != -1) {
				setTimeText(TimeFormatter.format(seekPos));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while this list is playing; in any other case the play
		// button shows.
		boolean serviceReady = playing && isPlayingThisPlaylist();
		ImageButton playButton = this.playButton;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			this.playButton = playButton;
		}
		if (playButton != null) {
			playButton.setVisibility(serviceReady ? View.GONE : View.VISIBLE);
		}
		ImageButton pauseButton = this.pauseButton;
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			this.pauseButton = pauseButton;
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(serviceReady ? View.VISIBLE : View.GONE);
		}
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onAction, final DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onAction)
				.setNegativeButton(android.R.string.cancel, onAction)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private void requestWriteSettings(final int requestCode, int index) {
		// The position is kept so onActivityResult can resume after the system screen, which is
		// opened for this package only.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Stores the request and then asks for storage permission: with a rationale dialog if the
	 * system advises one, directly otherwise, or, when already granted, sets the sound at once and
	 * clears the request.
	 */
	private void requestSetRingtone(final int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = index;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio107496.this, new String[]{permission}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setRingtone(pendingPermissionType, RINGTONE_TYPE);
					break;
				case NOTIFICATION_REQUEST:
					setRingtone(pendingPermissionType, NOTIFICATION_SOUND_TYPE);
					break;
				case ALARM_REQUEST:
					setRingtone(pendingPermissionType, ALARM_SOUND_TYPE);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The mode goes to both this list and the service's list and is saved, so getPlaylistMode
	 * returns it on later loads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service and this list and is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order: external storage mounted, a valid row, not a live stream, and a phone radio
	 * for ringtones; each failure shows a toast naming the sound type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem == null) {
				Toast.makeText(
						this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem.type.isLive()) {
				String typeName = getRingtoneTypeName(ringtoneType);
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								typeName), Toast.LENGTH_LONG).show();
				return;
			}

			if (!isCellularPhone() && ringtoneType == RINGTONE_TYPE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The service receives the item, the playlist folder and the sound type, and reports
			// back through the RINGTONE_SET and ERROR broadcasts.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Only the three sound types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;
		switch (type) {
		case RINGTONE_TYPE:
			resourceId = R.string.ringtone;
			break;
		case NOTIFICATION_SOUND_TYPE:
			resourceId = R.string.notification_sound;
			break;
		case ALARM_SOUND_TYPE:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Group ids mark each context menu action; the item id of the same entry carries the row
	 * position.
	 */
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_ALT_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_MENU_GROUP = 18;
	private static final int AUTOPLAY_MENU_GROUP = 11;
	private static final int CACHE_MENU_GROUP = 12;
	private static final int UNCACHE_MENU_GROUP = 13;
	private static final int REMOVE_FROM_CACHE_MENU_GROUP = 19;
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	private boolean isCellularPhone() {
        boolean isCellular = false;
        // Without a TelephonyManager the device is treated as a phone; otherwise any phone type
        // other than NONE counts.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isCellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            isCellular = true;
        }
        return isCellular;
    }
	/**
	 * True only when the service and this list both exist and the service holds the same list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/** Returns whether we are able to modify system settings.
	 * Starting with API 23, this requires the "Modify system settings" permission. */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

}
