/*
 * Shows a radio station's playlist in a RecyclerView through PlaylistAdapter and drives playback
 * by sending play, pause, stop, previous and next intents to AudioService, to which it stays bound
 * between onStart and onStop. The playlist is built directly from the track resource arrays, or,
 * when it is expandable, loaded, expanded and saved by Radio107521_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the play
 * and pause buttons, title, seek bar and time text in step with the service, but only while the
 * service holds a playlist equal to this one. Per-track context menus lead to a track info dialog,
 * sharing, cache downloads through AudioCacheService, and setting a track as a ringtone after the
 * write settings and storage permissions are granted. Auto play is requested in onCreate and
 * carried out once, by whichever of the service bind and the playlist being ready happens last.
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
 * Activity that shows the radio playlist and controls playback through the audio service.
 */
public class Radio107521 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; 3 is the
	 * progress dialog shown while info is fetched, 2 the finished track info dialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the kind of sound that
	 * requestStorageAndSet and onRequestPermissionsResult switch on; 50 is only the
	 * startActivityForResult code for the system write settings screen.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_TONE = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onCreateItemContextMenu puts the kind in the group id and the track
	 * index in the item id, and onContextItemSelected reads them back the same way.
	 */
	private static final int AUDIO_CONTEXT_MENU_TYPE_SET_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_TYPE_SET_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_TYPE_SET_ALARM_TONE = 3;
	private static final int AUDIO_CONTEXT_MENU_TYPE_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_TYPE_START_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_TYPE_START_DOWNLOAD_ONLY = 12;
	private static final int AUDIO_CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY_SELECTED = 15;
	private static final int AUDIO_CONTEXT_MENU_TYPE_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_TYPE_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_TYPE_RESET_POSITION = 18;
	private static final int AUDIO_CONTEXT_MENU_TYPE_DELETE_FILE = 19;

	// One day.
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * File name handed to the playlist manager for loading, saving and expanding, and used to
	 * build the reload intent for download-and-play.
	 */
	private static final String playlistFileName = "Radio107521_playlist.json";

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker featureFlags = new AndromoActivity.ParentChecker();

	/**
	 * Background color of the player strip, taken from the toolbar swatch in onToolbarSwatchReady
	 * when the swatch is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string when a stopped player decides whether to clear the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so most callers
	 * null-check it before sending intents.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection completes; the download and delete actions then fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The three receivers are registered in onStart and unregistered in onStop; a null field means
	 * not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass over the cache does not outlive the
	 * visible activity.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog; written by showTrackInfo and round-tripped through the
	 * saved instance state so a recreated dialog shows the same fields and scroll.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; it is set while the progress dialog is up and saved as a
	 * parcelable so onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata request reported an error; isNewHtml compares
	 * against it so onPrepareDialog shows that item's own fields instead of asking again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for the playlist manager path; onRestart reloads and
	 * onStop saves only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Raised on a fresh start that did not come from the notification, and cleared after the first
	 * attempt to auto play track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is retained across a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu has no refresh item, which the refresh animation helpers check.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
	 * once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK and cancel listeners and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheObserver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves the default station id; the station name is the fallback share
	 * text.
	 */
	int stationNameId = -1;
	/**
	 * A sound setting request kept across the explanation dialog, the permission prompt and the
	 * write settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and reused by showToast, so consecutive messages update one toast.
	 */
	private Toast toast = null;

	// Tint for the player controls, and the icon color derived from it.
	private int toolbarTint = -536870913;
	/**
	 * applyToolbarColor replaces this with the toolbar theme's accent color when that theme
	 * attribute resolves, else with the tint itself.
	 */
	private int accentColor = -536870913;

	/**
	 * serviceBinding is raised whenever bindService is called and is not cleared on connect, so
	 * onStart does not bind twice; onStop unbinds and resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * sharing starts allowed, the three sound settings start disallowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Phase of the pause blink; flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, which showTrackInfo and the error paths of onPrepareDialog depend on.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, captured once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track named by the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none, and it is reset after its single use.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is taken from the binder's serviceRef; the later audioService checks
			// cover a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes buttons and time as soon as the service is known; updatePlaybackUi does
			// nothing unless the service holds this playlist.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// When the service already has an equal, non-empty playlist the activity adopts the
			// service's instance, so both share one current index and state; when the service has
			// none or an empty one it is given this playlist; an unequal non-empty one is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// The service already holds this playlist; use its copy.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launching intent wins over the generic auto play, and
				// the return skips the track 0 branch. Auto play also runs from
				// refreshPlaylistView. Whichever of the bind and the playlist becomes ready last
				// starts playback, and clearing both flags keeps it to one start. As there, a
				// track plays only when the service is stopped or paused on another playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example outcomes: a stopped service gives true; paused on this same playlist
				// gives false, so a paused track is not restarted; playing anything gives false.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrackIndex >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag drops here; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects audio_cache.dat first and then calls loadAndMerge with this activity's own
			// cache file name, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107521_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The observer is dropped together with the connection.
			cacheObserver = null;
		}
	};

	// Toggles the time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick applies the current phase and then flips it, so the time view alternates
			// between shown and hidden; stopBlinking forces it visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and reposts itself after 1000 ms only while the service is
	 * playing, so the loop ends by itself once playback stops; onStop also removes pending posts
	 * from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// -1 means the service has no position; the bar still receives it and the time
					// reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// Rerun periodically while the player is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
					return;
				}
				// Without a seek bar only the time text follows the position, and the repost goes
				// to the time view.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				// Rerun periodically while the player is playing.
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Format the track title(s) for sharing.
	 * 
	 * @param item
	 *            The track, may be null.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		// For example, title "Song", album "A", no artist and year "D" give "Song (A, D)". A
		// link then adds " " and its uri. A title that is null or empty falls back to the uri
		// alone. s stays empty for a null item or an item with neither title nor uri.
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title == null) {
				title = "";
			}
			if (title.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Inside the parentheses the parts are joined with ", " in album, artist, year
				// order, skipping empty ones; for example artist "B" and year "D" alone give "Song
				// (B, D)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += albumTitle;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				s = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		// A non-empty s is wrapped in the listening_to string; an empty s is returned as is.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Make sure the application may write to external storage, and then set the track as the ringtone,
	 * notification sound or alarm tone.
	 * 
	 * @param requestCode
	 *            1 for the ringtone, 2 for the notification sound, 3 for the alarm tone.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex)
	{
		// Stored before any prompt so the dialog listeners and onRequestPermissionsResult can
		// finish or drop the request later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the storage permission the work is deferred: either an explanation dialog or the
		// system prompt comes first, and the result arrives in onRequestPermissionsResult with the
		// same request code.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// One listener serves both buttons, so which tells them apart; the positive button
				// asks for the permission with the stored request code, anything else clears the
				// request.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							ActivityCompat.requestPermissions(Radio107521.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				// Returns without acting; the sound is set later only if the user accepts and then
				// grants the permission.
				showChoiceDialog(getString(R.string.file_save_permission_request), okListener,
					cancelListener);
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// We have permission from the user. Go ahead and do the file operation.
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
		{
			setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION:
		{
			setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM_TONE:
		{
			setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
		{
			break;
		}
		}
		// Cleared here because the request finished synchronously; the deferred paths clear it in
		// the listeners or in onRequestPermissionsResult.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The maximum age travels as an extra; onCreate passes 0 while track info is showing or
		// being fetched, and one day otherwise. The reply is expected through the PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED and ERROR broadcasts PlaylistManagerReceiver listens for.
		Intent intent = new Intent("com.fenvanix.moscow.Radio107521.PlaylistManager.action.LOAD", null,
			this, Radio107521_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fill the track info fields from the audio item and the track info, and show the track info dialog.
	 * 
	 * @param item
	 *            The audio item, never null.
	 * @param info
	 *            The track info. Use TrackInfo2.empty() to show just the audio item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clears the fetch state at once, then builds the dialog text in a runnable posted to the
		// main-thread handler, so results delivered by a background task touch views only on the
		// UI thread.
		trackInfoTask = null;
		pendingItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Remove the progress dialog since we are about to show the track info.
					removeDialog(DIALOG_GET_TRACK_INFO);
					String icyText = "";
					// The info is compared by reference with TrackInfo2.empty(); with real
					// metadata the title gains the stream's song title and a status block is built
					// from the online flag, listener counts and bitrate.
					if (info != null && info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");

						String songTitle = info.getSongTitle();

						// For example, item title "Jazz" and song title "Tune" give "Jazz", two
						// line separators, then "Tune"; an empty song title leaves just the item
						// title.
						trackTitle = (songTitle.length() > 0) ? (item.title + eol + eol + songTitle)
							: item.title;

						icyText = getString(
							(info.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ eol + getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners)
							+ eol + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackTitle = item.title;
					}
					trackShoutcast = icyText;
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// three rows.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A freshly shown dialog starts at the top; only a recreated one restores a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Set the track order for this playlist and the current service playlist.
	 * 
	 * @param newOrder
	 *            Sequential or shuffle.
	 * @param message
	 *            The message to display in a toast, or null to skip the toast.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode newOrder, String message)
	{
		// The order goes to the activity playlist, to the service playlist if there is one, and to
		// the PLAYLIST_MODE preference, which getPlaylistMode reads before anything else.
		if (playlist != null) {
			playlist.shuffleMode = newOrder;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newOrder;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the playlist's repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		// The service receives the repeat mode through its own setter, then the activity playlist
		// and the REPEAT_MODE preference get it, and a non-empty message is toasted.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Display a choice dialog with the given message.
	 * 
	 * @param message
	 *            The message, never null or empty.
	 * @param okListener
	 *            The listener of both buttons, never null.
	 * @param cancelListener
	 *            The listener that will be called for the back button or tapping outside of the dialog,
	 *            never null.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, okListener);
		// Both buttons share okListener, which tells them apart by the button id it receives;
		// cancelListener covers back and outside taps.
		dialogBuilder.setNegativeButton(android.R.string.cancel, okListener);
		dialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog confirmDialog = dialogBuilder.create();
		confirmDialog.show();
	}

	/**
	 * Call this method to match the Play and Pause buttons to the play state.
	 * 
	 * @param playing
	 *            True if the track is playing, false if it is paused or stopped.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Show pause only while this playlist is the one being played.
		boolean showPause = playing && isPlayingThisPlaylist();

		// Button views are looked up lazily and cached; when both exist, one of play and pause is
		// visible and the other gone.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Return true if the cached file with the given name exists.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		// The checks short-circuit, so getFilePath is never called without a cache service or with
		// a null or empty name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Return true if the new HTML does not match the last HTML checked for use in track info.
	 * 
	 * @param html
	 *            The new HTML. Null returns false.
	 */
	private boolean isNewHtml(String html)
	{
		// A uri equal to the remembered failing one gives false; any other non-null uri gives
		// true, including when nothing has failed yet.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Ask the user to grant the write settings permission, then do the file operation.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
	{
		// Stores the request and, on OK, opens the system write settings screen for this package;
		// onActivityResult with code 50 continues to the storage step only if writing is then
		// allowed.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hand the given playlist to the service, keeping the service's current track where possible.
	 */
	private void setPlaylistFromFlag(Playlist newPlaylist)
	{
		// If the service playlist equals newPlaylist but does not match the current activity
		// playlist, the service's current track carries over: first its current index, or, when
		// that index is -1 or points at another item, the service's current item looked up in
		// newPlaylist by item and then by uri. For example, a service on index 4 whose current
		// item is found at 6 makes 6 current. An unequal service playlist returns early and keeps
		// its place.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service playlist, so the state carries over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Display a short toast with the specified message.
	 * 
	 * @param message
	 *            The short message; nothing is shown if it is null or empty.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Apply the specified tint to the controls in the player layout. -1 takes the tint from the toolbar
	 * theme.
	 */
	private void applyToolbarColor(int tint)
	{
		// With -1 the tint comes from the toolbar theme's control color, and if no toolbar theme
		// resolves, toolbarTint keeps its previous value; any other value is used as given.
		if (tint == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tint = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeResId));
				toolbarTint = tint;
			}
		} else {
			toolbarTint = tint;
		}

		// accentColor starts as the tint and is replaced by the theme's accent, derived with the
		// tint as the fallback, when the toolbar theme exists.
		accentColor = toolbarTint;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(
				ThemeUtils.obtainStyles(this, toolbarThemeResId), toolbarTint);
		}

		// Play, pause and stop get an SRC_IN color filter, so each icon keeps its shape and takes
		// the tint; the title and time views only change text color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTint);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTint);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
	 * non-live track, and phone service for the ringtone type, toasting the first failure;
	 * otherwise SetRingtoneService gets the item, the playlist folder and the type. For example, a
	 * notification sound passes on a device without telephony, while a ringtone there is refused.
	 */
	private void setAudioAsRingtone(int trackIndex, int ringtoneType)
	{
		String sdState = Environment.getExternalStorageState();
		boolean sdMounted = Environment.MEDIA_MOUNTED.equals(sdState);
		if (sdMounted)
		{
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {

					// A live stream cannot be used as a sound file.
					if (item.type.isLive()) {
						Toast
							.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {

						// A device without phone service has no ringtone to set.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {

							Intent selectRingtoneIntent = new Intent(this, SetRingtoneService.class);

							selectRingtoneIntent.putExtra(
								"com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
							selectRingtoneIntent.putExtra(
								"com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							selectRingtoneIntent.putExtra(
								"com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(selectRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Set the current time text of the audio controls.
	 */
	private void setTimeText(String current)
	{
		// The time view is looked up once and cached; onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * Make the specified track current and tell the service to play it.
	 */
	private void playTrack(int trackIndex)
	{
		// Marks the track current, takes the item from the adapter, and sends a play intent with
		// TRACK_INDEX only when both an item and a service exist; otherwise nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

				playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);

				startService(playIntent);
				// Dropping the cached title view makes the next updatePlaybackUi take the title
				// from the service again.
				trackTitleView = null;

				// Before the first connect, binding with the play intent lets onServiceConnected
				// refresh the UI; once bound the refresh happens here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is kept in statusText even when the view is missing, so it still reaches the
		// saved instance state.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns OFF, which PlaylistManagerReceiver applies to every playlist it loads or expands.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Get the name of the ringtone type.
	 * 
	 * @param ringtoneType
	 *            RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 * 
	 * @return The ringtone type, never null or empty.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			// Any other type throws; requestStorageAndSet and onRequestPermissionsResult map
			// request codes 1 to 3 onto the three RingtoneManager types before calling here.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private static String getAnalyticsEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// Publishes a skeleton playlist with the current order and repeat OFF through
		// setLoadedPlaylist, then passes the four track resource array ids and asks the manager to
		// save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.fenvanix.moscow.Radio107521.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio107521_PlaylistManager.class);
		Playlist.PlaylistExpander audioExpander = new Playlist.PlaylistExpander(this);
		audioExpander.path = "Radio107521/radio_playlist_480849_504518_107521";
		audioExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		audioExpander.shuffleMode = getPlaylistMode();
		audioExpander.repeatMode = Playlist.RepeatMode.OFF;
		audioExpander.id = getClass().getName();
		Radio107521_PlaylistManager.setLoadedPlaylist(audioExpander.build());
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio107521_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio107521_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio107521_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio107521_track_types);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Show the playlist in the list, restore the list position, and start auto play if it is pending.
	 */
	private void refreshPlaylistView()
	{
		// Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
		// list position stored by savePlaybackState.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio107521));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Playback starts only when the service is stopped, or is paused on another playlist
			// (&& binds tighter than ||). Reopening the activity therefore does not restart a
			// track that is already playing. The bind path checks the same.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				// The explicit index is consumed even when playback was not allowed, so it cannot
				// fire on a later call.
				autoPlayTrackIndex = -1;
			} else {
				// With neither an explicit track nor a pending auto play, it returns before
				// clearing anything.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// A named preference file for order and repeat, unlike getPreferences, which holds
		// listIndex privately for this activity class.
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved preference wins; without one the mode comes from the activity playlist, then
		// the service, then SEQUENTIAL. valueOf throws for a saved name that is not a ShuffleMode
		// constant.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Save the list position, the player state and the current track.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// A -1 position, meaning no row is fully visible, is stored as 0; without a layout
			// manager nothing is saved, the playback state included.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Return true if the service is running and is playing the current playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds an equal playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			// Leaves the time view visible whichever phase the blink stopped in.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Return true if the application may write system settings.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; below that the write settings permission is
		// granted at install, so true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Return true if this device has phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Show the refresh progress, or remember to show it once the menu item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		// Replaces the refresh icon with an indeterminate progress view when the item exists;
		// otherwise progressWhenReady makes onCreateOptionsMenu call back here once the menu is
		// built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		// Clearing the action view brings back the item's icon; the pending flag is dropped in
		// both cases.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Update the buttons, status string and time to reflect the player service's current state and track.
	 */
	private void updatePlaybackUi()
	{
		// Acts only while the service holds this playlist. The title comes from the service only
		// when no title view is cached, which is why playTrack and onStop clear that field; a
		// playing service also starts progressUpdater.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int elapsedMillisecs = audioService.getPosition();
				setTimeText((elapsedMillisecs != -1) ? TimeFormatter
					.format(elapsedMillisecs) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through the static setLoadedPlaylist; only the file
		// name travels as an extra.
		Intent intent = new Intent("com.fenvanix.moscow.Radio107521.PlaylistManager.action.SAVE", null,
			this, Radio107521_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio107521_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * List item click listener.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Context menu listener.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// The kind goes in the group id and the track index in the item id. Track info needs a
		// non-null item; the sound and share entries depend only on their flags, plus phone
		// service for the ringtone.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO, trackIndex, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_RINGTONE, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_NOTIFICATION, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_ALARM_TONE, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_TYPE_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107521_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The activity class names array as it is in the strings resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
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
		return featureFlags.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write settings screen: with writing now allowed and a request pending, it
		// continues to the storage permission step; otherwise the request is dropped. Every code
		// still reaches the superclass.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view id; play, pause and stop need the service, while prev and
		// next fall back to moving the local playlist.
		if (v != null) {

			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist; the service
					// playlist is replaced first so the index refers to this list.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(pauseIntent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(stopIntent);
						}
					} else {
						if (id == R.id.prev) {
							// Prev and next go to the service only while it holds this playlist;
							// otherwise they just move the local current index and redraw the
							// list, without starting playback.
							if (isPlayingThisPlaylist()) {
								Intent doPrevIntent = new Intent(
									audioService.getPreviousAction(), null, this,
									audioService.getClass());
								startService(doPrevIntent);
							} else if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent nextIntent = new Intent(
										audioService.getNextAction(), null, this,
										audioService.getClass());
									startService(nextIntent);
								} else if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView
										.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// Toggles from the saved mode: SEQUENTIAL becomes SHUFFLE, and
									// any other mode becomes SEQUENTIAL, each with a toast.
									Playlist.ShuffleMode currentOrder = getPlaylistMode();
									if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
										// missing playlist or mode counts as OFF, so the first tap
										// selects ONE_TRACK.
										Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
											? playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (currentRepeatMode) {
										case OFF: {
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
												getString(R.string.repeating_current_song));
											break;
										}
										case ONE_TRACK: {
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
												getString(R.string.repeating_all_songs));
											break;
										}
										case ALL_TRACKS: {
											setRepeatMode(Playlist.RepeatMode.OFF,
												getString(R.string.repeat_is_off));
											break;
										}
										default:
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item = null;

		// An item id of -1 carries no track index and goes to the superclass, as does an unknown
		// group in the default case.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int typeIndex = menuItem.getGroupId();
		Intent intent;
		switch (typeIndex) {
		case AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO: {
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					item.type.isLive();
					// Keeps the item for the progress dialog; onPrepareDialog reads pendingItem
					// and starts the matching fetch.
					pendingItem = item;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_SET_RINGTONE: {
			// Each sound setting needs write settings permission first and storage permission
			// second; either prompt stores the request so it can resume after the answer.
			if (ringtoneAllowed) {
				// With write settings permission, go ahead and do the file operation.
				if (canWriteSettings()) {
					requestStorageAndSet(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_SET_NOTIFICATION: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_SET_ALARM_TONE: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSet(PERMISSION_REQUEST_SET_ALARM_TONE, trackIndex);
				} else {
					requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_ALARM_TONE, trackIndex);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_SHARE: {
			if (shareAllowed) {
				intent = null;
				int errorResId;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						// The station name is used when the item has neither a title nor a uri.
						String nowPlayingText = formatNowPlaying(item);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
								StationNames.getName(this, stationNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
					}
				} else {
					errorResId = R.string.error_no_playlist;
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_START_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				item = playlist.getItem(trackIndex);

				// Only downloadable tracks that are not live streams.
				if (item != null && item.isDownloadable() && !item.type.isLive()) {

					// Two fresh ids keep the autoplay and reload PendingIntents from matching each
					// other or earlier ones, since PendingIntents whose request codes and intents
					// are equal are shared even when their extras differ.
					int requestCode = IdGenerator.next();
					Playlist contextMenuPlaylist = playlist;
					String title = item.title;

					// The intent that plays the selected track, including the intent that reloads this
					// playlist.
					Intent autoplayIntent = new Intent(
						"com.fenvanix.moscow.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					autoplayIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
					autoplayIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					if (contextMenuPlaylist != null) {
						autoplayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
							contextMenuPlaylist.id);
					}
					autoplayIntent.putExtra(
						"com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
						Radio107521_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
					}
					Intent loadIntent = Radio107521_PlaylistManager.createLoadIntent(this,
						playlistFileName);
					autoplayIntent
						.putExtra(
							"com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));

					PendingIntent autoplayPendingIntent = PendingIntent
						.getService(this, requestCode,
							autoplayIntent,
							0);

					// Downloads through the bound cache service when available; otherwise the same
					// request goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
					if (autoplayPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true,
								autoplayPendingIntent);
						} else {
							// Start the cache service to download the file and then play it.
							Intent startCacheServiceIntent = new Intent(
								"com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							startCacheServiceIntent.putExtra(
								"com.fenvanix.moscow.extra.FROM_URI", item.uri);
							startCacheServiceIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
								true);
							startCacheServiceIntent.putExtra(
								"com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
							startService(startCacheServiceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast
							.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_START_DOWNLOAD_ONLY: {
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				// Download only: the same downloadable and non-live check, without an autoplay
				// intent.
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri);
					} else {
						intent = new Intent(
							"com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.fenvanix.moscow.extra.FROM_URI", item.uri);
						intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD: {
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_PLAY:
		case AUDIO_CONTEXT_MENU_TYPE_PLAY_SELECTED: {
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_PAUSE: {
			// Pause and stop act only on the track the service is on, and only in this playlist.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_STOP: {
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_RESET_POSITION: {
			// Rewinds the service when the track is current in this playlist, and zeroes the
			// stored cache progress whenever the cache service is bound; the list redraws only if
			// either happened.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case AUDIO_CONTEXT_MENU_TYPE_DELETE_FILE: {
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(item.uri);
					} else {
						intent = new Intent(
							"com.fenvanix.moscow.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
							item.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}

		// Every known group reports the item consumed, even when its conditions stopped it from
		// acting.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107521_activity_title);

		// The player strip.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View controlsView = viewStub.inflate();
			// A null inflate result hides the stub.
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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

		// The list view is used without a null check; fixed size tells RecyclerView that adapter
		// changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameId == -1) {
			stationNameId = StationNames.getDefaultId(this);
		}

		// Restore the track info dialog state if the activity is being recreated.
		boolean gettingTrackInfo = false;
		// Restores the track info dialog fields, the status text and the refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a fetch was under way; it makes the playlist load below use a
			// maximum age of 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is set at once so the player strip shows it before the service answers.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start reads AutoPlayTrack and may set autoPlayPending.
		boolean isFirstStart = (savedInstanceState == null);

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent names no track to auto play. It is read on a fresh start only.
			if (isFirstStart) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto play only on a fresh start that does not come from the notification.
		autoPlayPending = isFirstStart && !fromNotification;

		// When the manager is already loading or expanding, no new request starts; the activity
		// waits for its broadcast and only restores the flags, showing progress while expanding.
		boolean loadingOrExpanding = Radio107521_PlaylistManager
			.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio107521_track_types,
				R.array.Radio107521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 while the track info dialog is showing or being fetched, one day otherwise; a
				// normal start sends 86400000.
				long loadingDelayMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0
					: PLAYLIST_MAX_AGE_MILLISECS;
				loadPlaylist(loadingDelayMillisecs);
			} else {
				// Not expandable: the playlist is built in place from the four track resource
				// arrays with the saved order and repeat OFF, and shown at once.
				Playlist.PlaylistExpander audioExpander = new Playlist.PlaylistExpander(
					this);
				audioExpander.path = "Radio107521/radio_playlist_480849_504518_107521";
				audioExpander = audioExpander.withResources(this, R.array.Radio107521_track_files,
					R.array.Radio107521_track_titles, R.array.Radio107521_track_descriptions,
					R.array.Radio107521_track_types);
				audioExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				audioExpander.shuffleMode = getPlaylistMode();
				audioExpander.repeatMode = Playlist.RepeatMode.OFF;
				audioExpander.id = this.getClass()
					.getName();
				playlist = audioExpander.build();
				refreshPlaylistView();
			}
		} else {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107521_track_types,
					R.array.Radio107521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys change the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// The display may be missing, leaving displayRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's color; onToolbarSwatchReady later applies the swatch
		// text color.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}

		case DIALOG_SHOW_TRACK_INFO: {

			// Inflated without a parent and kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so the saved state no longer
						// reports the dialog open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch, forgets the item and
			// removes the dialog, so it is rebuilt next time.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;

						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = progressDlg;
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with an icon, or removed when sharing is
		// hidden.
		if (shareMenuVisible) {
			// Always show the share menu item on the Action Bar with an icon.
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

		// The refresh item is kept only when needRefreshAction is set; an animation requested
		// before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info fetch and drops the service reference; unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.RepeatMode selectedRepeatMode = null;
		Playlist.ShuffleMode selectedOrder = null;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			handled = true;
		}
			break;

		case R.id.refresh: {
			// Save the list position, then refresh the playlist.
			savePlaybackState();

			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
			break;

		// Repeat choices from the menu act only with a playlist and show no toast.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				selectedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(selectedRepeatMode, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				selectedRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(selectedRepeatMode, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				selectedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(selectedRepeatMode, null);
				handled = true;
			}
		}
			break;

		case R.id.share: {
			String text = "";
			// While the service has a track, the text is its now-playing text, unless that equals
			// the no_track placeholder, followed by the current item's uri; otherwise the
			// playlist's current item is formatted; an empty result falls back to the station
			// name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
					&& title.length() > 0
					&& !title
						.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = formatNowPlaying(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
					StationNames.getName(this,
						stationNameId));

			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);

			handled = true;
		}
			break;

		case R.id.shuffle_mode_off: {
			selectedOrder = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistOrder(selectedOrder, null);
		}
			break;

		case R.id.shuffle_mode_on: {
			selectedOrder = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistOrder(selectedOrder, null);
		}
			break;

		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
			break;

		default:
			break;
		}

		// Unhandled items go to the superclass, and its answer is returned as is.
		if (!handled) {
			boolean callSuper = super.onOptionsItemSelected(item);
			if (callSuper) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and playback state each time the activity leaves the foreground;
		// retainingInstance is set again only if a configuration change retains the instance.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			// Each optional row (artist, album, year, stream status, description) shows its
			// heading, rule and text only when its field is non-empty; otherwise all three are
			// gone.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
				// An empty title shows the track_has_no_title string.
				if (titleView != null) {
					titleView
						.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
					.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out and
							// the view has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			// The fetch starts here, each time the progress dialog is prepared. Live streams query
			// stream metadata unless the uri failed before; asset tracks read the file from the
			// assets; other tracks use the remote task.
			AudioItem item = pendingItem;
			if (item != null) {
				boolean isStream = item.type.isLive();
				if (isStream) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The callback holds its own reference to the item, set through setItem.
						// Errors show the item's own fields with TrackInfo2.empty().
						StreamInfoTask.ResultListener trackInfoCallback = new StreamInfoTask.ResultListener() {
							AudioItem item;

							@Override
							public void onResult(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode)
							{
								// Remember the failed stream, and show the track description and
								// no metadata.
								lastBadHtml = html;
								showTrackInfo(item, TrackInfo2.empty());
							}

							StreamInfoTask.ResultListener setItem(AudioItem item)
							{
								this.item = item;
								return this;
							}
						}.setItem(item);

						StreamInfoTask streamInfoTask = new StreamInfoTask(
							trackInfoCallback);

						this.trackInfoTask = streamInfoTask;

						streamInfoTask
							.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;

					InfoCallback trackInfoCallback = new InfoCallback() {
						AudioItem item;

						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// pendingItem is cleared when the info arrives, before
							// ShowTrackInfoCallback shows it.
							pendingItem = null;
							new ShowTrackInfoCallback(Radio107521.this, item).onTrackInfo(info);
						}

						InfoCallback setItem(AudioItem item)
						{
							this.item = item;
							return this;
						}
					}.setItem(item);

					if (item.isAsset()) {
						// This track is an asset of the application.
						AssetInfoTask trackInfo = new AssetInfoTask(trackInfoCallback);
						this.trackInfoTask = trackInfo;

						AssetFileDescriptor fd;
						String fileName = item.uri;
						try {
							String folderName = playlist != null ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder leaves the uri alone.
							if (folderName != null && !("".equals(folderName))) {
								fileName = (folderName + "/" + fileName);
							}
							fd = getAssets().openFd(fileName);
							trackInfo.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							final Handler handler = Radio107521.this.handler;
							if (handler != null) {
								final AudioItem item2 = item;
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										showTrackInfo(item2, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						// This is a remote track.
						RemoteInfoTask trackInfo = new RemoteInfoTask(trackInfoCallback);
						this.trackInfoTask = trackInfo;
						trackInfo.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item only an error toast is posted.
				Handler handler = this.handler;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							Toast.makeText(Radio107521.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingTrackIndex was stored before the prompt; codes 1, 2 and 3 map to
				// ringtone, notification and alarm.
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM_TONE: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// Clear pending actions unconditionally.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reload or expand the playlist according to the playlist manager's status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a stop, an expandable playlist is refreshed from the manager's last status:
		// EXPANDED expands again, SAVED reloads with the one day age, and any other status keeps
		// the current playlist.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio107521_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
		// Marks the instance as retained before the superclass supplies the retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the track info dialog state and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when set; onCreate reads a missing key as null.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the dialog is showing; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service if it is not already bound, registers the receivers and shows the
	 * service state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a
		// second bind until onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent(
				"com.fenvanix.moscow.audio.action.START", null,
				this, AudioService.class);
			playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start, tracked by its null field, and
		// removed in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.fenvanix.moscow.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
					ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
				.addAction("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
				.addAction("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
				.addAction("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Has effect only when audioService is already known, as after a restart; otherwise
		// onServiceConnected refreshes the UI.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable and not being saved or expanded.
		if (playlistExpandable
			&& !Radio107521_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the playlist cache task if it is still running.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or still binding, so a bind that has not yet connected is released
		// too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again and take the title
		// from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch, so the strip keeps its background; the text color is applied in any
		// case, and -1 there again means the theme color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// playingThisPlaylist is computed against the old playlist before it is replaced; a
			// service with no playlist counts as playing it.
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				boolean playingThisPlaylist = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio107521_PlaylistManager
					.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Keep the activity's repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the new playlist to the service while keeping its current track, shows
					// it, and writes it back to the playlist file.
					setPlaylistFromFlag(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

				// Playlist not loaded. Expand it from the resources instead.
			} else if ("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			} else if ("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean playingThisPlaylist = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio107521_PlaylistManager
					.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromFlag(playlist);
					refreshPlaylistView();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			} else if ("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {

				// Playlist saved successfully. Nothing to do here.

			} else if ("com.fenvanix.moscow.Radio107521.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as a PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// stopping the refresh animation.
				String statusText = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING: {
						break;
					}
					default: {
						break;
					}
					}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Provides feedback from the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore intents about any other playlist.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
					.valueOf(stateName);

				switch (state) {
				// Preparing already shows pause and a zero time, so the controls respond before
				// the track starts.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// A stopped player clears the title unless it already shows the no_track text.
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// A paused player shows play and blinks the time.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}
				// The list redraws after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION",
						0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; a real title is blanked while the
				// service is stopped, unless the current status is the no_track text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// Keep the title cleared while the service is stopped.
					if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);

			} else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
					.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				// A non-null error message replaces the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//
	// An AsyncTask that brings the cache state of all the tracks up to date.
	//

	final class PlaylistCacheTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs in the background and returns whether any cache entry changed; onPostExecute
			// redraws the list only then. The loops test isCancelled on each track, so the cancel
			// in onStop ends a pass early.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {

				boolean cacheEnabled = CachePolicy.isCacheAvailable();
				boolean autoDownloadEnabled = CachePolicy.isDownloadAllowed();

				if (audioService != null) {
					boolean servicePlayingOurPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
					AudioItem serviceCurrentTrack = servicePlayingOurPlaylist ? audioService
						.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean trackIsCurrentTrack = item.isSameAs(serviceCurrentTrack);

							if (audioCacheService.isTracked(uri)) {

								CacheItem cacheItem = audioCacheService.getItem(uri);

								// Make the available flag match the file on disk.
								if (cacheItem.available) {
									// An entry marked available is cleared when caching is
									// unavailable or its file is gone.
									if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry not marked available becomes available
									// when caching works and its file exists, or is reset to NONE.
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only when automatic downloads are
								// allowed; a PLAYING or STREAMING entry becomes STOPPED once the
								// service is no longer on that track in this playlist.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// Resume queued downloads.
									if (item.isDownloadable() && !item.type.isLive()) {
										audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!servicePlayingOurPlaylist || !trackIsCurrentTrack)) {

									// The service is not playing this track any more.
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Make the cache report what the service is doing with its current track.
							if (servicePlayingOurPlaylist && trackIsCurrentTrack) {
								// For the service's current track the cache state mirrors the
								// service: STREAMING or PLAYING while playing, PAUSED while
								// paused; any other state skips the track.
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the availability checks run, and changed is
					// set for each tracked entry that was updated.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.available) {
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only for an uncancelled pass that changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
