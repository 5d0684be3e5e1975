/*
 * Runs the screen for one radio playlist: it shows the items in a RecyclerView, drives playback
 * through a bound AudioService, and keeps cache status in step through an AudioCacheService. The
 * playlist comes from one of two places. If the resource arrays say it can be expanded,
 * Radio107512_PlaylistManager loads or expands it in the background and reports back by local
 * broadcast; otherwise onCreate builds it from the arrays directly. PlaylistManagerReceiver puts
 * each new playlist into the adapter and hands it to the service when the service is idle or on
 * the same list. AudioServiceReceiver and progressUpdater turn service state into buttons, time
 * text and blinking. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them in that order.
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

public class Radio107512 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean debugEnabled = true;
	
	/**
	 * Registered in onStart and unregistered in onStop, so manager results that arrive while the
	 * activity is stopped are not seen here. onRestart makes up for this by reading the saved
	 * status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This check runs before playlist is replaced below, because afterwards
				// isSameAs would compare against the newly loaded object. A service with no
				// playlist at all also counts, so the loaded list is handed to it.
				boolean playingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist playing = audioService.getPlaylist();
					if ((playing == null) || playing.isSameAs(playlist))
					{
						playingThisPlaylist = true;
					}
				}
				// A loaded playlist always starts with repeat OFF. Shuffle comes from
				// currentPlaybackMode, which prefers the saved PLAYLIST_MODE over the old
				// playlist's own mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentPlaybackMode();
				// The manager passes its result through a static slot, which expandPlaylist and
				// savePlaylist also write. A null here means nothing usable was produced, and the
				// current playlist and UI are left unchanged.
				Playlist loaded = Radio107512_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Copies the service's current index and playback state into the new object
					// before the service gets it, so the highlighted row stays on the track that
					// is playing.
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					// Writes the loaded list back through the manager. savePlaylist also stores
					// this object in the manager's static slot.
					savePlaylist();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Runs after the playlist swap so that isPlayingThisPlaylist compares against
					// the new object. A paused state reported earlier would otherwise leave the
					// time text steady rather than blinking.
					updatePlaybackUi();
					if (audioService != null)
					{
						if ((isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing loadable was found, so the playlist is rebuilt by expansion. That
				// request ends in a later PLAYLIST_EXPANDED or ERROR broadcast handled in this
				// receiver.
				expandPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case, with two differences: no save is started
				// here, because expandPlaylist asks the manager to save after expanding, and the
				// playback UI is not refreshed.
				boolean playingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist playing = audioService.getPlaylist();
					if ((playing == null) || playing.isSameAs(playlist))
					{
						playingThisPlaylist = true;
					}
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentPlaybackMode();
				Playlist loaded = Radio107512_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Removes the spinner that expandPlaylist put on the refresh action, even when no
				// playlist came back.
				hideRefreshAction();
			}
			else if ("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name; valueOf throws on a name PlaylistStatus does
				// not define. Only an expansion error changes the UI, by ending the spinner; load
				// and save errors leave the screen as it is.
				String statusString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Every broadcast is dropped unless the service's playlist is this activity's playlist, so
	 * events from another screen's playback never move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name is parsed with valueOf, so a missing or unknown STATE extra
				// throws rather than falling to the default case.
				String stateString = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
				// The blink timer may have left the time text invisible, so stopping it is paired
				// with forcing the view visible again.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkController != null && timeView != null)
					{
						blinkController.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				// A new track is being prepared: the title comes from the service, and the seek
				// bar and time are reset to zero before any position update arrives.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && timeView != null)
					{
						blinkController.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// While paused, BlinkTimer toggles the time text on and off; the Playing,
				// Preparing and Stopped cases end it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null)
					{
						blinkController.start();
					}
					break;
				case Stopped:
					// onStop drops the cached seek bar, so it is looked up again here before being
					// reset.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && timeView != null)
					{
						blinkController.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already shows the no_track text,
					// which is kept as is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Redraws every row so that per-row state, such as which track is current, follows
				// the new playback state. recyclerView is set in onCreate and is not checked for
				// null.
				RecyclerView.Adapter current = recyclerView.getAdapter();
				if (current != null)
				{
					current.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as position 0, which shows as "0:00".
					// The time text is updated whether or not a seek bar exists.
					int newPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				else
				{
					int newPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text sent while the service is
				// stopped is blanked instead, unless the title already reads no_track, matching
				// the Stopped case above.
				if (trackText == null || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								trackText = "";
							}
						}
					}
				}
				setTrackTitle(trackText);
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				// The service's error text replaces the track title; a broadcast without a message
				// leaves the title untouched.
				String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
	
	/**
	 * Receives SetRingtoneService results; onStart registers it for RINGTONE_SET and ERROR, and
	 * onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record into line with the disk and
	 * the player. It returns whether any record changed, and onPostExecute uses that to decide
	 * whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be assigned before execute; doInBackground and onPostExecute dereference it without
		 * a null check.
		 */
		Radio107512 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean contentChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both CachePolicy answers are read once per run. The first gates whether a
				// downloaded file may be marked available, and the second gates whether queued
				// downloads start.
				boolean wifiConnected = CachePolicy.isCacheAvailable();
				boolean cellularActive = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					Playlist playing = activity.audioService.getPlaylist();
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row here is treated as current.
					boolean sameAsPlaylist = activity.playlist.isSameAs(playing);
					AudioItem current = sameAsPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int numItems = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel(true) in onStop ends
					// a long pass between items rather than after the whole list.
					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.url;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isTracked(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								// Of the unavailable records, only those in the DOWNLOADED state
								// are looked at. They become available when the first gate is open
								// and the file exists; otherwise they drop back to NONE.
								if (!cacheItem.available)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))
										{
											activity.audioCacheService.setAvailable(trackUrl, true);
										}
										else
										{
											activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
										}
										contentChanged = true;
									}
								}
								else
								{
									// An available record is withdrawn as soon as the first gate
									// is closed or its file has gone from disk.
									if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setAvailable(trackUrl, false);
										contentChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED record starts downloading only when the second gate is
								// open and the item is downloadable and not live.
								if (cellularActive && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING status left on any item that is no
									// longer the service's current one is replaced by STOPPED.
									if (!sameAsPlaylist || !isCurrent)
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										contentChanged = true;
									}
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state, continue
							// skips the update, so contentChanged stays as it was.
							if (sameAsPlaylist && isCurrent)
							{
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									cacheState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService.setStatus(trackUrl, cacheState);
								contentChanged = true;
							}
						}
					}
				}
				else
				{
					// With no player bound, only file availability is reconciled and no playback
					// status is touched.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.url;
							if (activity.audioCacheService.isTracked(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (!cacheItem.available)
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setAvailable(trackUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									contentChanged = true;
								}
								else
								{
									if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) continue;
									activity.audioCacheService.setAvailable(trackUrl, false);
									contentChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed because the task's result type is Object; onPostExecute casts it back and
			// unboxes it.
			return new Boolean(contentChanged);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean contentChanged = (Boolean) result;
			// A cancelled run never touches the views, even if it changed records before stopping.
			if (isCancelled()) return;
			if (contentChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * These three values are used both as context-menu group ids and as permission request codes.
	 * saveWithStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
	 * type.
	 */
	static final int RINGTONE_REQUEST = 1;
	static final int NOTIFICATION_REQUEST = 2;
	static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. Values
	 * may repeat the request codes above because the two sets of ids are never compared with each
	 * other.
	 */
	static final int ID_SHOW_TRACK_INFO_DIALOG = 2;
	static final int ID_STREAM_INFO_PROGRESS_DIALOG = 3;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. A disconnect clears serviceBound
	 * but keeps this reference.
	 */
	private AudioService audioService;
	/**
	 * Filled only through cacheConnection. Every use checks for null, and the download and delete
	 * actions fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private CacheLoader pendingTask;
	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives. Together they keep onStart from binding twice and tell onStop whether unbindService
	 * is owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * -1 means no station chosen yet; onCreate fills in the StationNames default, which the share
	 * fallbacks then use.
	 */
	int stationNameId = -1;
	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's object
	 * when both describe the same list, so the two then share one current index.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The track-info fields hold what the info dialog shows. They are saved in onSaveInstanceState
	 * and read back in onCreate, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Result of Playlist.isExpandable on the resource arrays. It decides whether the playlist goes
	 * through the manager, whether onStop saves, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Held only while needRefresh is true; the spinner is shown and hidden on this menu item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for before the options menu existed, so that
	 * onCreateOptionsMenu shows it once the menu is built.
	 */
	private boolean progressVisible;
	private boolean needRefresh;
	private TextView timeView;
	/**
	 * Set on a fresh launch that did not come from a notification; the first chance to auto-play
	 * consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 when there is none. It takes priority
	 * over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * The pending sound request and row index survive the permission dialogs and the settings
	 * screen. Both return to -1 after every outcome.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	/**
	 * Text last put in the title view. It is kept even when the view is missing, saved across
	 * recreation, and compared with the no_track string.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colour only; applyToolbarColors overwrites both this field and accentTint from the
	 * theme or the swatch.
	 */
	private int textColor = -536870913;
	private int accentTint = -536870913;
	/**
	 * Ringtone, notification and alarm entries are left out of the item context menu while these
	 * stay false; share is offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean blinkVisible = false;
	/**
	 * On each tick, the time text's visibility is set from blinkVisible and the flag is then
	 * flipped, so the text alternates between shown and hidden while playback is paused.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so work posted through it runs on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time text once, then reposts itself after 1000 ms for as long as
	 * the service reports playing; it stops on its own once playback ends. A position of -1 means
	 * none is known and shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Reposted on whichever view exists, so onStop removes the callback from
						// both the time view and the seek bar.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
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
	 * Display rotation at creation time, or -1 if no display was returned.
	 */
	private int rotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder holds a reference to the service; get() can yield null, which is why the
			// code below checks audioService before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null)
			{
				if ((isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}
			// A service with no tracks is given this playlist without auto-start. If the service
			// already plays the same list, its object is adopted here and in the adapter so both
			// share one current index. A service busy with another playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSameAs(playerPlaylist))
					{
						playlist = playerPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(playerPlaylist);
						}
					}
				}
				// An explicit AutoPlayTrack index wins over the plain auto-play of track 0. Both
				// are cleared so auto-play runs once per launch. As in refreshPlaylistAdapter, it
				// starts only when the service is stopped or paused on another playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the bound flag is cleared; audioService is kept, so code guarded by null checks
			// can still call the old reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache file is selected first and the per-playlist file is merged into it after,
			// so the merge works on audio_cache.dat.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107512_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// A pending cache task is dropped along with the connection.
			pendingTask = null;
		}
	};

	/**
	 * Builds the share text for an item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)" inside the listening_to string. Streams get a space and their
	 * URL appended. With no title the URL alone is used, and with neither the result is empty.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String titleStr = item.title;
			if (titleStr != null && titleStr.length() > 0)
			{
				String artistStr = item.artist;
				String albumStr = item.album;
				String yearStr = item.year;
				boolean hasArtist = (artistStr != null && artistStr.length() > 0);
				boolean hasAlbum = (albumStr != null && albumStr.length() > 0);
				boolean hasYear = (yearStr != null && yearStr.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					text = titleStr + " (";
					if (hasArtist)
					{
						text += artistStr;
						if (hasAlbum)
						{
							text += ", " + albumStr;
						}
						if (hasYear)
						{
							text += ", " + yearStr;
						}
					}
					else if (hasAlbum)
					{
						text += albumStr;
						if (hasYear)
						{
							text += ", " + yearStr;
						}
					}
					else if (hasYear)
					{
						text += yearStr;
					}
					text += ")";
				}
				else
				{
					text = titleStr;
				}
				if (item.hasUrl())
				{
					if (text.length() > 0) text += " ";
					text += item.url;
				}
			}
			else
			{
				String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0)
				{
					text = item.url;
				}
			}
		}
		if (text.length() == 0)
		{
			return "";
		}
		// The built text is the format argument of listening_to; an empty result returns "" so
		// callers can fall back to the station name.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise asks the
	 * service where the file lives and checks it on disk.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null
			&& path != null
			&& path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Callers assign playlist before calling, so playlist and newPlaylist are the same object
	 * here. If the service is on a different list that isSameAs does not match, it returns early
	 * and the service keeps its own. A service with no playlist simply receives the new one.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int oldCurrent = oldPlaylist.getCurrentIndex();
					// The old current index is trusted only if it still points at the service's
					// item. For example, with index 2 showing a different track, the service's
					// item is looked up in the new list by object and then by URL.
					if (oldCurrent == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldCurrent), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							oldCurrent = newPlaylist.indexOf(serviceItem);
							if (oldCurrent == -1)
							{
								oldCurrent = newPlaylist.indexOfUri(serviceItem.url);
							}
						}
						else
						{
							oldCurrent = -1;
						}
					}
					// isValidIndex rejects -1, so a track that was not found leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(oldCurrent))
					{
						newPlaylist.setCurrentIndex(oldCurrent);
					}
				}
				// The service's playback state is copied onto the new list so rows draw as playing
				// or paused straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Puts a placeholder playlist, built from the asset path alone, into the manager's slot, then
	 * asks the manager to expand the resource arrays and save the result. The answer comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		int filesId = R.array.Radio107512_track_files;
		int titlesId = R.array.Radio107512_track_titles;
		int descriptionsId = R.array.Radio107512_track_descriptions;
		int typesId = R.array.Radio107512_track_types;
		String playlistFileName = "Radio107512_playlist.json";
		Intent intent = new Intent("com.fenvanix.moscow.Radio107512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107512_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107512/radio_playlist_480849_504518_107512";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// onCreate gives the same id, so playlists built either way carry this class's name.
		expander.id = getClass().getName();
		Radio107512_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", filesId);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", titlesId);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * The adapter is created once, with this activity as both click and context-menu listener, and
	 * later calls only swap its playlist. The scroll position saved by savePlaybackState is
	 * restored here.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107512));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is keyed to this activity, which is where savePlaybackState wrote
		// listIndex; the default 0 scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			// Auto-play starts only when the service reports a stopped state or is paused on
			// another playlist. The flags are cleared either way, so a pending auto-play is tried
			// only once.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * PLAYLIST_MODE and REPEAT_MODE live in this named file, apart from the per-activity
	 * preferences used for the list position.
	 */
	private SharedPreferences settingsPrefs()
	{
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 * This gates the ringtone options.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Clearing progressVisible as well keeps a later onCreateOptionsMenu from bringing the spinner
	 * back.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressVisible = false;
	}
	
	/**
	 * A null URL gives false. onPrepareDialog then skips the stream query and shows empty info, as
	 * it does when the URL equals lastBadHtml.
	 */
	private boolean differsFromLastHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Moves the playlist to the index and checks that the adapter has an item there and that a
	 * service is held. It then hands the service the playlist and starts it with the index. The
	 * title view is dropped so updatePlaybackUi reloads the title, and if not bound, the same
	 * intent is used to bind.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		// Only start playback for a valid item
		PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem startItem = (currentAdapter != null)
			? currentAdapter.getItem(trackIndex)
			: null;
		if (startItem == null) return;
		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * The saved PLAYLIST_MODE wins; valueOf throws if the stored name is not a ShuffleMode.
	 * Without a saved mode, the playlist's mode is used, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentPlaybackMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = settingsPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
	 * current index. commit writes synchronously, so the values are on disk before the activity
	 * goes further.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Sets the mode on both this playlist and whatever playlist the service holds, even when that
	 * is another screen's list, then persists it. Menu items pass a null message, so they change
	 * the mode without a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist playing = (audioService != null) ? audioService.getPlaylist() : null;
		if (playing != null)
		{
			playing.shuffleMode = mode;
		}
		SharedPreferences prefs = settingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Goes through the service's setter rather than its playlist, then updates this playlist and
	 * persists the name. A null or empty message shows no toast.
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
		SharedPreferences prefs = settingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Keeps the pending request, then asks for confirmation. OK opens the system screen for this
	 * package, and onActivityResult picks up from WRITE_SETTINGS_REQUEST. Cancel, back or any
	 * other button clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requiredType, int index)
	{
		permissionRequestCode = requiredType;
		permissionItemIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package name is written out here and has to match the application's
						// package for the screen to open the right entry.
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Without WRITE_EXTERNAL_STORAGE the runtime permission is requested, behind a confirm dialog
	 * when the platform suggests a rationale. The request code is the sound type, so
	 * onRequestPermissionsResult can map it back. With the grant already held, the sound is set at
	 * once and the pending state cleared.
	 */
	private void saveWithStoragePermission(int requiredType, int position)
	{
		permissionRequestCode = requiredType;
		permissionItemIndex = position;
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio107512.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else
		{
			int type;
			switch (permissionRequestCode)
			{
			case RINGTONE_REQUEST:
				type = RingtoneManager.TYPE_RINGTONE;
				setItemAsSound(permissionItemIndex, type);
				break;
			case NOTIFICATION_REQUEST:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setItemAsSound(permissionItemIndex, type);
				break;
			case ALARM_REQUEST:
				type = RingtoneManager.TYPE_ALARM;
				setItemAsSound(permissionItemIndex, type);
				break;
			}
			// A code other than the three sound requests sets nothing but is still cleared.
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons, so each caller switches on which to tell OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String prompt,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showRefreshAction()
	{
		// Without the menu item, the progress is started once the options menu is created
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			// The spinner is now on the action, so the deferred-start flag is cleared.
			progressVisible = false;
		}
		else
		{
			progressVisible = true;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created lazily with empty text; setText then replaces the message on the one reused
			// toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The dialog work is posted through handler, so it runs on the activity's thread wherever this
	 * is called from. infoTask and pendingItem are cleared first, so onSaveInstanceState no longer
	 * records the fetch as pending.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ID_STREAM_INFO_PROGRESS_DIALOG);
					String shoutcastInfoStr = "";
					// TrackInfo2.empty() is compared by identity, as the no-info marker.
					if (info != null && info != TrackInfo2.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						String descStr = info.getSongTitle();
						// A non-empty song title is added below the item title after two line
						// breaks. For example, "Station" and "Tune" give "Station", a blank line,
						// then "Tune".
						if (descStr.length() > 0)
						{
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status picks the online text. Listener counts and bitrate
						// follow, one per line.
						shoutcastInfoStr =
							getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ lineBreak
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ lineBreak
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineBreak
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineBreak
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfoStr;
					// This path never fills artist, album or year, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_SHOW_TRACK_INFO_DIALOG);
					// Runs after the dialog has been requested; it takes the item URL and its
					// boolean result is not stored.
					differsFromLastHtml(item.url);
				}
			});
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when playing and the service is on this playlist; in every other
		// case play is shown. The two buttons are never visible together.
		boolean showingNow = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showingNow? View.GONE: View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showingNow? View.VISIBLE: View.GONE);
		}
	}
	
	/**
	 * Does nothing without a service or when the service is on another playlist. The title is only
	 * reloaded when trackTitleView is null, which holds at first use and after playTrack or onStop
	 * drop it.
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null) return;
		if (!isPlayingThisPlaylist()) return;
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String initText;
			if (position != -1)
			{
				initText = TimeFormatter.format(position);
			}
			else
			{
				initText = "0:00";
			}
			setCurrentTimeText(initText);
			if (audioService.isPlaying())
			{
				if (timeView != null)
				{
					// Starts progressUpdater one second later; it keeps reposting itself for as
					// long as the service plays.
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		String result = "";
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live items are refused, and
	 * ringtones are refused on devices without telephony. Otherwise the item, playlist folder and
	 * type go to SetRingtoneService, whose result arrives as a broadcast.
	 */
	private void setItemAsSound(int selectedItem, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(selectedItem)
					? playlist.getItem(selectedItem)
					: null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						String errorMsg = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Looked up lazily and cached, because the controls come from a ViewStub inflated in
		// onCreate.
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view update so the text is kept for instance state even when the view
		// cannot be found.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no colour was given, so the toolbar theme's control colour is used; with no
		// theme, textColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getControlColor(
					ThemeUtils.obtainStyles(this, toolbarTheme));
			}
		}
		else
		{
			textColor = color;
		}
		accentTint = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// The accent comes from the toolbar theme, with textColor passed as the fallback.
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), textColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null)
		{
			playImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null)
		{
			pauseImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(textColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(textColor);
		}
		ImageView stopImg = (ImageView) findViewById(R.id.stop);
		if (stopImg != null)
		{
			stopImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play, pause and stop are sent to the service as intents. Previous and next go to the service
	 * when it is on this playlist; otherwise they only move this playlist's index and redraw the
	 * list. The shuffle and repeat indicators cycle their modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index; without a playlist it sends track 0.
				int playTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playTrack);
				intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
			if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// The current repeat mode is taken from the playlist, or as OFF without one
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
				? playlist.repeatMode
				: Playlist.RepeatMode.OFF;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with its
			// own toast.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public final void onItemClick(final int trackNumber)
	{
		// Negative positions are ignored, so a click without a row position starts nothing.
		if (trackNumber < 0) return;
		playTrack(trackNumber);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item whose info is being fetched. It is saved in instance state so the fetch can resume
	 * after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * volatile, so a value written from another thread is visible when the UI thread reads it.
	 */
	volatile String lastBadHtml;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean startFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Auto-play is taken from the launch extra only on a fresh start; a recreated activity
			// never auto-plays.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification does not auto-play track 0.
		autoPlayPending = savedInstanceState == null && !startFromNotification;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio107512_activity_title);
		// The playback controls are inflated into the stub once. The buttons are looked up after
		// it, because they live in radio_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedPanel = stub.inflate();
			if (inflatedPanel == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Assumed present in the layout; many methods later call recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationNameId == -1)
		{
			stationNameId = StationNames.getDefaultId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means an info fetch was running at recreation, which also
			// affects the cache max age chosen below.
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restoring progressVisible lets onCreateOptionsMenu put the spinner back if an
			// expansion was running.
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// While the manager is still busy, no new load starts. Only a fresh start computes
		// expandability, and the spinner is shown only when an expansion, not a load, is under
		// way.
		if (Radio107512_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio107512_track_types, R.array.Radio107512_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio107512_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio107512_track_types, R.array.Radio107512_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				boolean readAnyway = (showingTrackInfo || gettingTrackInfo);
				readAnyway = !readAnyway;
				// With no track info shown or pending, the cached playlist may be up to 86400000
				// ms, 24 hours, old. Otherwise 0 is passed as the max age.
				loadPlaylistFromCache(readAnyway ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with no manager round trip and no broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107512/radio_playlist_480849_504518_107512";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio107512_track_files, R.array.Radio107512_track_titles,
					R.array.Radio107512_track_descriptions, R.array.Radio107512_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies some.
		applyToolbarColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107512_activity_title);
	}

	/**
	 * Managed dialogs are built once per id and reused; onPrepareDialog fills them each time they
	 * are shown. The info view is kept so onPrepareDialog and onSaveInstanceState can reach its
	 * children.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case ID_SHOW_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case ID_STREAM_INFO_PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling stops the running info task and removes the dialog, so the next
			// showDialog builds a fresh one. With no task running, cancel only closes it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(ID_STREAM_INFO_PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share item, when kept, is forced onto the action bar with its icon. The refresh item is
	 * kept only when needRefresh, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionVisible)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Removing refresh also nulls refreshMenuItem, so show and hide calls then act on
		// progressVisible alone.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible)
			{
				showRefreshAction();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled and the service reference dropped before the superclass tears
		// down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion, so refreshPlaylistAdapter can restore
			// it when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			String message = "";
			// With a track loaded in the service, its now-playing text and URL are shared, even if
			// another playlist is playing. Otherwise this playlist's current item is used, and as
			// a last resort the station name.
			if ((audioService != null) && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasUrl())
				{
					if (message.length() > 0) message += " ";
					message += current.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = buildTrackTitle(playlist.getCurrentItem());
			}
			if (message.length() == 0)
			{
				message = getString(R.string.listening_to,
					StationNames.getName(this, stationNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items leave consumed false, so they also reach the superclass, and the
			// return value follows its answer.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
		{
			String text = getString(R.string.no_current_track);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
			consumed = true;
			break;
		default:
			consumed = false;
			break;
		}
		
		// Unhandled items go to the superclass, and false is returned only when it declines too.
		boolean itemConsumed = false;
		if (!consumed)
		{
			itemConsumed = super.onOptionsItemSelected(item);
			if (!itemConsumed)
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and player state are written on every pause, whether the activity is
		// finishing or not.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the five sections is shown only when its text is non-empty. For
	 * the progress dialog, this starts the fetch for pendingItem. Managed dialogs are rebuilt
	 * after recreation, so a pending item restored in onCreate starts its fetch again here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == ID_SHOW_TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String trackTitleText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					titleText.setText(trackTitleText);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
		        		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null)
		        		{
			                // Posted so the scroll runs after the new text has been laid out;
			                // scrolling right away would be cut short by the old content height.
			                scrollView.post(new Runnable() {
			                	@Override
								public final void run()
			                    { 
			                        scrollView.scrollTo(0, trackInfoScrollY);
			                    }
			                });
		        		}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				// Returns once the info dialog is filled; when showingTrackInfo is false the
				// dialog keeps its previous contents.
				return;
			}
		}
		else if (id == ID_STREAM_INFO_PROGRESS_DIALOG)
		{
			if (pendingItem != null)
			{
				AudioItem item = pendingItem;
				String trackUrl = item.url;
				if (item.type.isLive())
				{
					// A live item is queried as a stream unless its URL matches lastBadHtml or is
					// null; in those cases the dialog gets empty info.
					boolean differsFromLast = differsFromLastHtml(trackUrl);
					if (differsFromLast)
					{
						pendingItem = item;
						Radio107512TrackLoadListener streamCallback = new Radio107512TrackLoadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						infoTask = streamTask;
						streamTask.execute(new String[] { trackUrl });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;
					InfoCallback callback = new Radio107512InfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try
						{
							String audioFile = trackUrl;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								// Assets sit under the playlist folder when one is set. For
								// example, folder "music" and URL "a.mp3" open "music/a.mp3".
								audioFile = audioFolder + "/" + trackUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(audioFile);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and
							// default info is posted instead.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							Runnable errTask = new DefaultTrackInfoRunnable(this, item);
							if (handler != null)
							{
								handler.post(errTask);
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { trackUrl });
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so an error runnable is posted.
				Runnable doDismiss = new Radio107512InfoErrorRunnable(this);
				if (handler != null) handler.post(doDismiss);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only a granted first result for one of the three sound codes sets the sound. Other codes go
	 * to the superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		int type;
		switch (requestCode)
		{
		case RINGTONE_REQUEST:
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_RINGTONE;
				setItemAsSound(permissionItemIndex, type);
			}
			break;
		case NOTIFICATION_REQUEST:
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_NOTIFICATION;
				setItemAsSound(permissionItemIndex, type);
			}
			break;
		case ALARM_REQUEST:
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_ALARM;
				setItemAsSound(permissionItemIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Manager broadcasts are missed while stopped, so an expandable playlist is brought up to date
	 * on return. EXPANDED expands again, SAVED reloads with the 24-hour max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio107512_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylistFromCache(86400000L);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Raised when the platform retains state for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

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
		// The info scroll offset is read only while the dialog is showing. Otherwise it is not
		// written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * True only when a service is held, this activity has a playlist, and that playlist isSameAs
	 * the service's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with player type 3. serviceBinding blocks a second bind
		// until onStop or a connection resolves it.
		if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			// TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it.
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
			final IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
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
			final IntentFilter intentFilter =
				new IntentFilter("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107512.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// audioService survives onStop, so after a restart this refresh may use the old reference
		// before the new connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding, so two writes never race.
		if (playlistExpandable && !Radio107512_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
        {
			cacheTask.cancel(true);
			cacheTask = null;
        }
		// unbindService is called whenever a bind was requested, even before the connection
		// arrived.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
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
		// The blink and progress updates stop here; onServiceConnected and updatePlaybackUi restart
		// them.
		if (blinkController != null)
		{
			blinkController.stop();
		}
		if (timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so setTrackTitle and the Stopped handler look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour; the controls then keep their background, while the text
		// colour is still passed on.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Group ids here match the cases in onContextItemSelected, and the item id carries the row
	 * position. The track-info entry needs a non-null item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
			// After the settings screen the grant is checked again. With it, the storage step
			// continues with the stored request; without it, the pending state is cleared.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					saveWithStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The group id picks the action and the item id is the row. Cases that end with break fall
	 * through to the analytics calls and return true; cases that return early skip them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId != -1)
		{
			Intent contextIntent = null;
			switch (item.getGroupId())
			{
			case 1: // ringtone
				if (ringtoneMenuEnabled)
				{
					int requiredType = RINGTONE_REQUEST;
					if (canWriteSettings())
					{
						saveWithStoragePermission(requiredType, itemId);
					}
					else
					{
						requestWriteSettingsPermission(requiredType, itemId);
					}
				}
				return true;
			case 2: // notification sound
				if (notificationMenuEnabled)
				{
					int requiredType = NOTIFICATION_REQUEST;
					if (canWriteSettings())
					{
						saveWithStoragePermission(requiredType, itemId);
					}
					else
					{
						requestWriteSettingsPermission(requiredType, itemId);
					}
				}
				return true;
			case 3: // alarm sound
				if (alarmMenuEnabled)
				{
					int requiredType = ALARM_REQUEST;
					if (canWriteSettings())
					{
						saveWithStoragePermission(requiredType, itemId);
					}
					else
					{
						requestWriteSettingsPermission(requiredType, itemId);
					}
				}
				return true;
			case 4: // share
				if (shareMenuEnabled)
				{
					Intent result = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null)
						{
							String message = buildTrackTitle(shareItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to,
									StationNames.getName(this, stationNameId));
							}
							result = new Intent(Intent.ACTION_SEND);
							result.setType("text/plain");
							result.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (result != null)
					{
						startActivity(result);
					}
				}
				return true;
			case 6: // track info
			{
				if (playlist == null) return true;
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem == null) return true;
				selectedItem.type.isLive();
				// Setting pendingItem before showDialog matters, because onPrepareDialog reads it
				// to start the fetch.
				pendingItem = selectedItem;
				showDialog(ID_STREAM_INFO_PROGRESS_DIALOG);
				return true;
			}
			case 11: // download and play
			{
				if (playlist == null) return true;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) return true;
				if (!audioItem.isDownloadable() || audioItem.type.isLive()) return true;
				// Each PendingIntent gets its own request code from IdGenerator.
				int pendingId = IdGenerator.next();
				Playlist playPlaylist = playlist;
				String trackTitle = audioItem.title;
				Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
				startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemId);
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				if (playPlaylist != null)
				{
					String playlistId = playPlaylist.id;
					startIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlistId);
				}
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
					Radio107512_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty())
					startIntent.putExtra("com.fenvanix.moscow.extra.TITLE", trackTitle);
				Intent loadPlaylistIntent =
					Radio107512_PlaylistManager.createLoadIntent(this, "Radio107512_playlist.json");
				// The play intent carries a PendingIntent that loads Radio107512_playlist.json
				// through the manager, along with the playlist id and manager prefix.
				PendingIntent loadIntent =
					PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
					loadIntent);
				PendingIntent pending =
					PendingIntent.getService(this, pendingId, startIntent, 0);
				if (pending == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service starts the download with the play PendingIntent directly.
				// Otherwise a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
				// sent.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(audioItem.url, false, true, pending);
					break;
				}
				Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
				intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
				intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pending);
				startService(intent);
				break;
			}
			case 12: // download only
			{
				if (playlist == null) return true;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) return true;
				if (!audioItem.isDownloadable() || audioItem.type.isLive()) return true;
				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.url);
					return true;
				}
				Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
				intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
			case 13: // cancel download
			{
				if (playlist == null || audioCacheService == null) return true;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) return true;
				audioCacheService.cancelDownload(audioItem.url);
				return true;
			}
			case 14: // play
			case 15: // play
				playTrack(itemId);
				break;
			case 16: // pause (service running)
			{
				if (audioService == null || playlist == null) return true;
				Playlist playing = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(playing);
				// Pause, like stop below, only applies when the service is on this playlist and
				// the row is its current index; any other row is ignored.
				boolean valid = samePlaylist
					&& (playlist.isCurrentIndex(itemId));
				if (!valid) return true;
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				contextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(contextIntent);
				return true;
			}
			case 17: // stop (service running)
			{
				if (audioService == null || playlist == null) return true;
				Playlist playing = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(playing);
				boolean valid = samePlaylist
					&& playlist.isCurrentIndex(itemId);
				if (!valid) return true;
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				contextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(contextIntent);
				return true;
			}
			case 18: // reset (service running)
			{
				if (audioService == null || playlist == null) return true;
				boolean updateList = false;
				Playlist playing = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(playing);
				boolean valid = samePlaylist
					&& playlist.isCurrentIndex(itemId);
				// For a row that is not playing, only the cached progress is zeroed, and only when
				// the cache service is bound. The playing row also has the service's position
				// reset.
				if (!valid)
				{
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
						updateList = true;
					}
				}
				else
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
					}
					updateList = true;
				}
				if (updateList)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19: // delete download
			{
				if (playlist == null) return true;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) return true;
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(audioItem.url);
					return true;
				}
				contextIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				contextIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
				startService(contextIntent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
			}
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		String playlistFileName = "Radio107512_playlist.json";
		Intent intent = new Intent("com.fenvanix.moscow.Radio107512.PlaylistManager.action.LOAD",
			null, this, Radio107512_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		String playlistFileName = "Radio107512_playlist.json";
		Intent intent = new Intent("com.fenvanix.moscow.Radio107512.PlaylistManager.action.SAVE",
			null, this, Radio107512_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		// The playlist has to be in the manager's static slot before the SAVE intent is sent,
		// since the intent carries only the file name.
		Radio107512_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
