/*
 * Runs a playlist screen for one radio station: it shows the station's tracks in a RecyclerView,
 * binds to AudioService and drives it by sending action intents, and follows its progress through
 * local broadcasts. The playlist comes from Radio107524_PlaylistManager, which loads, expands and
 * saves a JSON file and returns each result as a broadcast. The playlist itself travels through
 * the manager's static current-playlist slot. When the service already plays this station's list,
 * the screen and the service share one Playlist object, so index and mode changes show in both.
 * Long-pressing a row offers track info, which is fetched by background tasks and shown in managed
 * dialogs. It also offers setting the track as a ringtone, notification or alarm sound, which
 * first walks through the write-settings and storage permission steps.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Listens to the playback controls and to row taps and long-presses from PlaylistAdapter. Many
 * paths check audioService for null because binding finishes asynchronously after onStart and is
 * undone in onStop.
 */
public class Radio107524 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound request.
	 */
	private static final int SETTINGS_REQUEST                = 50;

	/**
	 * These codes serve both as runtime-permission request codes and as the pending action kept in
	 * pendingRequestCode; setSoundWithPermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager sound type.
	 */
	private static final int RINGTONE_PERMISSIONS_REQUEST    = 1;
	private static final int NOTIFICATION_PERMISSIONS_REQUEST= 2;
	private static final int ALARM_PERMISSIONS_REQUEST       = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the
	 * track index in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE         = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION     = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM            = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE            = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO       = 6;

	/**
	 * These ids share the same switch in onContextItemSelected as the menu groups above, so every
	 * value here must stay distinct from those.
	 */
	private static final int LOCAL_PLAY_SELECTED_TRACK           = 11;
	private static final int DOWNLOAD_SELECTED_TRACK             = 12;
	private static final int CANCEL_DOWNLOAD_OF_SELECTED_TRACK   = 13;
	private static final int CACHE_PLAY_SELECTED_TRACK           = 14;
	private static final int STREAM_PLAY_SELECTED_TRACK          = 15;
	private static final int STREAM_PAUSE_SELECTED_TRACK         = 16;
	private static final int STREAM_STOP_SELECTED_TRACK          = 17;
	private static final int STREAM_STOP_AND_RESET_SELECTED_TRACK= 18;
	private static final int DELETE_SELECTED_TRACK               = 19;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits easily in an int. It is sent to the
	 * playlist manager as the maximum age of a stored playlist.
	 */
	private static final int PLAYLIST_EXPIRES_AFTER_MILLISECS    = 1000 * 60 * 60 * 24;

	// Player type passed to the audio service for playlist playback
	private static final int PLAYLIST_PLAYER_TYPE                = 3;

	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
	 * only updates the controls while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a list other than this screen's are ignored, as are those that
			// arrive before the service is bound, because isPlaylistInService is false in both
			// cases.
			if (!isPlaylistInService()) return;

			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText =
					intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

				// The sender must put a PlaybackState constant name in the STATE extra; valueOf
				// throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					// While preparing, the pause button is shown and the time blinks at 0:00 until
					// the Playing state stops the blink.
					case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.start();
								timeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						break;

					// onStop drops the cached seek bar, so it is looked up again here. The title
					// is cleared unless it already reads as the no-track text.
					case Stopped:
							if (seekBar == null)
							{
								seekBar =
									(SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeView != null)
							{
								blinker.start();
								timeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
						break;

					// updatePlaybackUi reschedules the one-second progress updater. The time view
					// is forced visible because the blinker may have left it hidden.
					case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						break;

					// Paused keeps the blink running so the frozen time flashes; only the blinker
					// toggles the time view's visibility here.
					case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
						break;

					default:
						break;
				}

				// Every row is redrawn so its play state matches the service. recyclerView is set
				// in onCreate and is not checked for null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar may be null after onStop; the time text is updated in either
				// branch.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
						"com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(
						"com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				String text = intent.getStringExtra(
					"com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string.
				if (text == null || text.length() == 0)
				{
					// Value is null or empty
					text = getString(R.string.no_track);

				}
				else
				{
					// Once stopped, a new title is blanked unless the status already reads
					// no-track. For example, with state Stopped, statusText "Song" and a new text
					// "X", the title becomes "".
					if (audioService != null && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTitleText(text);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title in place.
				String errorMessage = intent.getStringExtra(
					"com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * The manager answers asynchronously. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat forced off and the stored shuffle mode. NOT_LOADED starts an expansion.
	 * EXPANDED and an ERROR_EXPANDING status stop the refresh spinner that refreshPlaylist
	 * started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// playNow must be computed before the playlist field is replaced below, because
				// isSameAs compares the service's list with the list this screen held until now. The
				// service takes the new list only if it has none or already plays this screen's
				// list.
				boolean playNow = (audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist)));

				// Repeat is forced off for every loaded list, whatever mode the user last chose.
				Playlist.RepeatMode repeatMode = enforceRepeatOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio107524_PlaylistManager.getCurrentPlaylist();

				// A null result from the manager leaves the screen's current playlist untouched.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The merge runs before the adapter update so that a carried-over current
					// index and playback state are already on the list when its rows are drawn.
					mergeServicePlaylist(playlist);

					updateAdapter();
					// Saving writes back the list with its new modes and merged index through the
					// manager's static slot.
					savePlaylist();

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYLIST_PLAYER_TYPE;
					}

					updatePlaybackUi();

					// When the service is paused on this list, the time blinks to show the paused
					// state carried over from the service.
					if (audioService != null && isPlaylistInService() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Playlist could not be loaded, so expand and save it.
				refreshPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// This branch is the same as LOADED minus the save; refreshPlaylist already asked
				// the manager to save after expanding.
				boolean playNow = (audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = enforceRepeatOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio107524_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					updateAdapter();

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYLIST_PLAYER_TYPE;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String text = intent.getStringExtra(
					"com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// The STATUS extra must hold a PlaylistStatus name, or valueOf throws. Only
					// the expansion failure has UI to undo.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_SAVING: break;
						case ERROR_EXPANDING:
								stopRefreshAnimation();
							break;
						case ERROR_LOADING: break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background over the whole playlist, bringing each tracked cache entry into line
	 * with the files on disk and with the audio service's current item. It returns a Boolean that
	 * is true when any entry changed, and onPostExecute then redraws the list. The radio field
	 * must be set before execute, because every access goes through it.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Radio107524 radio;

		@Override
		protected Object doInBackground(Object [] params)
		{
			boolean updated = false;

			// Both the playlist and a bound cache service are needed; without the cache service
			// nothing is checked and the result is false.
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				// The first flag gates the file existence checks, and the second gates starting
				// downloads for queued entries.
				boolean cacheDownloadAllowed =
					CachePolicy.isCacheAvailable();
				boolean cacheQueueAllowed =
					CachePolicy.isDownloadAllowed();

				if (radio.audioService != null)
				{
					// When the service plays another list, currentItem is the empty item, so no
					// row counts as the current track.
					boolean samePlaylist =
						radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem =
						samePlaylist ? radio.audioService.getCurrentItem()
						: AudioItem.empty();

					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean currentTrack = item.isSameAs(currentItem);

							if (radio.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem =
									radio.audioCacheService.getItem(url);
								// A pinned entry can only lose its availability here. It is marked
								// unavailable when its file is gone or when file checks are not
								// allowed.
								if (cacheItem.available)
								{
									// The item is pinned. Verify that it has
									// been downloaded and is still available.

									boolean exists =
										cacheDownloadAllowed &&
										radio.isCachedFileExists(
										cacheItem.fileName);

									if (!exists)
									{
										// The item isn't available. Mark it as
										// not available.
										radio.audioCacheService.setAvailable(url, false);
										updated = true;
									}
								}
								else
								{
									// The item is not pinned. If it has been
									// downloaded, verify that it is still
									// available. Otherwise, mark it as not
									// cached.

									if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists =
											cacheDownloadAllowed &&
											radio.isCachedFileExists(
											cacheItem.fileName);
										if (exists)
										{
											// The item is available
											radio.audioCacheService.
												setAvailable(url, true);
										}
										else
										{
											// The item is not available
											radio.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// Queued entries start downloading only when downloads are allowed
								// and the item is a downloadable, non-live track.
								CacheItem.CacheState state = cacheItem.state;

								if (cacheQueueAllowed &&
									state == CacheItem.CacheState.QUEUED)
								{
									// The item is queued for download.
									if (item.isDownloadable() && !item.type.isLive())
									{
										radio.audioCacheService.download(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									// The item's state says it's playing or
									// streaming. Verify it is still playing,
									// and if not, then mark it as stopped.

									if (!samePlaylist || !currentTrack)
									{
										// A row still marked playing or streaming is reset to
										// STOPPED unless it is the service's current item of this
										// same list.
										radio.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's mark is rewritten from the live service state on
							// every pass, so updated is true whenever it plays or pauses. A
							// stopped service leaves the mark as it is.
							if (samePlaylist && currentTrack)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.audioCacheService.setStatus(url,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setStatus(url,
											CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only file presence is reconciled. No queued
					// download starts and no playing marks are touched.
					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;

							if (radio.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem =
									radio.audioCacheService.getItem(url);
								if (cacheItem.available)
								{
									// The item is pinned. Verify that it has
									// been downloaded and is still available.

									boolean exists =
										cacheDownloadAllowed &&
										radio.isCachedFileExists(
										cacheItem.fileName);

									if (exists)
									{
										// An entry whose file still exists needs no change, so the
										// loop skips the updated flag.
										continue;
									}

									// The item isn't available. Mark it as
									// not available.
									radio.audioCacheService.setAvailable(url, false);
								}
								else
								{
									// The item is not pinned. If it has been
									// downloaded, verify that it is still
									// available. Otherwise, mark it as not
									// cached.

									if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists =
											cacheDownloadAllowed &&
											radio.isCachedFileExists(
											cacheItem.fileName);
										if (exists)
										{
											// The item is available
											radio.audioCacheService.
												setAvailable(url, true);
										}
										else
										{
											// The item is not available
											radio.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
										}
									}
									else
									{
										// The item hasn't been downloaded.
										// Nothing to do.
										continue;
									}
								}

								// Reached only after a setAvailable or setStatus call above, so
								// updated tracks a real change.
								updated = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService cacheService = radio.audioCacheService;
			}

			// AsyncTask is raw here, so the flag goes back as an Object and is cast back to
			// boolean in onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean update = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list as drawn.
			if (!isCancelled() && update && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * -1 means no station was chosen; onCreate replaces it with the default id. It names the
	 * station in share text when no track text is available.
	 */
	int stationNameId = -1;

	/**
	 * Refreshed from PodcastPreferences each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * These are the defaults until applyThemeColor replaces both colours in onCreate and again
	 * when the toolbar swatch arrives.
	 */
	private int iconColor = 0xdfffffff;
	private int iconTintColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is called and is only cleared in onStop, so onStart
	 * never binds twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private static boolean enabled = true;
	/**
	 * The checker is static and shared by every instance of this screen; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

	/**
	 * These flags gate both the context-menu entries and their handlers. The three sound flags
	 * start false, so those entries appear only if the flags are changed; sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;

	private int toolbarColor;
	private boolean cacheBound;

	/**
	 * Local broadcasts stay inside this process; every receiver below is registered through this
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * After binding, this may be the very object the service holds, so mode and index changes made
	 * here also reach playback.
	 */
	private Playlist playlist;
	private CacheLoader cacheBindTask;
	private Radio107524.CacheRefreshTask cacheTask;

	/**
	 * Inflated once by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can
	 * reach its views.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open. Its buttons and cancel clear it, and it survives
	 * recreation through the saved bundle.
	 */
	boolean showingTrackInfo;

	private boolean configChanging;

	/**
	 * These are the texts for the track-info dialog. setTrackInfo fills them, and the saved bundle
	 * carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched and the task fetching it. Both are cleared when a
	 * result arrives or the progress dialog is cancelled. The item is saved in the bundle so a
	 * recreated screen knows a fetch was underway.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * The URL of the last live stream that returned no info. It is volatile because a task result
	 * listener writes it, and isNewInfoUrl compares against it to avoid fetching that stream
	 * again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding through the playlist manager. It decides
	 * whether the lifecycle methods load, save and reload the stored playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playing the first track once, after a fresh launch that did not come from a
	 * notification. updateAdapter or onServiceConnected clears it, whichever sees the service
	 * first.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu exists. refreshProgressPending remembers a spinner request made
	 * before then, and onCreateOptionsMenu starts it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean needRefreshAction;

	/**
	 * These view references are looked up lazily and set to null in onStop, so each user checks
	 * for null or looks the view up again.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Flipped by the blinker on every tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	private TextView titleView;
	private String statusText;

	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Carry a sound request across the permission dialog, the settings screen and the permission
	 * callback. -1 in each means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Looks the view up once if needed; when the layout has no such view the text is dropped.
	 */
	private void setTimeText(String s)
	{
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(s);
		}
	}

	/**
	 * statusText is kept even when no view exists, so onSaveInstanceState can still save the last
	 * title.
	 */
	private void setTitleText(String s)
	{
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * The pause button shows only while playing this screen's own list, and play shows in every
	 * other case. For example, when the service is playing another station's list, play stays
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean samePlaylist = isPlaying && isPlaylistInService();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (samePlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (samePlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A vibrant colour of -1 means the palette found none, so the bottom panel keeps its
	 * background. The dark colour goes to applyThemeColor, where -1 falls back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			// Update the background color of the bottom panel
			LinearLayout bottom =
				(LinearLayout)findViewById(R.id.music_controls);
			if (bottom != null)
			{
				bottom.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(darkVibrantColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handled items return true. The shuffle items leave eventHandled false, so the base class
	 * also receives them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				{
					// The text prefers the service's current track. For example, a now-playing
					// title "Song" and URL U give listening_to("Song") followed by " U".
					String trackText = "";

					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							trackText = getString(R.string.listening_to, title);
						}

						AudioItem item2 = audioService.getCurrentItem();

						if (item2 != null && item2.hasUrl())
						{
							if (trackText.length() > 0)
							{
								trackText += " ";
							}
							trackText += item2.url;
						}
					}
					else
					{
						// When nothing is playing, the list's selected row is described instead,
						// through buildNowPlayingText.
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							trackText = buildNowPlayingText(
								playlist.getCurrentItem());
						}
					}

					// This fallback applies when the service branch found neither title nor URL,
					// the current item has neither, or no current index was set.
					if (trackText.length() == 0)
					{
						trackText = StationNames.getName(this, stationNameId);
						trackText = getString(R.string.listening_to, trackText);
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
					startActivity(sendIntent);

					eventHandled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// The stop action is sent as a start command to the bound service's own class.
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				eventHandled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position and player state are stored before the list is rebuilt by
				// the expansion.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
		}

		if (!eventHandled)
		{
			// Items this screen did not handle are passed to the base class.
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	/**
	 * A single Toast is reused, so a quick new message replaces the shown text rather than
	 * queueing behind it. Null or empty text shows nothing.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * The argument is a cache file name passed to getFilePath. The result is false when the cache
	 * service is unbound or the name is null or empty.
	 */
	private boolean isCachedFileExists(String url)
	{
		boolean exists = false;

		if (audioCacheService != null &&
			url != null && url.length() > 0)
		{
			File f = new File(audioCacheService.getFilePath(url));
			exists = f.exists();
		}

		return exists;
	}

	/**
	 * False for null. Otherwise it is true unless the URL is the last stream that returned no
	 * info.
	 */
	private boolean isNewInfoUrl(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}


	/**
	 * -1 selects the toolbar theme's control colour; any other value is used as is. The icons are
	 * tinted with SRC_IN, which keeps each drawable's shape and replaces its colour, and the title
	 * and time text take the same colour.
	 */
	private
	void applyThemeColor(int primaryDarkIn)
	{
		if (primaryDarkIn == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				iconColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this,
					theme));
			}
		}
		else
		{
			iconColor = primaryDarkIn;
		}

		iconTintColor = iconColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			iconTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, theme),
				iconColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(iconColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(iconColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View view)
	{
		// A click without a view is ignored.
		if (view == null)
		{
			return;
		}

		Intent intent = null;

		switch (view.getId())
		{
			case R.id.play:
				// Play takes the service over for this list, replacing whatever list it held, then
				// starts it at the list's current index, or at 0 when there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYLIST_PLAYER_TYPE;

					intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE",
						PLAYLIST_PLAYER_TYPE);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// With the service on this list the service moves. Otherwise only the local
				// selection moves back and the rows are redrawn, without starting playback.
				if (isPlaylistInService())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				// Mirrors prev: with the service on this list the service advances, otherwise only
				// the local selection moves.
				if (isPlaylistInService())
				{
					intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				{
					// SEQUENTIAL switches to SHUFFLE, and any other mode, including null, switches
					// to SEQUENTIAL.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

			case R.id.indicator_repeat:
				{
					// The cycle goes OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					// Each tap moves one step on from the playlist's current mode.
					Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;

		}
	}

	/**
	 * The mode goes to both the local and the service playlist, which may be one object. It is
	 * stored under PLAYLIST_MODE so getShuffleMode finds it later. commit writes synchronously. A
	 * toast appears only when a message is given, and the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist playlistService  = null;
		if (audioService != null)
		{
			playlistService = audioService.getPlaylist();
		}
		if (playlistService != null)
		{
			playlistService.shuffleMode = mode;
		}

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service, the local list and the REPEAT_MODE preference. Lists loaded
	 * later still start with repeat off, because enforceRepeatOff applies there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The local index changes first, even when the adapter then has no item at that index and
	 * nothing plays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			// The service takes this list with autostart off, and the play intent names the track
			// index.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYLIST_PLAYER_TYPE;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the title view makes updatePlaybackUi set the title again, because it
				// only writes the title when that reference is null.
				titleView = null;

				// The first tap before binding completes also binds, and onServiceConnected then
				// refreshes the controls.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the adapter on the first call and later just swaps its playlist. It then restores
	 * the scroll position that savePlaybackState stored in this screen's private preferences, and
	 * finally runs any pending autoplay.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio107524));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay needs both a playlist and a bound service; in onCreate the service is not
			// bound yet, so onServiceConnected then handles the request. Both flags are cleared
			// after one attempt, even when the service state blocks playback.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). A service paused on this same list is left alone rather than
				// restarted.
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999", with a URL gives "Song (A, 1999)
	 * <url>". Without a title only the URL is used. A non-empty result is wrapped in the
	 * listening_to format; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				// Title is specified so artist, album, and year are
				// included inside parentheses.

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;

				if (artist != null && artist.length() > 0)
				{
					haveArtist = true;
				}
				if (album != null && album.length() > 0)
				{
					haveAlbum = true;
				}
				if (year != null && year.length() > 0)
				{
					haveYear = true;
				}

				// Fields are joined with ", " inside the parentheses. For example, title "Song",
				// no artist, album "B" and year "2000" give "Song (B, 2000)".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}

				text = title;
				if (item.hasUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			}
			else
			{
				// Without a title, the URL alone is the text.
				String s = item.url;
				if (s != null && s.length() > 0)
				{
					text = item.url;
				}
			}
		}

		// An empty result stays empty, so callers can fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The base class reads these class names from a resource array to find this screen's parent.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		int pca = R.array.activity_000_classes;
		return getResources().getStringArray(pca);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107524_activity_title);
	}

	/**
	 * The static checker is shared across instances and is asked about the "material" parent.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Each entry carries the track index as its item id and the action as its group. An invalid
	 * index or a missing playlist adds no entries at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone also needs a phone radio; devices without one never see that entry.
		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getSoundTypeName(int soundType)
	{
		int soundTypeId = 0;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(soundTypeId);
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			hasPhoneService = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and phone service for ringtones. The first failure shows a toast and stops. On
	 * success, SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int soundType)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}

			if (item != null)
			{
				if (item.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener l,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).
			setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request so onActivityResult can resume it. OK opens the system write-settings
	 * screen, while Cancel or dismissing clears it.
	 */
	private void requestWriteSettings(int requestCode,
		final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
									// The package URI must name this app, so the settings screen
									// opens on its entry.
									intent.setData(Uri.parse(
										"package:com.fenvanix.moscow"));
									Radio107524.this.startActivityForResult(
										intent, SETTINGS_REQUEST);
								}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
								Radio107524.this.pendingRequestCode = -1;
								Radio107524.this.pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Radio107524.this.pendingRequestCode = -1;
					Radio107524.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The runtime check exists from API 23 on; earlier releases grant the write-settings
	 * permission at install time, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) // Marshmallow API 23
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Second step after write settings is allowed: the storage permission. If it is missing, a
	 * rationale dialog or a direct request follows, and the result arrives in
	 * onRequestPermissionsResult with the stored track index. If it is already granted, the sound
	 * is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int requestCode,
		int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
										{
											// The stored pending code is used as the request code,
											// so the callback can map it back to a sound type.
											ActivityCompat.requestPermissions(
												Radio107524.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio107524.this.pendingRequestCode);
										}
									break;

								default:
										Radio107524.this.pendingRequestCode = -1;
										Radio107524.this.pendingTrackIndex = -1;
									break;

							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Radio107524.this.pendingRequestCode = -1;
							Radio107524.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case RINGTONE_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu stores the track index as the item id and the action as the group id.
		// An id of -1 is not a track.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;

		switch (item.getGroupId())
		{
			// The progress dialog opens first, and onPrepareDialog(3) starts the fetch for
			// pendingItem.
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Each sound action first needs the write-settings permission and then goes through
			// the storage permission step.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_PERMISSIONS_REQUEST, index);
					}
					else
					{
						requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, index);
					}
					else
					{
						requestWriteSettings(NOTIFICATION_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ALARM_PERMISSIONS_REQUEST, index);
					}
					else
					{
						requestWriteSettings(ALARM_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							// The track's own description is shared when it has one, and the
							// station name otherwise.
							String text = buildNowPlayingText(item2);

							if (text.length() == 0)
							{
								text = StationNames.getName(this, stationNameId);
								text = getString(R.string.listening_to,
									text);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;

			case LOCAL_PLAY_SELECTED_TRACK:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLive())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one.
						int requestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent(
							"com.fenvanix.moscow.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra(
							"com.fenvanix.moscow.extra.TRACK_INDEX", index);
						playIntent.putExtra(
							"com.fenvanix.moscow.extra.PLAYER_TYPE",
							PLAYLIST_PLAYER_TYPE);
						if (itemPlaylist != null)
						{
							playIntent.putExtra(
								"com.fenvanix.moscow.extra.PLAYLIST_ID",
								itemPlaylist.id);
						}
						playIntent.putExtra(
							"com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
							Radio107524_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra(
								"com.fenvanix.moscow.extra.TITLE", title);
						}
						// The play request carries a pending intent that reloads
						// Radio107524_playlist.json, along with the playlist id and manager
						// prefix, so the service receives the list reference together with the
						// play request.
						Intent loadIntent = Radio107524_PlaylistManager.createLoadIntent(
							this, "Radio107524_playlist.json");
						playIntent.putExtra(
							"com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
							loadIntent, 0));

						// The cache service fires this play intent once the download finishes.
						PendingIntent actionIntent =
							PendingIntent.getService(this, requestCode,
							playIntent, 0);
						if (actionIntent == null)
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent, which also starts that service.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(
								audioItem.url, false, true, actionIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.fenvanix.moscow.extra.FROM_URI",
								audioItem.url);
							downloadIntent.putExtra(
								"com.fenvanix.moscow.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
								"com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
								actionIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case DOWNLOAD_SELECTED_TRACK:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLive())
					{
						// This is a plain download: the intent path sends AUTOPLAY false and no
						// play intent.
						if (audioCacheService != null)
						{
							audioCacheService.
								download(audioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.fenvanix.moscow.extra.FROM_URI",
								audioItem.url);
							downloadIntent.putExtra(
								"com.fenvanix.moscow.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD_OF_SELECTED_TRACK:
				// Cancelling needs a bound cache service; no intent is sent in its place.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.
							cancelDownload(audioItem.url);
					}
				}
				break;

			case CACHE_PLAY_SELECTED_TRACK:
			case STREAM_PLAY_SELECTED_TRACK:
				// Cached and streamed playback both go through playTrack; the service chooses the
				// source.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case STREAM_PAUSE_SELECTED_TRACK:
				// Pause is sent only when the row is the service's current track of this same
				// list.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYLIST_PLAYER_TYPE;
					audioService.setAutoStart(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pause);
				}
				break;

			case STREAM_STOP_SELECTED_TRACK:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYLIST_PLAYER_TYPE;
					audioService.setAutoStart(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stop);
				}
				break;

			case STREAM_STOP_AND_RESET_SELECTED_TRACK:
				if (audioService != null && playlist != null)
				{
					boolean needResetAdapter = false;

					// Stop and reset the track
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYLIST_PLAYER_TYPE;
						audioService.setAutoStart(false);
						audioService.resetPosition();

						if (audioCacheService != null)
						{
							audioCacheService.
								updateProgress(playlist.getUrl(index), 0);
						}
						needResetAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.
							updateProgress(playlist.getUrl(index), 0);
						needResetAdapter = true;
					}

					if (needResetAdapter)
					{
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_SELECTED_TRACK:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleting removes the cached file through the bound service or through a
						// DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.
								deleteFile(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent(
								"com.fenvanix.moscow.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra(
								"com.fenvanix.moscow.extra.FROM_URI",
								audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog refreshes it on
	 * every show. Id 2 is the track-info dialog and id 3 is the progress dialog shown during a
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		AlertDialog.Builder builder = null;

		switch (id)
		{
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Radio107524.this.showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio107524.this.showingTrackInfo = false;
					}
				});

				d = builder.create();
				break;

			case 3:
						ProgressDialog progressDialog =
							new ProgressDialog(this);
						progressDialog.setMessage(
							getString(R.string.getting_track_info));
						progressDialog.setIndeterminate(true);

						// Cancelling aborts the fetch and removes the dialog, so the next
						// showDialog(3) builds a new one. Without a running task, the cancel does
						// nothing further.
						progressDialog.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									if (pendingTask != null)
									{
										pendingTask.cancel(true);
										pendingTask = null;
										pendingItem = null;
										removeDialog(3);
									}
								}
							});

						d = progressDialog;
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	/**
	 * Task callbacks call this. Clearing the pending values first stops onSaveInstanceState from
	 * saving a finished fetch. The dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog is removed before the info dialog opens, and the new
						// info starts scrolled to the top.
						removeDialog(3);

						setTrackInfo(item, info);
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isNewInfoUrl(item.url);
					}
				});
		}
	}

	/**
	 * Identity with TrackInfo2.empty() counts as no info. For example, item title "Radio" with
	 * song title "Hit" becomes "Radio", two line separators, then "Hit". Artist, album and year
	 * are always blanked, so their sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;

		// getSongTitle must not return null, since its length is read directly.
		if (info != null && info != TrackInfo2.empty())
		{
			String lineSeparator =
				System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				trackTitle = item.title +
					lineSeparator +
					lineSeparator +
					info.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}

			// Five lines joined by the platform line separator. A nonzero status selects the
			// online text, and each count goes into its own string resource.
			shoutcast =
				getString(info.status != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners,
				info.currentListeners,
				info.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners,
				info.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners,
				info.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate,
				info.bitrate);
		}
		else
		{
			trackTitle = item.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * For id 2, each section's heading, divider and text show only when that text is non-empty.
	 * For id 3, a fetch matching the item's kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;
					View heading;
					View line;
					final ScrollView scrollView;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					String ui = "";
					if (text != null)
					{
						// An empty title falls back to track_has_no_title.
						if (trackTitle == null || trackTitle.length() == 0)
						{
							ui = getString(R.string.track_has_no_title);
						}
						else
						{
							ui = trackTitle;
						}
						text.setText(ui);
					}

					// Show and substitute artist info
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else // !(trackArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show and substitute album info
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else // !(trackAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show and substitute year info
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else // !(trackYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show and substitute shoutcast info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else // !(trackShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show and substitute description info
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once the view
								// has been laid out.
							    scrollView.post(new Runnable()
									{
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else // !(trackDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Live streams use StreamInfoTask unless the URL is the last one that returned
			// nothing, in which case empty info shows at once. Bundled assets use AssetInfoTask,
			// and other tracks use RemoteInfoTask.
			case 3:
				{
					final AudioItem item = pendingItem;
					if (item != null)
					{
						if (item.type.isLive())
						{
							if (isNewInfoUrl(item.url))
							{
								pendingItem = item;
								StreamInfoTask.ResultListener loader = new StreamInfoTask.ResultListener()
									{
										@Override
										public void onResult(TrackInfo2 trackInfo)
										{
											// A stream that gave no info is not fetched again.
											if (trackInfo == null || trackInfo == TrackInfo2.empty())
											{
												lastBadHtml = item.url;
											}
											showTrackInfo(item, trackInfo);
										}
									};

								StreamInfoTask streamTask = new StreamInfoTask(loader);
								pendingTask = streamTask;
								streamTask.execute(new String[]{item.url});
							}
							else
							{
								showTrackInfo(item, TrackInfo2.empty());
							}
						}
						else // !item.type.isLive())
						{
							pendingItem = item;
							InfoCallback loader = new InfoCallback()
								{
									@Override
									public void onTrackInfo(TrackInfo trackInfo)
									{
										pendingItem = null;
										// Results for non-live tracks are passed to
										// Radio107524InfoCallback with this screen and the item.
										new Radio107524InfoCallback(Radio107524.this, item).onTrackInfo(trackInfo);
									}
								};

							if (item.isAsset())
							{
								AssetInfoTask assetTask = new AssetInfoTask(loader);
								pendingTask = assetTask;
								try
								{
									String asset = item.url;
									String folder = playlist != null ? playlist.folder : null;
									// For example, folder "a" and URL "b.mp3" open asset
									// "a/b.mp3". A null or empty folder uses the URL alone.
									if (folder != null)
									{
										if (!"".equals(folder))
										{
											asset = folder + "/" + asset;
										}
									}
									assetTask.execute(new AssetFileDescriptor[]{
										getAssets().openFd(asset)});
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
									pendingTask = null;
									pendingItem = null;

									if (handler != null)
									{
										handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													showTrackInfo(item, TrackInfo2.empty());
												}
											});
									}
								}
							}
							else // !item.isAsset()
							{
								RemoteInfoTask remoteTask = new RemoteInfoTask(loader);
								pendingTask = remoteTask;
								remoteTask.execute(new String[]{item.url});
							}
						}
					}
					else
					{
						// With no pending item, for example after recreation when nothing was
						// fetching, the progress dialog is removed.
						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
						}
					} // end if (item != null)
				}
				break; // end case 3
		} // end switch (id)
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// audio_main holds the music_controls stub and the recycler that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a playlist shell with the folder, modes and id, but without the track resources, and
	 * places it in the manager's static slot. The resources travel in the EXPAND intent, and the
	 * manager saves the result after expanding. The spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist()
	{
		Intent messageIntent = new Intent(
			"com.fenvanix.moscow.Radio107524.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio107524_PlaylistManager.class);

		// The same folder path is built in onCreate; the two must stay identical for both paths to
		// build the same list.
		String playlistFolder = "Radio107524" + "/" +
			"radio_playlist_" + "480849" + "_" + "504518" + "_" + "107524";

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistFolder;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107524_PlaylistManager.setCurrentPlaylist(expander.build());

		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio107524_track_files);
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio107524_track_titles);
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio107524_track_descriptions);
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio107524_track_types);
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107524_playlist.json");
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(messageIntent);

		startRefreshAnimation();
	}

	/**
	 * A named file shared by name, separate from getPreferences(MODE_PRIVATE), which holds the
	 * list position.
	 */
	private SharedPreferences getSettingsPreferences()
	{
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Order of lookup: the stored preference, then the local playlist's mode, then the service's,
	 * then SEQUENTIAL. The local list's mode is returned even when it is null. A stored name that
	 * matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettingsPreferences();
		String savedMode = (settings != null) ?
			settings.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Always OFF; every built or loaded playlist takes this repeat mode.
	 */
	private static Playlist.RepeatMode enforceRepeatOff()
	{
		return Playlist.RepeatMode.OFF;
	}

	// Hands a newly loaded playlist to the audio service, keeping the
	// current track position when the service holds a matching playlist.
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			// A service without a list just takes the new one, with no index carried over.
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// When the old list matches the screen's list, the index is left as loaded and
				// only the playback state is copied. A different list that is not the same as the
				// new one keeps the service unchanged, and the method returns early.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int oldIndex = oldPlaylist.getCurrentIndex();

					// The old index is trusted only if it still points at the service's current
					// item. Otherwise that item is looked up in the new list, first by item and
					// then by URL.
					if (oldIndex == -1 ||
						!AudioItem.areSame(
						oldPlaylist.getItem(oldIndex),
						audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Get the URL of the item currently
							// playing and try to find a matching
							// item in the new playlist.
							oldIndex = newPlaylist.indexOf(item);
							if (oldIndex == -1)
							{
								oldIndex = newPlaylist.indexOfUri(item.url);
							}
						}
						else
						{
							oldIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own index.
					if (newPlaylist.isValidIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The service's state is copied onto the new list so its rows show the right play
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYLIST_PLAYER_TYPE;
		}
	}

	/**
	 * False when the service is unbound or there is no local list; otherwise Playlist.isSameAs
	 * decides.
	 */
	private boolean isPlaylistInService()
	{
		if (audioService != null)
		{
			if (playlist == null)
			{
				return false;
			}
			else
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Acts only while the service holds this list. A position of -1 shows as 0:00, and while
	 * playing the progress updater is scheduled one second out.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistInService())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				if (time != -1)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, and stops when playback stops or
	 * onStop removes it. With no seek bar, it updates only the time text.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						// A position of -1 is passed to the seek bar, which clamps progress to its
						// minimum of 0.
						seekBar.setProgress(time);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The binder is the app's ServiceBinder, which holds a reference to the service. On connect,
	 * the controls are refreshed, the playlist is shared or handed over, and then any pending
	 * autoplay runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaylistInService())
			{
				if (audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						// Adopting the service's own object means index and mode changes made here
						// reach playback directly.
						playlist = audioPlaylist;
						audioService.playerType = PLAYLIST_PLAYER_TYPE;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// A service with no list, or an empty one, is given this screen's list. A
					// different non-empty list is left in place.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYLIST_PLAYER_TYPE;
					audioService.setAutoStart(false);
				}

				// As in updateAdapter, a track starts only when the service is stopped or paused on
				// another list. Whichever of the two runs first clears the flags, so only one of
				// them plays.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is reset; audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The shared cache file is selected first, and then this station's own cache file is
			// merged into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107524_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBindTask = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Stopping the timer does not
	 * restore visibility, so callers set the view visible after calling stop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Sets up the controls, the list and any restored dialog state, then gets the playlist. If the
	 * manager is already loading, its broadcasts supply the list. An expandable list is loaded
	 * from storage, and any other list is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String playlistFolder;

		super.onCreate(savedInstanceState);

		boolean showTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107524_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID (-1) lets the inflated layout keep its own id.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so audio_main must contain this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameId == -1)
		{
			stationNameId = StationNames.getDefaultId(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.
				getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.
				getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.
				getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				showTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			refreshProgressPending = savedInstanceState.
				getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.
				getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
				getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The requested track is read on a fresh launch only, not after recreation.
			if (savedInstanceState == null)
			{
				// A recreated screen ignores the launch extra, so rotation does not replay the
				// track.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}
		// Opening from a notification never autoplays, and neither does recreation.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is still loading, no second request is sent. On a fresh start the
		// expandable flags are recomputed, and the spinner resumes if an expansion is underway.
		if (!Radio107524_PlaylistManager.isLoading(this))
		{
			// First check for expandability
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Radio107524_track_types,
				R.array.Radio107524_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// If playlist is expandable, try to load it from storage.
				long ms = 0;
				if (showingTrackInfo || showTrackInfo)
				{
					// Accept the stored playlist whatever its age while
					// track info is being shown or loaded.
					ms = 0;
				}
				else
				{
					ms = PLAYLIST_EXPIRES_AFTER_MILLISECS;
				}

				// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(ms);
			}
			else
			{
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);

				playlistFolder = "Radio107524" + "/" +
					"radio_playlist_" + "480849" + "_" + "504518" + "_" +
					"107524";

				expander.path = playlistFolder;
				expander = expander.withResources(this,
					R.array.Radio107524_track_files,
					R.array.Radio107524_track_titles,
					R.array.Radio107524_track_descriptions,
					R.array.Radio107524_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				// The service is not bound yet during onCreate, so autoplay is left to
				// onServiceConnected.
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107524_track_types,
					R.array.Radio107524_track_files);
			}

			if (Radio107524_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// Theme defaults apply until the toolbar swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * The fetch is cancelled so it cannot show a dialog on a destroyed screen. Unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key here is read back in onCreate. The dialog scroll offset is captured only while the
	 * track-info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollViewWidget =
					trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewWidget != null)
				{
					trackInfoScrollY = scrollViewWidget.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * On return to the screen, an expanded list is expanded again and a saved list is reloaded
	 * with the one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status =
				Radio107524_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long ms = PLAYLIST_EXPIRES_AFTER_MILLISECS;
				loadPlaylist(ms);
			}
		}
	}

	/**
	 * Binds the audio service once and registers the three receivers, each only if it is not
	 * already registered. onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the service if needed; the START action is used only to
			// identify the binding.
			Intent serviceIntent =
				new Intent("com.fenvanix.moscow.audio.action.START", null,
				this, AudioService.class);
			serviceIntent.putExtra(
				"com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter(
				"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter(
				"com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.moscow.Radio107524.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache scan and
	 * unbinds. It then unregisters each receiver and stops the blink and progress updates.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
			!Radio107524_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding when bound or still binding. Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and the position updates stop while the screen is hidden.
		if (timeView != null)
		{
			if (blinker != null)
			{
				blinker.stop();
			}
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}

		// Views are looked up again after restart, and the title is rewritten at the same time.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Share is pinned to the toolbar. Refresh stays only for expandable lists, and a spinner
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A max age of 0 accepts a stored file of any age, as onCreate uses while track info is open.
	 */
	private void loadPlaylist(long ms)
	{
		Intent messageIntent = new Intent(
			"com.fenvanix.moscow.Radio107524.PlaylistManager.action.LOAD", null,
			this, Radio107524_PlaylistManager.class);
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107524_playlist.json");
		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
			ms);
		startService(messageIntent);
	}

	/**
	 * The list is handed over through the manager's static slot, not the intent, so it must be set
	 * before the service starts.
	 */
	private void savePlaylist()
	{
		Intent messageIntent = new Intent(
			"com.fenvanix.moscow.Radio107524.PlaylistManager.action.SAVE", null,
			this, Radio107524_PlaylistManager.class);

		messageIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107524_playlist.json");
		Radio107524_PlaylistManager.setCurrentPlaylist(playlist);

		startService(messageIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none, which updateAdapter scrolls back to. The
	 * list's playbackState must be non-null because name() is called on it.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows a progress view in the refresh item, or leaves the request pending until
	 * onCreateOptionsMenu supplies the item.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else
		{
			// The menu item isn't ready yet; start once it is.
			pending = true;
		}
		refreshProgressPending = pending;
	}

	/**
	 * Also clears any pending request, so a later menu build does not restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * After the settings screen, a granted write permission continues with the storage step for
	 * the stored track. A refusal drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A grant sets the sound for the stored track index. An empty result, from an interrupted
	 * request, counts as a denial. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is stored on every pause so it survives until the next updateAdapter.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a recreation for a configuration change; the next onPause resets the flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
