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

/**
 * Registers itself as the click listener for the control buttons, the row click listener and the
 * row context-menu listener of PlaylistAdapter, so all user input arrives in this class.
 */
public class Radio107519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	// indexes for context menu groups; groups 1 to 3 are also used as permission request codes
	private static final int RINGTONE_SETTING = 1;
	/**
	 * Each constant is a context menu group id; onContextItemSelected switches on the group and
	 * reads the row position from the item id.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE_TRACK = 4;
	private static final int GET_TRACK_INFO = 6;
	/**
	 * Values 11 to 19 select the cache, download, playback and removal actions handled in
	 * onContextItemSelected.
	 */
	private static final int CACHE_TRACK = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int RESUME = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REMOVE = 18;
	private static final int DELETE = 19;
	// activity instance variables
	private Playlist playlist = null;
	/**
	 * True only for a fresh launch that did not come from the notification; refreshList or
	 * onServiceConnected clears it once it has been acted on.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Row to start playing at launch, read from the "AutoPlayTrack" intent extra on a fresh start;
	 * -1 means none and it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; with the values here only track info and share are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	/**
	 * True when the track resources call for the playlist manager to load or expand the playlist;
	 * then onStop saves the playlist and onRestart reloads or re-expands it. Kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Contents of the track info dialog (id 2), written by showTrackInfo and by the info callback,
	 * read in onPrepareDialog and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 until onCreate fills in the default station name id used for share texts.
	 */
	int stationNameId = -1;
	/**
	 * True while the track info dialog is meant to be visible; its buttons and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared with the "no
	 * track" string when playback stops.
	 */
	private String statusText;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees this set.
	 */
	private boolean refreshSpinning;
	private Toast toast = null;
	private int toolbarColor;
	// service and receiver object instances
	private AudioService audioService;
	/**
	 * serviceStarting is set when bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false and onStop unbinds if either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	// loaders and async tasks
	private CacheLoader pendingCacheTask;
	private Radio107519.CacheSyncTask syncTask;
	// main and track info layout and associated UI object instances
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// broadcast receivers
	private Radio107519.AudioServiceReceiver audioReceiver;
	private Radio107519.SetRingtoneReceiver ringtoneReceiver;
	private Radio107519.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Context menu group (1 to 3) of a sound-setting request in progress; -1 means none.
	 */
	private int pendingPermissionRequest = -1;   // request currently pending
	/**
	 * Row position for that request; both fields are reset to -1 when the request ends, is refused
	 * or is cancelled.
	 */
	private int pendingPermissionCode = -1;  // pending operation on track
	/**
	 * ARGB with alpha 0xdf, about 87 percent opaque; applyToolbarColors replaces it with the
	 * toolbar theme colour or the swatch colour.
	 */
	private int textColor = 0xdfffffff;  // semi-transparent white
	private int tintColor = 0xdfffffff;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the options menu keeps its refresh item; true once the playlist is found to be
	 * expandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	// track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the info dialog; captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Reloaded from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// fields used by the track info task and dialog
	AudioItem pendingTrackItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream that returned no metadata, so the next request for it skips the
	 * network call; volatile, so a write made on any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker sharedConfig = new AndromoActivity.ParentChecker();
	// recycler view fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// animation fields
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and shows it on the seek bar, when one is cached, and in the time
	 * text; it reposts itself every 1000 ms while the service reports playing, so it stops on its
	 * own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// With no service reference the runnable neither updates nor reposts, ending the loop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// leave a default
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// update again in one second while playing
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					// Without a seek bar only the time text is updated and the repost goes through
					// timeCurrentView, which onStop also clears of this runnable.
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					// update again in one second while playing
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	// toggles the visibility of the time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * State the next blink tick applies; starts false so the first tick shows the view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	// methods overridden from the superclass

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission was granted there, the sound request continues to the storage
		// permission step with the saved type and row; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set; a cancelled confirmation dialog resets them to
				// -1.
				if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
				{
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionCode);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int viewId = v.getId();
		// Hands the local playlist to the service before starting it, so the play request with the
		// current index (0 without a playlist) refers to this list.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio107519.this, audioService.getClass());
				startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				startService(startIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio107519.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107519.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service holds this playlist the previous request goes to the service;
			// otherwise only the local cursor moves and the list is redrawn to show the new
			// current row.
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio107519.this, audioService.getClass());
				startService(prevIntent);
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
					Toast.makeText(Radio107519.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			// Same split as previous: delegate to the service or move the local cursor with a
			// MANUAL advance.
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio107519.this, audioService.getClass());
				startService(nextIntent);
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
					Toast.makeText(Radio107519.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or no mode
			// it counts as OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat)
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

	// PlaylistAdapter.ContextMenuListener methods

	@Override  // PlaylistAdapter.ContextMenuListener
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the row position as its item id and the action as its group, which
		// onContextItemSelected decodes; invalid positions get no entries at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(RINGTONE_SETTING, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 marks a menu item not built by onCreateItemContextMenu, so it goes to the superclass
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		boolean trackEvent = false;
		// The group id picks the action; every group listed here returns true even when a guard
		// stops it from doing anything.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case GET_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem pendingItem = playlist.getItem(position);
					if (pendingItem != null)
					{
						pendingItem.type.isLiveStream();
						// The item is stored before showDialog(3) so onPrepareDialog for that
						// dialog knows which track to fetch info for.
						pendingTrackItem = pendingItem;
						showDialog(3);
					}
				}
				break;
			}
			// A sound request passes two gates in order: the write-settings permission, then the
			// storage permission, then setRingtone; when settings are already writable the first
			// gate is skipped.
			case RINGTONE_SETTING:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(RINGTONE_SETTING, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_SETTING, position);
					}
				}
				break;
			}
			case NOTIFICATION_SOUND:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case ALARM_SOUND:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_SOUND, position);
					}
				}
				break;
			}
			// The share text comes from buildNowPlayingText; when that is empty it falls back to
			// "listening to" the station name.
			case SHARE_TRACK:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String displayText = buildNowPlayingText(audioItem);
							if (displayText.length() == 0)
							{
								displayText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Only downloadable, non-live items can be cached. The download request carries a
			// PendingIntent holding a play request for this row and playlist, which itself carries
			// a second PendingIntent that reloads the playlist file; both use fresh IdGenerator
			// request codes so each PendingIntent stays distinct.
			case CACHE_TRACK:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestId = IdGenerator.next();
						Playlist selectedPlaylist = playlist;
						String pendingTitle = audioItem.title;
						Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, Radio107519.this, AudioService.class);
						playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null) playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", selectedPlaylist.id);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107519_PlaylistManager.getPrefix());
						if (pendingTitle != null && !pendingTitle.isEmpty()) playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", pendingTitle);
						Intent loadIntent = Radio107519_PlaylistManager.createLoadIntent(this, "Radio107519_playlist.json");
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio107519.this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(Radio107519.this, requestId, playIntent, 0);
						if (pendingIntent != null)
						{
							// The bound cache service is called directly when present; otherwise
							// the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							trackEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same eligibility as caching, but the request carries no play intent and AUTOPLAY is
			// false.
			case DOWNLOAD_TRACK:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case PLAY:
			case RESUME:  // same as PLAY
			{
				playTrack(position);
				trackEvent = true;
				break;
			}
			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds; other rows are ignored.
			case PAUSE:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio107519.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case STOP:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107519.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case REMOVE:
			{
				if (audioService != null && playlist != null)
				{
					boolean cacheUpdated = false;
					// when the row is the loaded track the player is rewound first, and the list
					// redraws whenever a stored position was reset
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							// Stored progress for this track's url is reset to zero in the cache
							// service, and the list is redrawn when that happened.
							audioCacheService.updateProgress(playlist.getUrl(position), 0);
						}
						cacheUpdated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(position), 0);
						cacheUpdated = true;
					}
					if (cacheUpdated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			case DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Only PLAY, RESUME and a started cache download set trackEvent.
		if (trackEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	// activity lifecycle callbacks

	@Override  // AndromoActivity
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio107519_activity_title);
		// inflate the player controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View stubbedView = controlsStub.inflate();
			if (stubbedView == null) controlsStub.setVisibility(View.GONE);
		}
		// Each button is looked up only if not yet cached, then wired to onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		// track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationNameId == -1) stationNameId = StationNames.getDefaultId(this);
		boolean restoringTrackInfo = false;
		boolean insidePlaybackService = false;
		// restoringTrackInfo becomes true when the info dialog was showing or an info fetch was
		// pending; the refresh below then passes a max age of 0 instead of a day.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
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
			// The saved title is shown at once, before the service connects.
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// check if we were started with a track to play or from a notification
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh start, so recreation does not replay
			// the track.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			insidePlaybackService = intent.getBooleanExtra("fromNotification", false);
		}
		// play automatically on a fresh start that did not come from the notification
		autoPlayOnStart = savedInstanceState == null && !insidePlaybackService;
		// When the manager is idle, an expandable playlist is loaded through the manager with a
		// max age of 86400000 ms (24 × 60 × 60 × 1000, one day), while a fixed one is built right
		// here from the resource arrays and shown at once.
		if (!Radio107519_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107519_track_types, R.array.Radio107519_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				refreshPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107519/radio_playlist_480849_504518_107519";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio107519_track_files, R.array.Radio107519_track_titles, R.array.Radio107519_track_descriptions, R.array.Radio107519_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}

		}
		else
		{
			// When the manager is busy the loaded or expanded result arrives by broadcast; on a
			// fresh start the expandable flag is recomputed, and a running expansion gets the
			// spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107519_track_types, R.array.Radio107519_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio107519_PlaylistManager.isExpanding(this)) startRefreshSpinner();
		}
		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// determine rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// -1 asks applyToolbarColors to take colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Progress dialog for an info fetch; cancelling it cancels the task and removes the
			// dialog so onCreateDialog builds it afresh next time.
			case 3:
			{
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = gettingInfoDialog;
				break;
			}
			case 2:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shareAsAction is set the share item is always shown in the toolbar with its icon;
		// otherwise it is removed.
		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible; a spin requested before the
		// menu existed starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// single list selection

	@Override  // PlaylistAdapter.ItemClickListener
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// options menu callbacks

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean menuHandled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position and playback state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				menuHandled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuHandled = true;
				break;
			}
			// The shuffle and repeat entries return the superclass result, since menuHandled is
			// left false for shuffle and for repeat with no playlist.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					menuHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					menuHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					menuHandled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107519.this, audioService.getClass());
					startService(stopIntent);
				}
				menuHandled = true;
				break;
			}
			// Prefers the service's now-playing text and the current item's uri: with text "Song"
			// and uri "u" the result is the "listening to" string for "Song", a space and "u".
			// Without a loaded track it uses the playlist's current item, and with nothing at all
			// the station name.
			case R.id.share:
			{
				String displayText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						displayText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (displayText.length() > 0) displayText = displayText + " ";
						displayText = displayText + audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						AudioItem active = playlist.getCurrentItem();
						displayText = buildNowPlayingText(active);
					}
				}
				if (displayText.length() == 0)
				{
					displayText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
				startActivity(shareIntent);
				menuHandled = true;
				break;
			}
		}
		if (menuHandled)
		{
			return true;
		}
		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		// Saves the first fully visible row and the playback state each time the activity leaves
		// the foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Fills the info dialog only while it is meant to show. Artist, album, year,
				// stream status and description each have a heading, a divider line and a text;
				// all three are shown when the value is non-empty and set to GONE otherwise.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			}
			case 3:
			{
				final AudioItem item = pendingTrackItem;
				// With no pending item, as after a recreation that saved none, the progress dialog
				// is removed on a later pass of the handler instead of during its own preparation.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					break;
				}
				// Live streams are queried with StreamInfoTask unless the uri equals lastBadHtml,
				// in which case empty info is shown without a request.
				if (item.type.isLiveStream())
				{
					String html = item.uri;
					boolean newHtml = isNewHtml(html);
					if (newHtml)
					{
						pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(TrackInfo2 metadata)
							{
								// remember a stream that returned no metadata so it is not queried again
								if (metadata == null || metadata == TrackInfo2.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
					break;
				}
				pendingTrackItem = item;
				// For files the callback clears the pending item and passes the metadata to
				// Radio107519InfoCallback together with the item.
				InfoCallback handleInfo = new InfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo metadata)
					{
						pendingTrackItem = null;
						new Radio107519InfoCallback(Radio107519.this, item).onTrackInfo(metadata);
					}
				};
				// Asset files are opened inside the playlist folder when one is set: folder "a"
				// and uri "b.mp3" give "a/b.mp3". If opening fails, the pending state is cleared
				// and empty info is shown.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(handleInfo);
					infoTask = assetTask;
					try
					{
						String elementName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String fileName = folder != null && !"".equals(folder) ? folder + "/" + elementName : elementName;
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
					}
				}
				else
				{
					// Any other item is fetched by uri with RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(handleInfo);
					infoTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the context menu groups passed to requestPermissions; a grant
		// sets the pending row as that kind of sound. The pending fields are cleared after every
		// result, granted or not.
		switch (requestCode)
		{
			case RINGTONE_SETTING:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionCode = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen an expandable playlist is expanded again if the manager reports
		// EXPANDED, or reloaded with a one-day max age if it reports SAVED.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio107519_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				refreshPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// activity save state callbacks

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones read back in onCreate.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null)
			{
				trackInfoScrollY = child.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	// lifecycle callbacks that manage the service connections

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
		// serviceStarting stops a second bind before onServiceConnected arrives.
		if (!serviceBound && !serviceStarting)
		{
			// flag that we are starting to bind the service
			serviceStarting = true;
			Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager once per start; onStop
		// unregisters and nulls it so the next onStart registers it again.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio107519.AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio107519.SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio107519.PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// Refreshes the controls at once when the service is still connected; with no service it
		// returns straight away.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// save the current playlist
		if (playlistExpandable)
		{
			// The playlist is saved only when the manager is not already saving or expanding it.
			boolean saving = Radio107519_PlaylistManager.isSavingOrExpanding(this);
			if (!saving)
			{
				savePlaylist();
			}
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also covers a bind still in progress, and both flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// the blink and the position updates stop here; onServiceConnected starts them again
		stopBlinking();
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		// Cached views are dropped so later updates look them up again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		// -1 means no toolbar colour; otherwise the player controls take the toolbar colour as
		// background.
		if (toolbarColor != -1)
		{
			Radio107519.this.toolbarColor = toolbarColor;
			final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) controlsView.setBackgroundColor(Radio107519.this.toolbarColor);
		}
		applyToolbarColors(statusBarColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107519_activity_title);
	}

	// implement Parent methods
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type name used in analytics; getAnalyticsEventName lower-cases the same word.
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker with this activity and the "material" key.
		return sharedConfig.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Empty, so the superclass version of this callback is not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles the cache records of every playlist item with the files on
	 * disk and with the live playback state, and reports whether any record changed so
	 * onPostExecute can redraw the list. Every access goes through the activity field, so it must
	 * be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio107519 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			Playlist playList = activity.playlist;
			if (playList != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePolicy.isCacheAvailable();
				boolean autoCache = CachePolicy.isDownloadAllowed();
				// With a service, oldPlaying is the service's current item only when it holds this
				// playlist; otherwise an empty item that matches no row.
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem oldPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String fileKey = audioItem.uri;
						boolean newPlaying = audioItem.isSameAs(oldPlaying);
						if (activity.audioCacheService.isTracked(fileKey))
						{
							CacheItem item = activity.audioCacheService.getItem(fileKey);
							// A record marked available becomes unavailable when caching is off or
							// its file is gone; a DOWNLOADED record that is not available becomes
							// available if its file exists, or falls back to NONE.
							if (item.available)
							{
								if (!(cacheEnabled && activity.cachedFileExists(item.fileName)))
								{
									activity.audioCacheService.setAvailable(fileKey, false);
									result = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(item.fileName))
								{
									activity.audioCacheService.setAvailable(fileKey, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							// The state comes from the record fetched before the updates above, so
							// a reset to NONE in this pass does not change the branches below.
							CacheItem.CacheState status = item.state;
							// Queued records are downloaded only when downloads are allowed and
							// the item is downloadable and not a live stream; PLAYING or STREAMING
							// records of any other track are set to STOPPED.
							if (autoCache && status == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								if (!samePlaylist || !newPlaying)
								{
									activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// Only the item the service is on receives the live state: STREAMING or
						// PLAYING while playing, PAUSED while paused, and no change when stopped.
						if (!samePlaylist || !newPlaying) continue;
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.PLAYING);
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.PAUSED);
						}
						else
						{
							continue;
						}
						result = true;
					}
				}
				else
				{
					// Without a service only availability is reconciled, with the same file checks
					// as above.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String fileKey = audioItem.uri;
						if (!activity.audioCacheService.isTracked(fileKey)) continue;
						CacheItem item = activity.audioCacheService.getItem(fileKey);
						if (item.available)
						{
							if (cacheEnabled && activity.cachedFileExists(item.fileName)) continue;
							activity.audioCacheService.setAvailable(fileKey, false);
						}
						else
						{
							if (item.state != CacheItem.CacheState.DOWNLOADED) continue;

							if (cacheEnabled && activity.cachedFileExists(item.fileName))
							{
								activity.audioCacheService.setAvailable(fileKey, true);
							}
							else
							{
								activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.NONE);
							}
						}
						result = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the pass was not cancelled and changed at least one
			// record.
			Boolean modified = (Boolean)result;
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	// private methods used by the activity

	private String buildNowPlayingText(AudioItem item)
	{
		// e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)"; with no title the uri
		// is used; a non-empty result is wrapped in listening_to, an empty one is returned as is
		String displayText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Extra fields go in parentheses, comma-separated in artist, album, year order:
				// only album "B" gives "Song (B)", artist "A" with year "1999" gives "Song (A,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					displayText = trackName + " (";
					if (hasArtist)
					{
						displayText = displayText + trackArtist;
						if (hasAlbum) displayText = displayText + ", " + trackAlbum;
						if (hasYear) displayText = displayText + ", " + trackYear;
					}
					else if (hasAlbum)
					{
						displayText = displayText + trackAlbum;
						if (hasYear) displayText = displayText + ", " + trackYear;
					}
					else if (hasYear)
					{
						displayText = displayText + trackYear;
					}
					displayText = displayText + ")";
				}
				else
				{
					displayText = trackName;
				}
				// A url is appended after a space, so "Song (A)" with uri "u" becomes "Song (A)
				// u".
				if (item.hasUrl())
				{
					if (displayText.length() > 0) displayText = displayText + " ";
					displayText = displayText + item.uri;
				}
			}
			else
			{
				String html = item.uri;
				if (html != null && html.length() > 0)
				{
					displayText = item.uri;
				}
			}
		}
		return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// helper methods for PlaylistAdapter.ContextMenuListener callbacks

	private boolean hasTelephony()
	{
		// With no telephony manager the device is treated as having a phone, so the ringtone entry
		// is not hidden.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Before API 23 (Android M) there is no runtime write-settings permission, so the answer
		// is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the button id it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int settingsType, int position)
	{
		// The request is stored first, since the answer arrives later in onActivityResult with
		// only request code 50 to identify it.
		pendingPermissionRequest = settingsType;
		pendingPermissionCode = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK opens the system write-settings screen for this package; Cancel or any other
				// button drops the pending request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
						break;
					}
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		};
		showConfirmDialog(message, confirmClickListener, cancelClickListener);
	}

	private void requestStoragePermissionThenSet(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionCode = position;
		// Needs WRITE_EXTERNAL_STORAGE; the pending fields are set first because the grant arrives
		// later in onRequestPermissionsResult.
		boolean permissionGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		if (!permissionGranted)
		{
			// When the system advises explaining the request, a dialog comes first and its OK
			// button makes the request with the stored type as request code.
			boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowExplanation)
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio107519.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}
				};
				showConfirmDialog(message, confirmClickListener, cancelClickListener);
			}
			else
			{
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				// type is the context menu group, used as the request code
			}
		}
		else
		{
			// permission is already granted
			switch (type)  // matches the original request type
			{
				// With the permission already held the sound is set at once; a type outside groups
				// 1 to 3 does nothing here, and the pending fields are cleared either way.
				case RINGTONE_SETTING:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionCode = -1;
		}
	}

	private void setRingtone(int position, int type)
	{
		// External storage must be mounted; otherwise a toast names the kind of sound that could
		// not be set.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				// An invalid row leaves audioItem null, which ends in the "could not get selected
				// item" toast.
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null)
			{
				// Live streams cannot be used as sounds, and a ringtone needs a phone radio; both
				// cases end with a toast.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The work is done by SetRingtoneService, which receives the item, the playlist
				// folder and the RingtoneManager type.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String type;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				type = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				type = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				type = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Only the three RingtoneManager types used in this class are accepted; any other
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return type;
	}

	// Helper methods used by other UI callbacks

	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
	{
		// The mode is applied to the service and to the local playlist, then stored by name under
		// REPEAT_MODE with a synchronous commit. The toast is skipped for a null or empty message,
		// as menu selections pass.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) playlist.repeatMode = repeat;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastMessage)
	{
		// Both the local playlist and the service's playlist get the mode, since they can be
		// different objects. The name is stored under PLAYLIST_MODE, where getShuffleMode reads it
		// back.
		if (playlist != null) playlist.shuffleMode = shuffle;
		Playlist service = audioService != null ? audioService.getPlaylist() : null;
		if (service != null) service.shuffleMode = shuffle;
		// store the mode in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// Only the single most recent failing uri is remembered: with lastBadHtml "u1", "u1" gives
		// false and "u2" gives true; null always gives false.
		boolean newHtml = html != null && !html.equals(lastBadHtml);
		return newHtml;
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or a file name; otherwise the service maps the name
		// to a path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return playing;
	}

	// activity UI methods

	private void refreshPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON file no older than maxAge ms; the answer comes
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
		Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107519.PlaylistManager.action.LOAD", null, this, Radio107519_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107519_playlist.json");
		loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// An empty shell playlist with this class name as id is published to the manager first;
		// the manager then fills it from the four resource arrays and saves the result to the same
		// JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		Intent playlistIntent = new Intent("com.fenvanix.moscow.Radio107519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107519_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107519/radio_playlist_480849_504518_107519";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107519_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107519_track_files);
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107519_track_titles);
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107519_track_descriptions);
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107519_track_types);
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107519_playlist.json");
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpinner();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		// Pending state is cleared at once; the dialog work is posted to the handler so it runs on
		// the handler's thread when this is called from a task callback.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String trackShoutcast = "";
					String track = "";
					if (metadata != null && metadata != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						String trackHeading = metadata.getSongTitle();
						// With a song title the dialog title is the item title, a blank line and
						// the song title; without one it is just the item title.
						track = trackHeading.length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
						// Stream details are five lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate.
						trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackShoutcast = trackShoutcast + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackShoutcast = trackShoutcast + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackShoutcast = trackShoutcast + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackShoutcast = trackShoutcast + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						track = item.title;
					}
					trackInfoTitle = track;
					trackInfoShoutcast = trackShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.fenvanix.moscow.Radio107519.PlaylistManager.action.SAVE", null, Radio107519.this, Radio107519_PlaylistManager.class);
		playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107519_playlist.json");
		// The playlist is published to the manager before the SAVE request is sent, since the
		// request itself carries only the file name.
		Radio107519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// hands a newly loaded playlist to the service, keeping the track that is currently playing
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist runningPlaylist = audioService.getPlaylist();
			if (runningPlaylist != null)
			{
				Playlist.prepare();
				// When the service is on another list entirely the new list is not handed over.
				// Otherwise the service keeps its track: the running index is used while it still
				// points at the service's current item, else the item is looked up in the new
				// list, first as an item and then by uri, e.g. a track at index 3 in the old list
				// and 5 in the new one gives 5.
				if (!runningPlaylist.matches(playlist))
				{
					if (!runningPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int newPosition = runningPlaylist.getCurrentIndex();
					if (newPosition == -1 || !AudioItem.areSame(runningPlaylist.getItem(newPosition), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							newPosition = newPlaylist.indexOf(audioItem);
							if (newPosition == -1)
							{
								newPosition = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition))
					{
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The new list inherits the service's playback state, so rows show the right play
				// or pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		// The adapter is created the first time and only handed the new playlist afterwards,
		// keeping the RecyclerView's adapter instance.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Radio107519.this, Radio107519.this, this, playlist, R.layout.audio_list_row_radio107519));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null) listAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaybackState, or the top row when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// start the requested track if the service is not already playing this playlist
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped OR (paused AND another playlist): a paused service on this same
				// playlist is left alone, while a stopped one always starts the track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed after one attempt, whether it played or not.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Order of preference: the stored mode, then the local playlist, then the service, then
		// SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no fully visible row, stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			// save the list position so it is restored next time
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

	private SharedPreferences getPrefs()
	{
		// Named file holding the shuffle and repeat modes, separate from the activity's own
		// preferences.
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// the pause button is shown only while this playlist is playing
		boolean showPauseButton = playing && isPlayingCurrentPlaylist();
		// Only one of the two buttons is visible at a time; buttons are looked up lazily after
		// their cache is cleared.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlayingUi()
	{
		// Updates the title, time and buttons only when the service holds this playlist.
		if (audioService == null) return;
		if (isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is reloaded only when the cached title view was cleared, as playTrack
				// and onStop do.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Starts the once-a-second position updates while the service is playing.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void startRefreshSpinner()
	{
		// With the menu item present the spinner view is set now; otherwise the request is
		// recorded for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else
		{
			// start once the menu item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		refreshSpinning = false;
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	private void stopBlinking()
	{
		// Stops the blink only when the time view exists and makes the view visible, so a stop
		// during the hidden phase does not leave it blank.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up lazily and both displays return to zero.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String time)
	{
		// Looked up lazily because onStop and resets clear cached views.
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void playTrack(int position)
	{
		// The local index is set first so the adapter's item and the playlist agree on the current
		// row.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		// Nothing happens without both an item at that row and a connected service.
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio107519.this, audioService.getClass());
			startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clearing the cached title view forces updateNowPlayingUi to reload the title of the
			// new track.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent and the UI is
			// updated from onServiceConnected; otherwise it is updated now.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private void applyToolbarColors(int statusBarColor)
	{
		// -1 means use the control colour of the toolbar theme; any other value is used directly
		// as the text colour.
		if (statusBarColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(Radio107519.this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				textColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(Radio107519.this, theme));
			}
		}
		else
		{
			textColor = statusBarColor;
		}
		tintColor = textColor;
		int theme = ThemeUtils.getThemeResId(Radio107519.this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(Radio107519.this, theme), textColor);
		}
		// Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps and the
		// colour comes from textColor.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null) track.setTextColor(textColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) time.setTextColor(textColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	// service connections used by activity lifecycle methods

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out a reference to the service; get() can return null, which the
			// checks below guard against.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service on this playlist starts the blinking time display at once.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() != 0)
				{
					// take over the playlist the service is already playing
					if (playlist.isSameAs(runningPlaylist))
					{
						playlist = runningPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(runningPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Same auto-play rule as refreshList; whichever runs first with both a playlist
				// and a service consumes the flags.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; the service reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service selects its shared record file and then merges this activity's own
			// record file into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107519_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A disconnect drops the pending cache loader along with the bound flag.
			pendingCacheTask = null;
		}
	};

	// background receivers used to communicate with the playlist service

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// On a loaded playlist, currentPlaylist is computed before the field is replaced, so
			// it reflects whether the service held the old list or none. The new list gets repeat
			// OFF and the stored shuffle mode, goes to the service and the adapter, and is saved.
			if ("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				final boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Radio107519_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylistToService(playlist);
					refreshList();
					// save the loaded playlist
					savePlaylist();
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// A paused service on this playlist resumes the blinking time display after
					// the reload.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a loaded playlist but without saving here, because expandPlaylist asked
				// the manager to save after expanding; the spinner is stopped in every case.
				final boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Radio107519_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylistToService(playlist);
					refreshList();
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.Radio107519.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant; only an expansion error needs
				// UI work, stopping the spinner.
				String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both actions are received and leave the screen unchanged.
			String action = intent.getAction();
			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds another playlist.
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf is called on
				// it without a check.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title, the pause button and a zeroed time; a stop
					// clears the title unless it already shows the "no track" text.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					}
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Playing refreshes the title and time and restarts the position updates;
					// paused shows the play button and starts the blink.
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// The list is redrawn after every state change so the current row shows the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// An empty text shows the "no track" string; a non-empty text is blanked when the
				// service is stopped and the title already shows something other than that string.
				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						message = "";
					}
				}
				setTrackTitle(message);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				// show the error message as the track title
				String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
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
}
