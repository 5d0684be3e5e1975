/*
 * Plays a radio playlist through a bound AudioService and shows it in a RecyclerView with play,
 * pause and stop controls. onCreate either builds the playlist at once from resource arrays or
 * asks Radio107531_PlaylistManager to load or expand it; that answer comes back through
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the service through
 * syncServicePlaylist and redraws the list. onStart binds the playback service and registers three
 * local broadcast receivers, and onStop undoes all of it. Playback commands go to the service as
 * startService intents, and state broadcasts flow back into the buttons, elapsed time and title.
 * Context-menu actions send sound setting through a write-settings and storage-permission chain,
 * and cache actions to AudioCacheService.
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
 * The activity is its own click listener for the player controls and the item and context-menu
 * listener that PlaylistAdapter calls back into, so all list interaction ends up in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio107531 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debug = true;
	/**
	 * One checker is shared by every instance and is consulted only by isParentReachable with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Sound types handed to SetRingtoneService and to getRingtoneTypeName. Menu groups and
	 * permission request codes use 1, 2 and 3 instead, so the alarm request code 3 is translated
	 * to ALARM_SOUND_TYPE 4 before use.
	 */
	private static final int RINGTONE_SOUND_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 4;

	/**
	 * Dark swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Last text written by setTrackTitleText, even when no title view exists. It is saved across
	 * recreation and lets the receiver keep an error message on screen after playback stops.
	 */
	private String statusText;

	// Reference to the bound playback service
	private AudioService audioService;

	/**
	 * Player state change receiver
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Reference to the bound service for cache operations
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Set ringtone receiver
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Playlist manager receiver
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcast manager for every receiver. It is created in onCreate, which runs before
	 * onStart registers the receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Any running cache sync task is cancelled and dropped in onStop.
	 */
	private Radio107531.CacheSyncTask cacheTask;
	/**
	 * Root view of track info dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. It is captured on save, restored when the dialog is
	 * prepared, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of dialog 2, filled by setTrackInfoText and carried through the
	 * saved-state bundle so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info fetch is in progress. A non-null value in saved state forces a fresh
	 * playlist load in onCreate.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream that returned no stream info. Later info requests for that URI
	 * show the dialog at once with empty info instead of fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from Radio107531_PlaylistManager rather than straight from
	 * resources. It decides how onCreate loads, whether onStop saves and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification. The service connection or
	 * refreshPlaylistView, whichever acts first with both a playlist and a service, consumes it by
	 * starting track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set during a configuration-change handoff and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null before the menu exists or when the menu has
	 * no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a busy-indicator request made before the menu existed, so onCreateOptionsMenu can
	 * apply it. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is meant to be visible; cleared by its OK and cancel
	 * handlers.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader serviceCallback;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate fills it with the default station. It feeds the fallback share text when
	 * no track text is available.
	 */
	int stationNameId = -1;
	/**
	 * The sound request and track index are kept here while permission dialogs and result
	 * callbacks run; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so successive messages update its text.
	 */
	private Toast toast = null;
	/**
	 * Both colours start at the same default and are replaced by applyToolbarColors. textColor
	 * tints the control icons and the title and time text.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;

	// Is there currently a connection to the service?
	private boolean serviceBound = false;

	// Is a bind to the service in progress?
	private boolean serviceBinding = false;

	// Context Menu enable/disable flags
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * As initialised, only the share entry is offered among the sound and share groups. Selections
	 * in the ringtone, notification and alarm groups are ignored while their flag is false.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * When true the options-menu share item is pinned to the toolbar; otherwise it is removed.
	 */
	private boolean showShareAction = true;
	/**
	 * Flipped by each blink tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Handler on the thread that constructs the activity. Dialog changes from info-task results
	 * are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 if no display was found.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1. It is consumed by
	 * the first playTrack attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bind to the playback service if it is already started
	 * If the service is started and bound we can update the UI and current playlist
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get a reference to the service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update playback UI
			refreshPlaybackUi();
			// A service already paused on this playlist starts the blinking time display, the same
			// as a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Three outcomes. If the service has a non-empty playlist that is the same as ours, we
			// adopt the service's copy so both share one current index and state. If it has a
			// different non-empty playlist, it is left alone. If it has none or an empty one, ours
			// is handed over.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						// take over the service's copy of this playlist
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// The requested track plays only if the service is stopped, or paused on another
				// playlist. A service playing anything, or paused on this playlist, keeps going,
				// and the request is still consumed. The return also skips the track-0 auto-play
				// below. Example: AutoPlayTrack 2 with the service stopped plays track 2 and
				// clears both flags.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioServicePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Reached on a fresh launch that was not opened from a notification. Playback
				// starts with the first track unless the service is busy with other playback.
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioServicePlaylist))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes here; audioService keeps its reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	/**
	 * Bind to the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is selected first, and then this activity's own cache file is
			// loaded and merged in.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107531_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Dropping serviceCallback with the connection leaves no stale callback behind.
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};

	/**
	 * Blinks the elapsed time display while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick alternates the elapsed time between shown and hidden. While the view has
			// not been looked up yet, ticks do nothing.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the progress bar and the time display from the current playback position.
	 * While playback is active it re-posts itself every second.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Both branches read the service position, show "0:00" for the -1 no-position value,
			// and re-post only while the service is playing. A pause or stop therefore ends the
			// loop on its own; onStop also removes pending posts from both views.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar, only the time text is updated and the re-post goes through
				// currentTimeView instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Build the "listening to" text for a track
	 * @param audioItem the track
	 * @return the text to share
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)", keeping only the non-empty parts. Example: title
		// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album only gives "Song
		// (Alb)". When the item has a URL, " " plus the URI is appended. With no title, the URI
		// alone is used, and a null item yields "".
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A URL item gets its URI appended after a space. Example: "Song (A)" becomes
				// "Song (A) " followed by the URI.
				text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// A non-empty result goes through the listening_to format; an empty one is returned as is.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Display a toast if the string is non-null and non-empty
	 *
	 * @param text The text to display
	 */
	private void showToast(final String text) {
		// Null or empty text shows nothing. Otherwise the single cached Toast gets the new text
		// and is shown again.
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
	 * Get an activity-specific SharedPreferences instance
	 * @return   The SharedPreferences instance for this activity
	 */
	private SharedPreferences getPlayerPreferences() {
		// A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
		// the getPreferences file, which savePlaybackState uses for the list position.
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * @return the analytics activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * @return the analytics activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio107531_activity_title);
	}

	/**
	 * @return the analytics event name
	 */
	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return whether the toolbar should handle custom window color
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return true if this is a media detail activity; otherwise, false
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return true if this activity's parent is reachable; otherwise, false
	 */
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * @return true if the app should use a toolbar; otherwise, false.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the music_controls stub, the recycler and the ad layout that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sync the cache state with the playlist and the service state
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio107531 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean doRefresh = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The cache and download policies are read once for the whole pass.
				boolean cacheEnabled = CachePolicy.isCacheAvailable();
				boolean autoDownload = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service is on another playlist, the current item is the empty item,
					// so no row counts as the current track.
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentServiceItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = activity.playlist.size();

					// Cancelling the task stops the loop at the next track.
					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentServiceItem);

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// An item marked available loses that mark when caching is off or
								// its file is gone. A DOWNLOADED item that is not yet available
								// becomes available if its file exists, or otherwise falls back to
								// NONE.
								if (cacheItem.available) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setAvailable(url, false);
										doRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									doRefresh = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are downloaded only when the policy allows it, and
								// only if they are downloadable and not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Don't try to download local and live items
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									doRefresh = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the service
							// state. When the service is neither playing nor paused, continue
							// skips the row without flagging a refresh.
							if (playingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								doRefresh = true;
							}
						}
					}
				} else {
					// Without a bound playback service, only availability is reconciled; play
					// states are left untouched.
					int nTracks = activity.playlist.size();

					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							String url = playlistItem.uri;

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.available) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setAvailable(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								doRefresh = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(doRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is redrawn only when a record changed, the task was not cancelled and
			// the recycler exists.
			Boolean doRefresh = (Boolean) result;

			if (!isCancelled() && doRefresh && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Check whether a cached file exists for the supplied cache file name
	 * @param fileName the cache file name
	 * @return true if the file exists
	 */
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// path from the cache service is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change handoff is under way before the superclass builds the
		// retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Check whether the supplied URL differs from the last bad HTML URL
	 */
	private boolean isDifferentFromLastHtml(final String url) {
		// A null URL counts as not different. A live item with a null URI therefore gets the
		// empty-info dialog without a fetch.
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107531_activity_title);

		// The stub is swapped for radio_controls. With the inflated id set to NO_ID, the inflated
		// root keeps the id from its own layout. The stub is hidden if inflation returns nothing.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and wired to onClick. A layout without one of them leaves
		// that field null, and later lookups retry.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The rest of this class dereferences recyclerView without a null check, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		// improve performance if you know that changes in content do not
		// change the size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station is chosen only once, so a value already set is kept.
		if (stationNameId == -1) {
			stationNameId = StationNames.getDefaultId(this);
		}

		boolean forceRefresh;

		// forceRefresh becomes true when the track info dialog was showing or an info fetch was in
		// flight, so the playlist load below ignores the cached file age. A saved status text is
		// written straight back to the title view.
		if (savedState != null) {
			forceRefresh = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = forceRefresh;
			// These keys must stay identical to the ones written in onSaveInstanceState, or the
			// values come back null or false.
			lastBadHtml = savedState.getString("LastBad7Html");
			gettingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				forceRefresh = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			forceRefresh = false;
		}

		// auto-play only on a fresh launch that is not from a notification
		boolean fromNotification;

		Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity ignores the AutoPlayTrack extra, so a rotation does not restart
			// playback.
			autoPlayTrack = (savedState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a fresh launch with fromNotification false leaves autoPlayPending true, so
		// track 0 starts once the service binds, unless the service is busy.
		autoPlayPending = (savedState == null) && !fromNotification;

		// While the manager is idle, the playlist is either requested from it, or built here from
		// the resource arrays and shown at once. When the manager is already loading or expanding,
		// its broadcast will deliver the playlist instead.
		if (!Radio107531_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107531_track_types, R.array.Radio107531_track_files);

			// create our custom playlist
			if (playlistExpandable) {
				needRefreshAction = true;
				// The usual maximum age is 86400000 ms, which is 24 hours. A recreation that was
				// showing or fetching track info passes 0 instead.
				loadPlaylist((!showingTrackInfo && !forceRefresh) ? 86400000L : 0L);
			} else {
				// The resource-backed playlist is built synchronously, with shuffle from
				// getPlaylistMode and repeat off. The class name serves as its id.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio107531/radio_playlist_480849_504518_107531";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
						R.array.Radio107531_track_files,
						R.array.Radio107531_track_titles,
						R.array.Radio107531_track_descriptions,
						R.array.Radio107531_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh launch the expandable flag is recomputed so the refresh action matches. A
			// running expansion immediately shows the busy indicator.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107531_track_types, R.array.Radio107531_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107531_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded if a display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// apply the default toolbar colors
		applyToolbarColors(-1);
	}

	/**
	 * Set the text of the current time view
	 * @param timeText the time string
	 */
	private void setCurrentTimeText(String timeText) {
		// The view is looked up lazily and then cached. onStop keeps this reference, unlike the
		// title view and seek bar.
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Set the text of the track status view
	 * @param trackTitle text to show
	 */
	private void setTrackTitleText(String trackTitle) {
		// statusText is stored before the view lookup, so saved state and error retention see the
		// text even when no title view exists.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Update the play and pause buttons
	 * @param isPlaying whether playback is active
	 */
	private void updateControlButtons(boolean isPlaying) {
		// The pause button shows only while playback is active on this playlist. Otherwise play
		// shows, including while the service plays some other playlist. Exactly one of the two is
		// visible when both exist.
		boolean thisIsPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager service. A playlist carrying the
	 * current shuffle, repeat-off and id settings is placed with setLastPlaylist, and the intent
	 * carries the resource ids and file name. SAVE_AFTER_EXPANDING asks the manager to also write
	 * the result, which arrives as PLAYLIST_EXPANDED. The busy indicator is shown meanwhile.
	 */
	private void expandPlaylist() {
		// update the playlist in a service intent
		final Intent updateIntent = new Intent(
				"com.fenvanix.moscow.Radio107531.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107531_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio107531/radio_playlist_480849_504518_107531";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();

		Radio107531_PlaylistManager.setLastPlaylist(playlistExpander.build());

		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio107531_track_files);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio107531_track_titles);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio107531_track_descriptions);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio107531_track_types);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107531_playlist.json");
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(updateIntent);
		updateRefreshItem();
	}

	/**
	 * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// update the playlist in a service intent
		final Intent updateIntent = new Intent(
				"com.fenvanix.moscow.Radio107531.PlaylistManager.action.LOAD", null,
				this, Radio107531_PlaylistManager.class);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107531_playlist.json");
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(updateIntent);
	}

	/**
	 * The playlist to save travels through setLastPlaylist, not the intent; only the file name is
	 * an extra. It must be set before startService.
	 */
	private void savePlaylistFile() {
		// save the playlist in a service intent
		final Intent updateIntent = new Intent(
				"com.fenvanix.moscow.Radio107531.PlaylistManager.action.SAVE", null,
				this, Radio107531_PlaylistManager.class);
		updateIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107531_playlist.json");
		Radio107531_PlaylistManager.setLastPlaylist(playlist);
		startService(updateIntent);
	}

	/**
	 * Get the playlist mode
	 * @return the mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored preference wins. Then come the playlist's own mode, the service's mode, and
		// finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode newMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (newMode == null) {
			// first check the playlist
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			newMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return newMode;
	}

	/**
	 * Set the shuffle mode and remember it in the preferences
	 * @param mode the new mode
	 * @param message optional text to show in a toast
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Both the local and the service playlist objects get the mode, and they may be the same
		// object. commit writes the preference synchronously, before the toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Set the repeat mode and remember it in the preferences
	 * @param mode the new mode
	 * @param message optional text to show in a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told through its setter, the local playlist field is updated, and
		// REPEAT_MODE is persisted. A null or empty message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Stores the first fully visible row, with NO_POSITION stored as 0, for refreshPlaylistView to
	 * scroll back to. Playback state and current index are stored only while a playlist exists,
	 * and nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * The adapter is created once and then only has its playlist swapped, and the list scrolls to
	 * the saved row. With both a playlist and a service, the same auto-play rule as the connection
	 * callback applies: a pending track or track 0 plays only if the service is stopped, or paused
	 * on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107531));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the last saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingTargetPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingTargetPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing is pending, so the flags are left as they are.
				if (!autoPlayPending) {
					return;
				}
				boolean playingTargetPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingTargetPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Return whether this playlist is currently playing
	 * @return true if this playlist is active
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Check whether we can write settings using the most modern method available
	 * @return true if we can write settings; false if not
	 */
	private boolean canWriteSettings() {
		// Before API 23 no runtime grant exists for system settings, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Check if the device has telephony
	 * @return true if telephony is present
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Set the ringtone/notification/alarm once storage permission is granted
	 * @param requestType the request code of the sound type (1 ringtone, 2 notification, 3 alarm)
	 * @param position the index position of the track in the playlist
	 */
	private void setRingtoneWithPermission(final int requestType, final int position) {
		// Records the request, then makes sure the storage permission is granted. Without it,
		// either a rationale dialog or a direct request goes out, with requestType as the request
		// code, and onRequestPermissionsResult finishes the job. With it, request type 1, 2 or 3
		// is mapped to sound type 1, 2 or 4; for example 3 becomes ALARM_SOUND_TYPE. The pending
		// values are cleared afterwards.
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read at click time, so it still holds the
										// requestType stored above.
										ActivityCompat.requestPermissions(Radio107531.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}
		switch (requestType) {
			case 1:
				setRingtoneFromTrack(position, RINGTONE_SOUND_TYPE);
				break;
			case 2:
				setRingtoneFromTrack(position, NOTIFICATION_SOUND_TYPE);
				break;
			case 3:
				setRingtoneFromTrack(position, ALARM_SOUND_TYPE);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Set the track at the supplied index as a ringtone, notification or alarm sound
	 * @param position playlist position of the track you want
	 * @param ringtoneType what type of ringtone you want to set
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		// Checks run in a fixed order: external storage mounted, playlist present, valid index
		// with an item, not a live stream, and telephony present when a ringtone is requested.
		// Each failure shows its own toast. On success SetRingtoneService does the work and
		// reports back by broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RINGTONE_SOUND_TYPE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// do the set in the background
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Get a human-readable string for the ringtone type constant
	 * @param ringtoneType the ringtone type to get the name for
	 * @return the human-readable text for the type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three sound-type constants are accepted. Any other value, including the request
		// code 3, throws IllegalArgumentException.
		int typeNameResource;

		switch (ringtoneType) {
			case RINGTONE_SOUND_TYPE:
				typeNameResource = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND_TYPE:
				typeNameResource = R.string.notification_sound;
				break;
			case ALARM_SOUND_TYPE:
				typeNameResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameResource);
	}

	/**
	 * Update the playlist refresh action item to show busy
	 */
	private void updateRefreshItem() {
		// With the menu item present, its spinner view is shown at once. Otherwise
		// progressWhenReady records the request for onCreateOptionsMenu.
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Hide the playlist refresh action item progress indicator
	 */
	private void hideRefreshItem() {
		// Clears the pending flag as well, so a later menu creation shows no spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Update the playback UI from the bound service
	 */
	private void refreshPlaybackUi() {
		// Acts only while the service plays this playlist. The title is rewritten only when the
		// cached title view is null, as after onStop or playTrack. The one-second progress loop
		// starts when playback is running.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Guarded so a missing timer is ignored.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The time is forced visible again, so a stop during a hidden blink phase does not leave it
	 * blank. Nothing happens before the time view exists.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar, looked up again if onStop dropped it, and shows "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hand the supplied playlist to the service, keeping the service's current track and state
	 * @param newPlaylist the playlist to hand over
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service without disturbing its playback. If the service
		// playlist does not match the field playlist, it must be the same as newPlaylist, or the
		// method returns and the service keeps its own. Then the service's current track is
		// located in newPlaylist: the service index when it still points at the playing item,
		// otherwise a search by item and then by URI. Example: index 4 holds X but Y plays and Y
		// is at 6, so index 6 is set. The playback state is copied before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceTrackIndex = newPlaylist.indexOf(serviceItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share okListener, which tells positive from negative by the which argument.
	 * Dismissing by back goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
		// The request codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults
		// means the request was cancelled, and then nothing is set. The pending values are cleared
		// on every path, including codes passed to super.
		switch (requestType) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RINGTONE_SOUND_TYPE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, ALARM_SOUND_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// When writing is now allowed, the stored request resumes through the storage-permission
		// step. Otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reloaded from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while one is pending or connected. BIND_AUTO_CREATE
		// creates the service if needed, and onStop clears both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.fenvanix.moscow.audio.action.START", null,
					this, AudioService.class);

			serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// A null receiver means it is not registered. onStop unregisters and nulls each one, so
		// every start registers a fresh set.
		if (audioServiceReceiver == null) {
			// Register audio player state receiver
			final IntentFilter stateFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");

			stateFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register set ringtone receiver
			final IntentFilter setRingtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register playlist manager receiver
			final IntentFilter playlistFilter = new IntentFilter("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Here let's update our controls if updating is needed
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key names written here must match the reads in onCreate. The dialog's scroll offset
		// is captured only while the dialog is showing and its scroll view exists.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out before the activity leaves view, unless the
		// manager is already saving or expanding it.
		if (playlistExpandable && !Radio107531_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The cache sync task is interrupted so it does not run against a stopped activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from our service
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink and progress updates stop here; the service connection restarts them.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Dropping these cached views makes refreshPlaybackUi rewrite the title after a restart,
		// and makes resetProgress look the seek bar up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. The manager's stored status picks the step:
		// EXPANDED repeats the expansion, and SAVED reloads the file with the 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio107531_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and the references dropped before the superclass tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Send the Play Intent to the audio service
	 * @param trackIndex The index of the track to play
	 */
	private void playTrack(int trackIndex) {
		// The index is set on the local playlist first, and the item is then fetched from the
		// adapter. Nothing is sent unless both that item and the service exist. When the service
		// is not bound yet, it is bound with the same intent and the connection callback refreshes
		// the UI; otherwise the UI refreshes here. recyclerView must be non-null.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// de-reference the title view so the new-track state can be seen
			trackTitleView = null;
			if (!serviceBound) {
				// Bind the service so the activity can be notified when info changes
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// update the UI to reflect the selected track
			refreshPlaybackUi();
		}
	}

	/**
	 * Handles click events for the player controls.
	 * @param view The view clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play resumes at the playlist's current index, or 0 without a playlist, after handing
			// the playlist to the service.
			if (viewId == R.id.play) {
				// start playback at the current track index
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// send an intent to create or start the service
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
							((playlist != null) ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// send an intent to pause the service
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// send an intent to stop the service
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next are service commands.
				// Otherwise only the local index moves, and the list redraws to move its
				// highlight.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						// show the highlight for the new track
						RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();
						if (listViewAdapter != null) {
							listViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						// show the highlight for the new track
						RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();
						if (listViewAdapter != null) {
							listViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one press always returns to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
				// null mode counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 *  Default listener for the click action of a playlist item
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 *  Create the context menu for a playlist item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
		// The group id encodes the action and the item id the playlist index, which
		// onContextItemSelected decodes. Group 6 is track info and is added only when an item
		// exists. Groups 1 to 3 depend on their flags, and group 1 also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles a context item selection. The id of the item is the playlist position selected
	 * @param item Description of the menu item selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the id of the item is the playlist index
		final int index = item.getItemId();
		// An id of -1 carries no playlist index and goes straight to the superclass.
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Each sound group checks its flag, then the write-settings grant. With the
					// grant, the storage-permission step follows; without it, the write-settings
					// dialog opens first.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// The share text comes from buildNowPlayingText. When that is empty, the
					// listening-to text is built from the station name instead.
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String titleToUse = buildNowPlayingText(audioItem);

								if (titleToUse.length() == 0) {
									titleToUse = getString(R.string.listening_to,
											StationNames.getName(this, stationNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, titleToUse);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is recorded and progress dialog 3 shown; onPrepareDialog
							// for dialog 3 starts the actual fetch.
							audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// Download-and-play needs a downloadable, non-live item. A fresh request
						// code from IdGenerator keeps this PendingIntent from matching an earlier
						// one. The bound cache service gets the call directly; otherwise a
						// DOWNLOAD intent carries the URI, the autoplay flag and the play intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();

							// create an intent to play the selected file when ready
							PendingIntent playIntent = getPlayIntent(requestCode, playlist, index, audioItem.title);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
											playIntent);

									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// The same download path without autoplay: direct when the cache service
						// is bound, otherwise by intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								final Intent downloadIntent = new Intent(
										"com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
										false);

								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of this playlist
					// in the service.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean deleted = false;

						// If this track is the one playing, the player is rewound before its
						// stored progress is reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUrl(index), 0);
							}
							deleted = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(index), 0);
							deleted = true;
						}
						if (deleted) {
							// show the deleted file state
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// Deleting the cached file uses the bound service or, failing that, a
							// DELETE intent with the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								final Intent deleteIntent = new Intent(
										"com.fenvanix.moscow.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
										audioItem.uri);

								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass. Every handled group returns true, even
					// when its guards let nothing happen.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package. Request
	 * code 50 brings onActivityResult back to resume the request. Declining or cancelling clears
	 * the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								settingsIntent.setData(Uri.parse("package:com.fenvanix.moscow"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Create the PendingIntent used to play a cached item when its download completes
	 *
	 * @param requestCode the request code of the PendingIntent
	 * @param playlist the playlist containing the track to be played
	 * @param trackIndex the index of the track to play
	 * @param title the track title
	 * @return the created PendingIntent
	 */
	private PendingIntent getPlayIntent(int requestCode, Playlist playlist, int trackIndex, String title) {
		// Builds the intent that plays the downloaded track. It carries the index, the player
		// type, the playlist id and manager prefix, a title when non-empty, and a nested
		// PendingIntent for reloading the playlist file, with its own fresh request code.
		final Intent serviceIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null,
				this, AudioService.class);

		serviceIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
		if (playlist != null) {
			serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
				Radio107531_PlaylistManager.getPrefix());

		if (title != null && !title.isEmpty()) {
			serviceIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
		}

		final Intent loadIntent = Radio107531_PlaylistManager.createLoadIntent(this, "Radio107531_playlist.json");
		serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

		return PendingIntent.getService(this, requestCode, serviceIntent, 0);
	}

	/**
	 * Create the dialog indicated by the supplied int
	 * @param dialogId the indicator of the dialog to show
	 * @return the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 shows track info and inflates a new trackInfoView each time it is created; its
		// OK and cancel clear showingTrackInfo. Dialog 3 is the progress dialog for an info fetch.
		switch (dialogId) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);

					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch and removes dialog 3, so the next
							// showDialog(3) builds a new one and onPrepareDialog starts a new
							// fetch. Without a running task, the cancel changes no state.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					return progressDialog;
				}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section appears only when its text is non-empty; otherwise its heading, divider and
		// text are all hidden. An empty title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineImageView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineImageView != null) {
						artistLineImageView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineImageView != null) {
						artistLineImageView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineImageView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineImageView != null) {
						albumLineImageView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineImageView != null) {
						albumLineImageView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineImageView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineImageView != null) {
						yearLineImageView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineImageView != null) {
						yearLineImageView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineImageView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineImageView != null) {
						shoutcastLineImageView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineImageView != null) {
						shoutcastLineImageView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineImageView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineImageView != null) {
						descriptionLineImageView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; a direct scrollTo would have no height to scroll in.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineImageView != null) {
						descriptionLineImageView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch depends on the item type. A live stream gets StreamInfoTask, unless its
			// URI is the remembered bad one, in which case empty info is shown at once. A packaged
			// asset gets AssetInfoTask on a descriptor from the assets. Anything else gets
			// RemoteInfoTask. With no item, dialog 3 is removed and an error toast shown.
			final AudioItem audioItem = gettingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;

						final StreamInfoTask.ResultListener taskListener = new StreamInfoTask.ResultListener() {
							@Override
							public final void onResult(TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				gettingTrackInfoItem = audioItem;

				// The callback clears the pending item before passing the info to
				// Radio107531InfoCallback.
				final InfoCallback taskListener = new InfoCallback() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						gettingTrackInfoItem = null;
						new Radio107531InfoCallback(Radio107531.this, audioItem).onTrackInfo(info);
					}
				};

				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
					infoTask = assetInfoTask;

					try {
						// if the item is not a URI, it's a path to a local file
						String uriOrLocalPathName = audioItem.uri;
						// Example: folder "f" and URI "a.mp3" open the asset "f/a.mp3". A null or
						// empty folder uses the URI as it stands.
						String folder = (playlist != null) ? playlist.folder : null;

						if (folder != null && !"".equals(folder)) {
							uriOrLocalPathName = folder + "/" + uriOrLocalPathName;
						}

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriOrLocalPathName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showToast(getString(R.string.unable_to_open_file, audioItem.title));
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
				infoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						showToast(getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	/**
	 * Opens the track info dialog for the item with any stream info available.
	 *
	 * @param item The item to describe
	 * @param trackInfo The stream info
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task state is cleared at once. The dialog swap is posted, removing dialog 3 before
		// showing dialog 2 with freshly filled text and the scroll reset to the top. A live stream
		// with null or empty info has its URI stored so it is not fetched again.
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoText(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (item.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Fill the track info fields for the dialog
	 *
	 * @param item The item to describe
	 * @param trackInfo The stream info
	 */
	private void setTrackInfoText(AudioItem item, TrackInfo2 trackInfo) {
		// With real stream info, the title gains the song after a blank line, so "Item" and "Now"
		// give "Item", an empty line, then "Now". The stream section then lists the status,
		// listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
		// cleared, so the dialog hides them, and the description comes from the item.
		String info;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");

			// A song title is appended after a blank line: "Item" and "Now" give "Item", an
			// empty line, then "Now".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + newline + newline + trackInfo.getSongTitle()
					: item.title;

			// A non-zero status reads as online and zero as offline.
			info = getString(trackInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}

		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned when enabled and removed otherwise. The refresh item is kept
		// only when needRefreshAction is set, and a busy state requested earlier is applied now.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the menu item
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is reloaded whenever the delayed ad load fires.
		super.onDelayedAdLoad();

		// Load the ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Handled items return true. Repeat items need a playlist, and the shuffle items leave
		// handled false, so in those cases the superclass also sees them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt from resources.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String titleAndUrl = "";

				// With a track loaded, the share text is built from the service's now-playing
				// text, except the no_track text, plus the item URI. Otherwise the playlist's
				// current item is used, and the station name is the final fallback.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						titleAndUrl = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (titleAndUrl.length() > 0) {
							titleAndUrl += " ";
						}
						titleAndUrl += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					titleAndUrl = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (titleAndUrl.length() == 0) {
					titleAndUrl = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, titleAndUrl);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					// send an intent to stop the service
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	private void applyToolbarColors(int newTextColor) {
		// -1 means the text colour comes from the toolbar theme's control colour; if the theme
		// attribute is missing, textColor keeps its previous value. The accent colour from the
		// same theme becomes tintColor. The play, pause and stop icons and the title and time text
		// are then tinted with textColor.
		if (newTextColor == -1) {
			int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				newTextColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, resourceId));
				textColor = newTextColor;
			}
		} else {
			textColor = newTextColor;
		}

		tintColor = textColor;
		int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, resourceId), textColor);
		}

		// Tint the controls
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarDarkColor, int textColor) {
		// A dark colour of -1 means no swatch, and the controls background stays as it is. The
		// text colour is applied either way.
		if (toolbarDarkColor != -1) {
			toolbarColor = toolbarDarkColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Receiver for set ringtone results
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
	 * Receiver for playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the service was on the old playlist, or had none, is decided before the
			// field is replaced. The loaded playlist gets repeat off and the stored shuffle mode,
			// is synced to the service, shown, and saved back to its file. The service is pointed
			// at it when it was on the old one.
			if ("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist loadedPlaylist = Radio107531_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			// A missing or stale file falls back to rebuilding from resources.
			if ("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// ensure we have a playlist
				expandPlaylist();
				return;
			}
			// Same swap as a load, minus the save, because the expand request already asked the
			// manager to save. The busy indicator is cleared whether or not a playlist arrived.
			if ("com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist expandedPlaylist = Radio107531_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			if (!"com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.moscow.Radio107531.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
				// changes the UI, by clearing the busy indicator.
				String statusCodeString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");

				if (statusCodeString != null) {
					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);

					switch (statusCode) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for audio cache broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for audio player broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

				// Each playback state sets the title, the buttons, blinking and progress. The list
				// is then redrawn so the row highlight follows the state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControlButtons(false);
						stopBlinking();
						// if no error displayed, clear title text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused:
						updateControlButtons(false);
						// blink the elapsed time
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();
				if (listViewAdapter != null) {
					listViewAdapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when it exists; the time text is always updated.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. While stopped, a status text
				// other than no_track is kept so an error message stays on screen.
				if (text != null && text.length() != 0) {
					// if we are in a error state, retain previous error message
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = statusText;
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
				return;
			}
			// Only an ERROR broadcast with a message changes the title; TRACK_CHANGED leaves it as
			// it is.
			if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

}
