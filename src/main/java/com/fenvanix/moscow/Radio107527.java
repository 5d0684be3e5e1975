/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * whose local broadcasts update the title, time label, seek bar and play and pause buttons. The
 * playlist is either built at once from bundled resource arrays or, when it is expandable,
 * requested from Radio107527_PlaylistManager, whose load and expand broadcasts replace the shared
 * playlist field. onStart binds the service and registers the receivers, and onStop saves state,
 * unbinds and unregisters them, so service calls are guarded by null checks. A pending auto-play
 * is consumed by whichever of onServiceConnected and refreshList first sees both the service and
 * the playlist. Track info dialogs, sharing, cache downloads and setting a track as a system sound
 * are reached from the list's context menu.
 */
package com.fenvanix.moscow;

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
 * An activity for playing a radio playlist.
 *
 * Uses {@link AudioService} to play the tracks of the playlist.
 */
public class Radio107527 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;
	/** An object we can use to check if the parent activity is reachable. */
	static private AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/** Dialog showing the track info */
	private static final int ALERT_TRACK_INFO = 2;

	/** Progress dialog shown while the track info is loaded */
	private static final int ALERT_LOADING_STREAM_INFO = 3;

	/** Request code of the system screen that grants the write settings permission */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** The player background color set by the toolbar swatch. */
	private int swatchColor;

	/** Text shown in the track title line. */
	private String statusText;

	/** The player state is updated by {@link AudioServiceReceiver}. */
	private AudioService audioService;

	/** Receives changes in audio player state. */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set true when the cache service connection reports connected and cleared again when it
	 * disconnects.
	 */
	private boolean cacheBound;

	/** Communicates with the audio cache once its service is bound to the activity.  */
	private AudioCacheService cacheService;

	/** Receives service broadcasts relating to setting the ringtone. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receives broadcasts of the playlist manager. */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Obtained first in onCreate. onStart registers the three receivers with it and onStop
	 * unregisters them, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Cache sync task to clean up the state of the audio cache. */
	private CacheSyncTask cacheSyncTask;

	/** The track info dialog's view */
	private View trackInfoView;

	/** Saved track info dialog scroll position */
	int trackInfoScrollY;

	/** One or more values of the track info dialog */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line status text that showTrackInfo builds from live stream info; it is an empty
	 * string when the stream gave no info.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** If non-null, we haven't finished getting the track info. */
	AudioItem trackInfoItem;

	/** If non-null, we haven't finished loading all of the track info. */
	TrackInfoTask trackInfoTask;

	/** The last URL for which we failed to get live stream info */
	volatile String lastBadUrl;

	/** Whether the playlist is loaded from a file or expanded from the bundled resources */
	private boolean playlistExpandable;

	/** Whether to play item 0 once the audio service and the playlist are ready. */
	private boolean autoPlayPending;

	/**
	 * Set true while the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;

	/** The RecyclerView for displaying the list of audio files */
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to store the first fully visible row and by refreshList to scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item while it is in the menu, or null. startRefreshAnimation and
	 * stopRefreshAnimation swap its action view.
	 */
	private MenuItem refreshItem;

	// These fields store state to be used during initialization
	private boolean startProgressWhenReady;
	/**
	 * Read by onCreateOptionsMenu to keep or remove the refresh item; it is set only for
	 * expandable playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/** Whether the track info dialog is showing */
	boolean showingTrackInfo;

	/** The playlist to play and save. */
	private Playlist playlist;

	private CacheLoader cacheBinder;

	/**
	 * The bar used to seek within a track.  Null if the layout has none.
	 */
	private SeekBar seekBar;

	/** The label showing the playback time. */
	private TextView currentTimeView;

	/** The label showing the current track or state of the track. */
	private TextView trackTitleView;

	/** The media-control buttons */
	private ImageButton playButton, pauseButton, stopButton;

	/** Resource of the station name used for sharing.  -1 if not yet looked up. */
	int stationNameRes = -1;

	/**
	 * Sound request code (1 ringtone, 2 notification sound, 3 alarm sound) kept while a permission
	 * dialog or the write settings screen is open; -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist position the pending sound request applies to; cleared to -1 together with
	 * pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;

	/** The player type chosen in the preferences */
	private PlayerType playerType = PlayerType.STREAM;

	/** Used to show status messages. */
	private Toast toast = null;

	/** The color applied to the player controls. */
	private int toolbarColor = -536870913;

	/**
	 * Accent color computed in applyToolbarTheme; it equals toolbarColor when the theme has no
	 * toolbar_theme attribute.
	 */
	private int toolbarTint = -536870913;

	/** Whether or not the audio service is bound. */
	private boolean serviceBound = false;

	/** Used to prevent attempting to bind the service twice */
	private boolean serviceBinding = false;

	/** Can only set as a ringtone if this is true */
	private boolean ringtoneAllowed = false;

	/** Can only set as a notification if this is true. */
	private boolean notificationAllowed = false;

	/** Can only set as an alarm if this is true. */
	private boolean alarmAllowed = false;

	/** Can only share if this is true. */
	private boolean shareAllowed = true;

	/** If this is true, display the share action in the menu */
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blink tick; the label is made visible when the flag was true, so it
	 * alternates between shown and hidden.
	 */
	boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so runnables posted to it from task callbacks run
	 * on that thread's looper and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/** Last display rotation. */
	private int lastRotation = -1;

	/** Track to play once the audio service and the playlist are ready.  -1 for none. */
	private int autoPlayTrack = -1;

	/** Called when the audio service connection changes state. */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the binder's serviceRef; the later steps still
			// check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update display state in case we bound to the service after it started playing
			updatePlaybackUi();
			// A Paused broadcast may have been sent before this binding existed, so a paused track
			// of this playlist starts the blinking here.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				// Check if the service already has a playlist, and use that instead
				Playlist externalPlaylist = audioService.getPlaylist();
				if (externalPlaylist != null && externalPlaylist.size() != 0) {
					// When the service plays a list with the same identity, its instance replaces
					// the local one so the selection and state it holds are shown; a different
					// non-empty list is left in the service untouched.
					if (playlist.isSameAs(externalPlaylist)) {
						// Use the service's playlist instead of the local one
						playlist = externalPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(externalPlaylist);
					}
				} else {
					// A service with no playlist or an empty one is given the local playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of this playlist is not restarted. Example:
				// autoPlayTrack 2 and a stopped service play track 2; in both branches the flags
				// are cleared whether or not a track was started.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/** Service connection for the audio cache */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is selected first and this activity's own cache file is merged
			// into it afterwards, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio107527_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinder = null;
		}
	};

	/** Used to blink the current time while the player is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the progress bar and the time label with the current playback time. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run reads the position and reposts itself after 1000 ms only while the service
			// is playing, so the loop ends by itself on pause or stop; onStop also removes pending
			// runs from both views.
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// A position of -1 means the service has none; the bar then gets -1 and the
					// label shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// Update no more than once per second.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// Otherwise, only update the time label.
					int currentTime = audioService.getPosition();
					// Same position handling as above, for layouts without a seek bar.
					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						setCurrentTimeText("0:00");
					}

					// Update no more than once per second.
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** Name of the analytics event category */
	private static String getEventName() {
		// Always gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.fenvanix.moscow.R.string.Radio107527_activity_title);

		// Inflate the player controls into the view stub.
		ViewStub stub = (ViewStub) findViewById(com.fenvanix.moscow.R.id.music_controls);
		// Without a stub of this id nothing is inflated here, and the findViewById calls below may
		// find the controls in the main layout or return null.
		if (stub != null) {
			stub.setLayoutResource(com.fenvanix.moscow.R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up controls
		if (playButton == null) playButton = (ImageButton) findViewById(com.fenvanix.moscow.R.id.play);
		// Each button is looked up once and wired to onClick; a missing button is skipped, and
		// updateControls tries the lookup again later.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.fenvanix.moscow.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(com.fenvanix.moscow.R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Next hook up the recycler
		recyclerView = (RecyclerView) findViewById(com.fenvanix.moscow.R.id.recycler);
		// The rows are given a vertical LinearLayoutManager that savePlaybackState and refreshList
		// also use.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station name is resolved once; -1 marks that it was not looked up yet, and it is
		// used for sharing when nothing better is known.
		if (stationNameRes == -1) stationNameRes = StationNames.getDefaultId(this);

		final Intent intent = getIntent();
		boolean autoPlayIntent = false;
		boolean trackInfoPending = false;
		// After a recreation the dialog and status fields come back from the bundle under the keys
		// onSaveInstanceState writes; trackInfoPending records that a track info dialog, or its
		// loading, is being restored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a first creation, so rotating the screen
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayIntent = intent.getBooleanExtra("fromNotification", false);
		}

		// Track 0 is auto-played only on a first creation that did not come from the notification.
		// Example: a fresh launch sets autoPlayPending true, and a launch with fromNotification
		// true leaves it false.
		autoPlayPending = (savedInstanceState == null && !autoPlayIntent);

		// While the playlist manager is not loading or expanding, this decides between loading a saved list
		// (expandable tracks) and building one from the bundled arrays.
		if (!Radio107527_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the playlist manager is idle, the bundled arrays decide whether the list is
			// loaded through the manager or built here at once.
			playlistExpandable = Playlist.isExpandable(this,
					com.fenvanix.moscow.R.array.Radio107527_track_types,
					com.fenvanix.moscow.R.array.Radio107527_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While a track info dialog is shown or being restored a maximum age of 0 is
				// passed, otherwise 86,400,000 ms (24 hours). The manager answers through
				// PlaylistManagerReceiver.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The list is bundled entirely, so build it from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio107527/radio_playlist_480849_504518_107527";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
						com.fenvanix.moscow.R.array.Radio107527_track_files,
						com.fenvanix.moscow.R.array.Radio107527_track_titles,
						com.fenvanix.moscow.R.array.Radio107527_track_descriptions,
						com.fenvanix.moscow.R.array.Radio107527_track_types);
				// The class name is used as the playlist id, as in expandPlaylist, so the bundled
				// and the expanded list carry the same id.
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// refreshList sets the adapter at once; if the service is not bound yet,
				// onServiceConnected later consumes the auto-play flags.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is already busy, the loading is left to it
				// and its broadcast will deliver the playlist.
				playlistExpandable = Playlist.isExpandable(this,
						com.fenvanix.moscow.R.array.Radio107527_track_types,
						com.fenvanix.moscow.R.array.Radio107527_track_files);
				// On a fresh start with the manager already busy, only the refresh action's
				// visibility is decided here.
				needRefreshAction = playlistExpandable;
			}
			// During an expansion the spinner starts now, or is deferred through
			// startProgressWhenReady until the menu exists.
			if (Radio107527_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the audio stream to use the music channel instead of the ringtone one
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A content ad is loaded into its layout now, and onDelayedAdLoad loads it again later.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.moscow.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only when a default display is available; otherwise
		// lastRotation stays -1.
		if (display != null) lastRotation = display.getRotation();

		// Apply the colors of the toolbar theme
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.fenvanix.moscow.R.string.Radio107527_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.fenvanix.moscow.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(com.fenvanix.moscow.R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is reset in onPause, so it is true only between this call and the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every value written here is read back in onCreate under the same key, so the two methods
		// must keep their keys in step.
		super.onSaveInstanceState(outState);
		// The item is saved only while its info is still loading, so onCreate can restart the
		// load.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog view exists; without the key,
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed: the framework calls this once per id and then onPrepareDialog
		// before each showing, until removeDialog discards the dialog.
		switch (id) {
		case ALERT_TRACK_INFO: {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog can fill its sections and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = layoutInflater.inflate(com.fenvanix.moscow.R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both ways of closing clear showingTrackInfo, so a later recreation does not
					// open the dialog again.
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
		}
		case ALERT_LOADING_STREAM_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.fenvanix.moscow.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling aborts the running info task and removes the dialog, so the next request
			// builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(ALERT_LOADING_STREAM_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.moscow.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running info task is cancelled and the track info item and service reference
		// cleared; the service itself was already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.fenvanix.moscow.R.menu.radio_list_options_menu, menu);

		// When shareMenuVisible is set the share item is forced into the toolbar with the share
		// icon; otherwise it is removed from the menu.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a refresh that started before the
		// menu existed shows its spinner now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds a string describing the given item for sharing.
	 * 
	 * @param item  The item
	 * 
	 * @return The "listening to" text for the item
	 */
	private String describeItem(AudioItem item) {
		// Example: title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)". A
		// shareable URI is then appended after a space. Without a title, only the URI is used. A
		// non-empty result is wrapped in listening_to; an empty one is returned as it is.
		String description = "";
		// Example: title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)";
		// artist "A" and album "B" without a year give "Song (A, B)".
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) title = title + ", " + album;
						if (hasYear) title += ", " + year;
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title = title + ")";
				}
				// hasUrl decides whether the URI is appended after the decorated title, separated
				// by a space.
				if (item.hasUrl()) {
					String uri = item.uri;
					if (title.length() > 0) title += " ";
					title += uri;
				}
				description = title;
			} else {
				// Without a title only the URI is used, and a missing or empty URI leaves the
				// description empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return description.length() > 0 ? getString(com.fenvanix.moscow.R.string.listening_to, description) : "";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// Always reports that there is no current track, whatever the player state is.
		case R.id.goto_current_track: {
			Toast.makeText(this, com.fenvanix.moscow.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// Save this or we may play the wrong track
			savePlaybackState();
			// The manager rebuilds the list from the resources and replies with PLAYLIST_EXPANDED,
			// which replaces the playlist and stops the spinner.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		// The repeat items are handled only while a playlist exists; without one they fall through
		// to the superclass.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
			String currentText = "";

			// With a track in the service, the text comes from its now-playing text unless that
			// equals no_track, followed by the current item's URI. Example: now-playing "Song" and
			// URI u give listening_to with "Song", a space and u.
			if (audioService != null && audioService.hasTrack()) {
				// Get the displayed text and append the URL if appropriate
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					if (!nowPlayingText.equals(getString(com.fenvanix.moscow.R.string.no_track))) {
						currentText = getString(com.fenvanix.moscow.R.string.listening_to, nowPlayingText);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (currentText.length() > 0) currentText += " ";
					currentText = currentText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				currentText = describeItem(currentItem);
			}

			// If there is no text, use the station name
			String preGeneratedText = currentText.length() == 0
					? getString(com.fenvanix.moscow.R.string.listening_to,
							StationNames.getName(this, stationNameRes))
							: currentText;

			// The text is handed to any activity that accepts plain text through ACTION_SEND.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, preGeneratedText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		// The shuffle items leave handled false, so after the mode is changed the superclass also
		// receives the item and its result is returned.
		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				// Stop is sent as an intent with the service's own stop action and class rather
				// than as a direct call.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// item ids carry the track position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, com.fenvanix.moscow.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.fenvanix.moscow.R.string.audio_context_menu_title);
			}
			// The ringtone action is offered only when the device reports a phone type other than
			// none.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, com.fenvanix.moscow.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, com.fenvanix.moscow.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, com.fenvanix.moscow.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, com.fenvanix.moscow.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 has no track position, so it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The selected item is stored and the loading dialog shown; onPrepareDialog then starts
		// the matching info task for that item.
		if (groupId == 6) {
			// Show the track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					trackInfoItem = selected;
					showDialog(ALERT_LOADING_STREAM_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		// When the app may not yet write system settings, which is checked on Android M and later,
		// the settings screen is requested first and onActivityResult continues with the storage
		// permission.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		}
		// The share text falls back to the station name when the item gives no description.
		case 4: {
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String description = describeItem(selected);
						String text = description.length() == 0
								? getString(com.fenvanix.moscow.R.string.listening_to,
										StationNames.getName(this, stationNameRes))
										: description;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, com.fenvanix.moscow.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.fenvanix.moscow.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;
		}
		case 11: {
			// Download the track, then play it
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					// Both PendingIntents below get their own code from IdGenerator. With
					// flags 0, Android hands back an existing PendingIntent whose intent and
					// request code match, and it keeps that intent's old extras. A shared code
					// could therefore start an earlier track index.
					int requestCode = IdGenerator.next();
					// The playlist is copied to a local before the intents are built, so its id is
					// taken from the list the item came from.
					Playlist currentPlaylist = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
							Radio107527_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
					}
					// A pending intent that loads the saved playlist file is attached to the play
					// intent.
					Intent loadIntent = Radio107527_PlaylistManager.buildLoadIntent(this,
							"Radio107527_playlist.json");
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay == null) {
						Toast.makeText(this,
								com.fenvanix.moscow.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound, the download starts directly with the play
					// intent to fire afterwards; otherwise the cache service is started with the
					// URI, the autoplay flag and the same pending intent as extras.
					if (cacheService != null) {
						cacheService.startDownload(selected.uri, false, true, pendingPlay);
					} else {
						Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingPlay);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		}
		// Downloads without playing; like the previous case it accepts only downloadable items
		// that are not live streams.
		case 12: {
			// Download the track
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(selected.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", selected.uri);
					downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; without it nothing happens, yet the item is
		// still reported as handled.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					cacheService.cancelDownload(selected.uri);
					return true;
				}
			}
			return true;
		}
		case 14:
		case 15: {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current track.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Resets the saved position of the track to 0. For the service's current track the
				// player is rewound as well. For any other track the reset needs the bound cache
				// service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// For the service's current track the player is rewound and auto-start turned
					// off before the saved position is reset.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUrl(itemId), 0);
					changed = true;
				}
				// The list is redrawn only when a position was actually reset.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: {
			// Delete the downloaded track
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(selected.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", selected.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This also runs when a dialog open before a recreation is shown again, so the loading
		// case may start a task again for a restored trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case ALERT_TRACK_INFO:
			// Each optional section (artist, album, year, the shoutcast text, description) shows
			// its heading, line and text only for a non-empty value and hides all three otherwise;
			// an empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {

				// Set the title text
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
									: getString(com.fenvanix.moscow.R.string.track_has_no_title));
				}

				// Set the artist heading and text
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Set the album heading and text
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Set the year heading and text
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Set the shoutcast heading and text
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Set the description heading and text
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting lets the dialog lay out its content before the saved offset
							// is applied.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case ALERT_LOADING_STREAM_INFO: {
			// A final local keeps the task callbacks on the item this dialog was prepared for,
			// even if trackInfoItem changes later.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream is queried only if it is not the last URL known to give no info.
					// Example: after a failed query of stream u, lastBadUrl is u and the next
					// request for u goes straight to an empty result.
					if (isNewBadUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 info) {
								// Remember streams that provide no live stream info
								if (info == null || info == TrackInfo2.empty()) {
									// The empty info object is used both for a null result and as
									// the marker passed on to showTrackInfo.
									lastBadUrl = item.uri;
									info = TrackInfo2.empty();
								}
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					} else {
						// This stream provided no info before, so don't try it again.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Files and remote tracks read their tags through an InfoCallback that clears
					// trackInfoItem and hands the result to Radio107527InfoCallback.
					this.trackInfoItem = item;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoItem = null;
							new Radio107527InfoCallback(Radio107527.this, item).onTrackInfo(info);
						}
					};

					// Asset names are resolved relative to the playlist folder when one is set.
					// Example: folder "a" and uri "t.mp3" open the asset "a/t.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetName = item.uri;
							String playlistPath = playlist != null ? playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								assetName	= playlistPath + "/" + assetName;
							}
							AssetFileDescriptor audioAssetFileDescriptor = getAssets().openFd(assetName);
							assetInfoTask.execute(audioAssetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										// Show whatever we know about the track
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}

			} else {
				// With no item to load, the progress dialog is removed by a runnable that runs
				// after onPrepareDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(ALERT_LOADING_STREAM_INFO);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fills the track info fields and shows the track info dialog.
	 * 
	 * @param item  The item
	 * @param info  The live stream info, or null if there is none
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing the task and item first marks the load as finished, so onSaveInstanceState no
		// longer stores the item for reloading.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Results may be delivered from a task callback; posting runs the dialog and field
			// changes on the handler's thread.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(ALERT_LOADING_STREAM_INFO);

					String shoutcast;

					// Example: song title "X" on the item "Station" gives the title "Station", two
					// line separators, then "X"; an empty song title keeps only the item title.
					// The status line reads online when status is non-zero.
					if (info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");

						String favTitle = info.getSongTitle();
						trackInfoTitle = favTitle.length() > 0 ? item.title + nl + nl + favTitle : item.title;

						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					// Remember the fields
					trackInfoShoutcast = shoutcast;
					// Stream info carries no artist, album or year, so those sections are emptied
					// and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ALERT_TRACK_INFO);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Shows a dialog asking the user to confirm.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing with back goes to the cancel listener.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and current track even if the activity is not
		// resumed again.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		// After the superclass, an expandable playlist is saved unless the manager is saving or
		// expanding, then the sync task, the service binding, the receivers and the UI timers are
		// stopped in turn.
		super.onStop();

		// Save the playlist if it was loaded by the playlist manager.
		if (playlistExpandable && !Radio107527_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound || serviceBinding) {
			// serviceBinding also counts, because bindService has already registered the
			// connection even if onServiceConnected has not arrived.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled so that onStart can register a fresh one.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and progress updates stop here; the service connection restarts them.
		if (blinker != null) blinker.stop();
		// The blinking and the progress updates stop here; a later onServiceConnected or Playing
		// broadcast starts them again.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

		// Dropping the cached views makes setTrackTitle look the title up again; the seek bar is
		// looked up again only on a Stopped broadcast.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private void setTrackTitle(String newText) {
		// Keep a copy because the view can be null
		statusText = newText;
		// The view is looked up lazily, so a title set before the controls exist is kept in
		// statusText and applied later.
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(newText);
	}

	/**
	 * Plays track at index. Interrupts playback if player is active.
	 * 
	 * @param index	The index
	 */
	private void playTrack(int index) {
		// The local current index is set first, even without a service, so the list highlights the
		// choice.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem select = adapter == null ? null : adapter.getItem(index);
		if (select != null) {
			// Without a bound service the click only moves the local selection.
			if (audioService == null) return;

			// The service is given the whole playlist and the index in the intent, and it plays
			// the entry at that index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio107527.this, audioService.getClass());
			intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi set the title again, since it
			// does so only when trackTitleView is null.
			trackTitleView = null;
			// Binding with the play intent when not yet bound makes the connection callback
			// refresh the UI once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Receives audio service state broadcasts and updates the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore all events that don't correspond to the current playlist.
			if (!isPlaylistPlaying()) return;

			// Every state change below is followed by a redraw of the list so the rows show the
			// new state.
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact enum name; a missing extra or an unknown name throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing: {
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

					updateControls(true);

					if (blinker != null && currentTimeView != null) { 
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Preparing resets the bar and label to zero and stops any blinking before the
					// new track starts.
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					// The seek bar is looked up again here because onStop dropped the cached
					// reference.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updateControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop(); 
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows no_track.
					if (statusText != null
							&& !statusText.equals(getString(com.fenvanix.moscow.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updateControls(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused: {
					updateControls(false);
					if (blinker != null) blinker.start();
					break;
				}
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek broadcasts carry the position in the same units the bar uses; the label is
				// formatted from it.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// Otherwise, only update the time label.
					int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				if (newText != null && newText.length() != 0) {
					// While stopped, the title shown, such as an error message, is kept unless it
					// is no_track. Empty or missing text becomes no_track.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.fenvanix.moscow.R.string.no_track))) {
						// The stopped state keeps the shown status instead of the new text, so an
						// earlier error message is not overwritten.
						newText = statusText;
					}
				} else {
					// Empty or missing text is shown as no_track.
					newText = getString(com.fenvanix.moscow.R.string.no_track);
				}
				setTrackTitle(newText);
			} else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Receives the broadcasts of {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives cache item state broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files and
	 * the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; every step reads the activity's fields through this
		 * reference.
		 */
		Radio107527 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs in the background. For each tracked item, one marked available whose file is
			// missing or with caching off becomes unavailable; a DOWNLOADED item that is not
			// available becomes available if its file exists and is reset to NONE otherwise.
			boolean updateAdapter = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheAvailable();
				boolean precacheNext = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no item counts as current.
					AudioItem audioItem = serviceHasPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);
							if (activity.cacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.available) {
									boolean diskFileExists = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!diskFileExists) {
										activity.cacheService.setAvailable(fileName, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean diskFileExists = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (diskFileExists) {
										activity.cacheService.setAvailable(fileName, true);
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded at once when the policy allows it;
								// PLAYING or STREAMING marks on anything other than the service's
								// current item become STOPPED.
								if (precacheNext && cacheState == CacheItem.CacheState.QUEUED) {
									// Start caching queued items right away.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
											// Only downloadable items that are not live streams
											// are started.
											activity.cacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!serviceHasPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										updateAdapter = true;
									}
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged while stopped.
							if (serviceHasPlaylist && isCurrentItem) {
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									// Leave the state alone while the service is stopped.
									continue;
								}
								activity.cacheService.setStatus(fileName, newState);
								updateAdapter = true;
							}
						}
					}
				} else {
					// Without the audio service, only check the cached files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.cacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.available) {
									boolean diskFileExists = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!diskFileExists) {
										activity.cacheService.setAvailable(fileName, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean diskFileExists = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (diskFileExists) {
										activity.cacheService.setAvailable(fileName, true);
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
							}
						}
					}
				}
			}

			// True whenever any cache state was changed, so onPostExecute redraws the list.
			return new Boolean(updateAdapter);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The redraw is skipped after a cancellation, which onStop requests.
			if (!this.isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Sets the current time string in the player.
	 */
	private void setCurrentTimeText(String timeText) {
		// The label is looked up lazily because onStop and restarts can leave the reference null.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Updates the playback UI if the audio service plays this activity's playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying()) {
			return;
		}

		// The title is set only when no title view is cached, so playTrack clears that reference
		// to force an update.
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentTime = audioService.getPosition();
			if (currentTime != -1) {
				setCurrentTimeText(TimeFormatter.format(currentTime));
			} else {
				setCurrentTimeText("0:00");
			}

			// The progress loop starts one second from now only while playing; from then on each
			// run reposts itself.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}

		updateControls(audioService.isPlaying());
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from the per-activity file getPreferences returns for
		// the list position.
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence: the saved PLAYLIST_MODE, then the local playlist's mode, then the service's,
		// then SEQUENTIAL. An unknown saved name makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode m = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (m == null) {
			if (playlist != null) {
				m = playlist.shuffleMode;
			} else if (audioService != null) {
				m = audioService.getShuffleMode();
			} else {
				m = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return m;
	}

	private boolean isPlaylistPlaying() {
		// True only when both exist and the service's list has the same identity as the local one.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Saves the list position, the player state and the current track index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example with an empty list, and 0 is
			// saved instead.
			if (position == -1) position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current index are stored with the list position in
						// this activity's own preferences; refreshList reads listIndex back.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before the method returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Shows the playlist in the list and starts a pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, com.fenvanix.moscow.R.layout.audio_list_row_radio107527));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last view position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play runs here only when the service is already bound; otherwise onServiceConnected
		// handles the same flags. An explicit track takes precedence over track 0.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending request nothing else happens and the flag stays as it is.
				if (!autoPlayPending) return;
				boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service needs the playlist or the track will never be played.
				audioService.setPlaylist(playlist);
				// The player type is set before the intent is sent, as on the other play paths.
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index sent is the local current index, or 0 without a playlist.
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist; otherwise only
			// the local selection moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.fenvanix.moscow.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.fenvanix.moscow.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvanix.moscow.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvanix.moscow.R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			switch (repeatMode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvanix.moscow.R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvanix.moscow.R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvanix.moscow.R.string.repeat_is_off));
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Applies the control color to the player controls.
	 * 
	 * @param toolbarColor  The color to apply, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarTheme(int toolbarColor) {
		// With -1 and no toolbar theme attribute, toolbarColor keeps its previous value.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
			}
		} else {
			this.toolbarColor = toolbarColor;
		}

		// The tint starts as the control color and is replaced by the theme's accent color when
		// the theme is present.
		toolbarTint = this.toolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), this.toolbarColor);
		}

		// Set play button color
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's shape and replaces its color with the control color.
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Set pause button color
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);         
		}

		// Set track title's text color
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(this.toolbarColor);
		}

		// Set time label's text color
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.toolbarColor);
		}

		// Set stop button color
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// grantResults can be empty when the request is interrupted, hence the length check; 0
			// is PERMISSION_GRANTED. Request code 3 maps to sound type 4.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared for every request code, including those passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns whether the app may modify the system settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Only Android M and later have this runtime check; earlier versions report true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// Checks for telephony.  Returns true if the phone type is unknown.
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		// Without a telephony service the default of true is kept.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}	

		return hasTelephony;
	}

	/** Expands the current playlist */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenvanix.moscow.Radio107527.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107527_PlaylistManager.class);
		// The manager gets a playlist built with the same path, id and modes as the one onCreate
		// builds, while the resource arrays travel as intent extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107527/radio_playlist_480849_504518_107527";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107527_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
				com.fenvanix.moscow.R.array.Radio107527_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
				com.fenvanix.moscow.R.array.Radio107527_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.fenvanix.moscow.R.array.Radio107527_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.fenvanix.moscow.R.array.Radio107527_track_types);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107527_playlist.json");
		// Asks the manager to write the result to the same JSON file that loadPlaylist reads.
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Replacing the action view with a progress layout shows the spinner; without the item,
		// startProgressWhenReady defers it to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Start it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {			
		// Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis  The maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED, on which the receiver falls back
		// to expanding.
		final Intent intent = new Intent("com.fenvanix.moscow.Radio107527.PlaylistManager.action.LOAD", null,
				Radio107527.this, Radio107527_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107527_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		final Intent intent = new Intent("com.fenvanix.moscow.Radio107527.PlaylistManager.action.SAVE", null,
				Radio107527.this, Radio107527_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107527_playlist.json");
		// The list is handed over through the manager's static current playlist, since only the
		// file name travels in the intent.
		Radio107527_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		// A swatch of -1 leaves the background alone, while the control color is still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Set the player background color.
			LinearLayout bottomLayout = (LinearLayout) findViewById(com.fenvanix.moscow.R.id.music_controls);
			if (bottomLayout != null) {
				bottomLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// A control color of -1 makes applyToolbarTheme read the color from the theme instead.
		applyToolbarTheme(controlColor);
	}

	/**
	 * Takes over the selection and the player state of the audio service's playlist when it
	 * matches the new playlist, then hands the new playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list does not match the old local one but shares the new one's
				// identity, its selection is carried over; a missing or out-of-step selection is
				// looked up in the new list by item, then by URI. Example: service index 3 holding
				// the service's current item selects 3.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int selectedTrack = servicePlaylist.getCurrentIndex();
					if (selectedTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
						AudioItem queueItem = audioService.getCurrentItem();
						if (queueItem != null) {
							selectedTrack = newPlaylist.indexOf(queueItem);
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(queueItem.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedTrack)) newPlaylist.setCurrentIndex(selectedTrack);
				}
				// Whenever the service has a list, the new one takes over the service's playback
				// state before being handed to the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Receives the broadcasts of the playlist manager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or one
				// with the old list's identity.
				boolean playlistEquals = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist externalPlaylist = Radio107527_PlaylistManager.getCurrentPlaylist();
				if (externalPlaylist != null) {
					playlist = externalPlaylist;
					// Loaded lists get repeat OFF and the saved shuffle mode, whatever they were
					// saved with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved back to the manager's file right away.
					savePlaylist();
					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track of the new list resumes blinking, as after a Paused
					// broadcast.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it from the resources.
				expandPlaylist();
			} else if ("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistEquals = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist externalPlaylist = Radio107527_PlaylistManager.getCurrentPlaylist();
				if (externalPlaylist != null) {
					playlist = externalPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after every expansion broadcast, whether or not a playlist
				// came back.
				stopRefreshAnimation();
			} else if ("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					// Only an expansion error stops the spinner; load and save errors change
					// nothing here.
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING: {
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets the repeat mode of the audio service and the playlist and saves it.
	 * 
	 * @param mode         The new repeat mode
	 * @param statusText   Optional text to show in a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		// The mode goes to the service and the local list and is saved under REPEAT_MODE in the
		// named preferences; the toast shows only for non-empty text.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Sets the shuffle mode of the playlist and the service's playlist and saves it.
	 * 
	 * @param mode         The new shuffle mode
	 * @param statusText   Optional text to show in a toast
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist externalPlaylist;
		// The service's playlist object is changed too, since it may be a different instance from
		// the local one.
		if (audioService != null) {
			externalPlaylist = audioService.getPlaylist();
		} else {
			externalPlaylist = null;
		}
		if (externalPlaylist != null) {
			externalPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private boolean isNewBadUrl(String url) {
		// Example: with lastBadUrl "u", "u" gives false, "v" gives true and null gives false.
		return (url != null && !url.equals(lastBadUrl));
	}

	private void updateControls(boolean isPlaying) {		
		// Pause shows only while playing and the service plays this playlist; otherwise play
		// shows. Example: the service playing another playlist leaves play visible here.
		boolean isIt = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(com.fenvanix.moscow.R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isIt ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.fenvanix.moscow.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isIt ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Uses the global toast to show a status message.
	 *
	 * @param statusText  The status text
	 */
	private void showToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			// One toast is reused, so a new message replaces its text instead of adding another
			// toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Returns the name of a ringtone type.
	 *
	 * @param ringtoneType  1 for ringtone, 2 for notification sound, 4 for alarm sound
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
		case 1:
			nameRes = com.fenvanix.moscow.R.string.ringtone;
			break;
		case 2:
			nameRes = com.fenvanix.moscow.R.string.notification_sound;
			break;
		case 4:
			nameRes = com.fenvanix.moscow.R.string.alarm_sound;
			break;
		default:
			// Any type other than 1, 2 or 4 throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}

	private void setAsSound(int position, int ringtoneType) {
		// Requires mounted external storage
	    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The toast names the requested sound type, taken from getRingtoneTypeName.
			Toast.makeText(this,
					getString(com.fenvanix.moscow.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	    } else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(com.fenvanix.moscow.R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();					
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Reached only for type 1, RingtoneManager.TYPE_RINGTONE, on a device without
					// telephony; notification and alarm sounds are still allowed there.
					Toast.makeText(this,
							com.fenvanix.moscow.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {				
					Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
					// The service receives the item, the playlist folder and the type; its result
					// broadcasts go to SetRingtoneReceiver.
					intentSetRingtone.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
					intentSetRingtone.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intentSetRingtone.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intentSetRingtone);
				}
			} else {
				Toast.makeText(this,
						com.fenvanix.moscow.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();			
			}
		} else {
			Toast.makeText(this,
					com.fenvanix.moscow.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the track as a sound once the storage permission is granted.
	 *
	 * @param requestCode  1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex   The index of the track
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// 0 is PERMISSION_GRANTED. Without it, a rationale dialog is shown first when the system
		// asks for one; either way the answer comes back in onRequestPermissionsResult with the
		// same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(com.fenvanix.moscow.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio107527.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		// With the permission already granted the sound is set at once, mapping request 3 to type
		// 4, and the pending values are cleared.
		switch (requestCode) {
		case 1:
			setAsSound(trackIndex, 1);
			break;
		case 2:
			setAsSound(trackIndex, 2);
			break;
		case 3:
			setAsSound(trackIndex, 4);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// OK opens the write settings screen for this package; onActivityResult checks the
		// permission again, since that screen returns no grant result.
		showConfirmDialog(getString(com.fenvanix.moscow.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenvanix.moscow"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				default: {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the write settings request is handled here; every result is also passed to the
		// superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// If we can write settings now, continue where we left off
			if (canWriteSettings()) {
				// Continues with the storage permission for the request saved before the screen
				// was opened.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are synced again: a last status of EXPANDED triggers a new
		// expansion, SAVED a reload with a 24 hour maximum age, and other statuses keep the
		// current list.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio107527_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000L);
	        }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the user player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service (but not twice).
		if (!serviceBound && !serviceBinding) {
			// Binding does not run the service's start command; BIND_AUTO_CREATE creates the
			// service if needed and the flag blocks a second bind.
			serviceBinding = true;
			Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if missing, matching the unregistering in onStop, so at
		// most one of each is active.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107527.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Refreshes the UI for a service that was already bound; a new binding does the same in
		// onServiceConnected.
		updatePlaybackUi();
	}
}
