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
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it three times to PlaylistAdapter, so it also receives row clicks through onItemClick and builds
 * row context menus through onCreateItemContextMenu.
 */
public class Radio107508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Checks parent-child relationships independently of the activities.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Receiver of broadcasts that indicate change of player status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered on the local broadcast manager in onStart for the state, now-playing text,
         * position, track and error actions, and unregistered in onStop. It is set to null in
         * onStop, so each onStart registers a new instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Don't do anything if we are not playing our stream.
            if (!isPlayingPlaylist()) {
                return;
            }
            
            // Update the UI for changes in playback state.
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra is not the exact
                // name of a PlaybackState constant, and NullPointerException when the extra is
                // missing, so the service must always send the state extra with this action.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Display indeterminate progress before player has prepared file.
                    case Preparing:{
                        if (audioService != null) {
                            // The title is read back from the service because the state broadcast
                            // carries only the state and player type, not the text.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while the file is still being
                        // prepared, so the user can pause before sound starts.
                        updatePlaybackControls(true);
                        if (blinker != null && currentTimeView != null) {
                            // The blinker toggles the time view's visibility, so stopping it may
                            // leave the view hidden mid-blink; the next line forces it visible
                            // again. The same pair of calls appears in the Playing and Stopped
                            // cases for that reason.
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Start updating the player position if we are playing a file.
                    case Playing: {
                        // updatePlaybackUi posts progressRunnable one second ahead, and that
                        // runnable keeps re-posting itself while the service reports playing,
                        // which is what moves the seek bar during playback.
                        updatePlaybackUi();
                        updatePlaybackControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlaybackControls(false);
                        if (blinker != null) {
                            // While paused the current time flashes; every other state stops the
                            // blinker and leaves the time visible.
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so the view is looked up again here the
                            // first time a stop arrives after a restart.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already holds the "no track"
                        // text, so that placeholder stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                // Redrawing every row lets the adapter show the new state against the current
                // item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches show the same time text; the seek bar is moved only when the
                    // view is held. The position is passed to TimeFormatter as is, so its unit is
                    // whatever the service sends.
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // The placeholder check comes first, so an empty text always shows "no track",
                // even while stopped. Only a non-empty text that arrives while stopped, with a
                // status other than the placeholder, is replaced by an empty title.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the status text if playback is stopped and
                    // a status other than "no track" is set.
                    trackText = "";
                }
                setTrackTitle(trackText);
            }
            else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                String errorTitle = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                // Errors reuse the title line; a broadcast without a message leaves the current
                // title unchanged.
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Receiver for broadcasts about changing the ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the result nor the error needs any handling here.
            if (!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receiver for broadcasts from PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of the LOAD, EXPAND and SAVE requests that loadPlaylist,
         * expandPlaylist and savePlaylist send to the playlist manager service. A loaded playlist
         * is adopted, synced with the service, shown and saved back. A failed load falls back to
         * expanding from resources, and an expanded playlist is adopted and stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is true when the service holds no playlist or this screen's
                // playlist; if the service is playing another list, the new playlist is not forced
                // onto it here.
                boolean reloadService = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                // A newly loaded playlist always starts with repeat off, while the shuffle mode
                // comes from the stored preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the static slot that the manager service shares with this activity;
                // savePlaylist and expandPlaylist fill the same slot before starting the service.
                Playlist loadedPlaylist = Radio107508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs after the playlist field is set to the loaded list and before
                    // the view refresh, so the adapter already shows the current index carried
                    // over from the service.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Writes the just-loaded playlist back through the manager's SAVE action with
                    // the modes set above.
                    savePlaylist();

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time starts blinking again,
                    // as it does in onServiceConnected, because nothing else restarts the blinker
                    // after a reload.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so it is rebuilt from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED in the next branch.
                expandPlaylist();
            }
            else if ("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded playlist, without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean reloadService = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio107508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh spinner started by
                // expandPlaylist does not keep spinning.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Same valueOf rule as for the playback state: the status extra must name a
                    // PlaylistStatus constant. Only an expansion error hides the spinner, because
                    // only expandPlaylist shows it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
    
    // Filename for the default playlist.
    private static final String FILENAME_DEFAULT_PLAYLIST = "Radio107508_playlist.json";
    
    // Filename for the audio download cache (just the index, not the files).
    static final String CACHE_FILENAME = "audio_cache.dat";
    
    // Filename for the local cache index of this activity.
    private static final String FILENAME_LOCAL_CACHE = "Radio107508_cache.dat";
        
	// Keys for shared preferences
	private static final String PREF_LAST_LIST_INDEX = "listIndex";
    // Key for onSaveInstanceState bundle to indicate whether the refresh
    // progress should be shown once the action is available.
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = 
        "StartProgressWhenActionReady";
    // Key for onSaveInstanceState bundle to indicate whether the refresh
    // action is shown.
    private static final String STATE_NEED_REFRESH_ACTION = 
        "NeedRefreshAction";
    // Key for onSaveInstanceState bundle to indicate whether the playlist
    // can be expanded.
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = 
        "PlaylistIsExpandable";
    // Key for onSaveInstanceState bundle to indicate whether the track info
    // box was shown.
    private static final String STATE_SHOWING_TRACK_INFO = 
        "ShowingTrackInfo";
    // Key for onSaveInstanceState bundle to hold scroll position of track info.
    private static final String STATE_TRACK_INFO_SCROLL_Y = 
        "TrackInfoScrollY";
    // Key for onSaveInstanceState bundle for the last stream URL whose
    // info request failed, so that it is not requested again.
    private static final String STATE_LAST_BAD_7HTML = 
        "LastBad7Html";
    // Key for onSaveInstanceState bundle for track info data
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    // Key for onSaveInstanceState bundle for remote track info: the audio item
    // that we are getting info for.
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    // Keys for onSaveInstanceState bundle for status text
    private static final String STATE_STATUS_TEXT = "StatusText";
    // Key for intent extra for index of track to play right away
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    
    // Show Share action in action bar
    private boolean showShareAction = true;
    
    /**
     * Set from the toolbar swatch and used as the background of the playback controls.
     */
    private int toolbarColor;
    /**
     * -1 means no station name has been chosen; onCreate fills in the default, and share text
     * falls back to that station's name when nothing else describes the track.
     */
    int stationNameId = -1;
    /**
     * Mirrors the text shown in the title view; setTrackTitle keeps both in step, and the value is
     * saved in the bundle and compared with the "no track" text.
     */
    private String statusText;
    /**
     * Reference taken from the binder in onServiceConnected and cleared only in onDestroy, so it
     * can still point at the service after onStop unbinds. Code that uses it checks for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and released in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    // The cache service is not started or stopped here, only bound.
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheLoader pendingLoader;
    /**
     * Ringtone request held across a permission dialog or the system settings screen: 1 ringtone,
     * 2 notification, 3 alarm, -1 none. The type doubles as the permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row for the pending sound request; -1 means none. It is cleared together with
     * pendingRequestType.
     */
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    // Fields for remote track info
    int trackInfoScrollY;
    /**
     * Root of the info dialog's layout, created in onCreateDialog and filled in onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * A single Toast is created lazily and reused by showToast, so each new message updates that
     * toast.
     */
    private Toast toast = null;
    /**
     * trackInfoTitle and the five fields after it are the dialog contents, filled either from file
     * tags or from stream server info and carried through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for showDialog and onCreateDialog: the progress dialog shown while info is fetched, and
     * the dialog that displays it.
     */
    private static final int DIALOG_PROGRESS_7TRACKINFO = 3;
    private static final int DIALOG_7TRACK_INFO = 2;
    /**
     * Item whose info is being fetched. A non-null value is saved in the bundle, so a recreated
     * activity restarts the request when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info request; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask pendingTask;
    
    // When onRetainCustomNonConfigurationInstance is called, set to true, then reset to false in onPause.
    private boolean returningFromRetain;
    
    private int defaultTextColor = -536870913;
    private int toolbarTextColor = -536870913;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * chooses between the load, expand and save paths and the direct build in onCreate.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * Set only on a fresh start that did not come from a notification; refreshPlaylistView or
     * onServiceConnected uses it once to play the first row.
     */
    private boolean autoPlayPending;

    /**
     * Held only while the refresh action is in the menu; null before the menu exists and when
     * needsRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should be shown once the menu item exists, since
     * showRefreshProgress cannot show it before then.
     */
    private boolean refreshInProgress;
    /**
     * URL of the last stream whose info request failed; isDifferentFromLastHtml compares against
     * it so that URL is not requested again, and it survives recreation in the bundle.
     */
    volatile String lastBadHtml;
    
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needsRefresh;
    
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is true from bindService
     * until onStop. onStart binds only when both are false, and onStop unbinds when either is set,
     * so one binding is made per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which sound and share entries the row context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    boolean showingTrackInfo;
    /**
     * Current phase of the blink, flipped on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the thread that
     * created the activity; task callbacks use it to change dialogs and fields there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row to play once the playlist and service are ready, taken from EXTRA_AUTOPLAY_TRACK; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if it was hidden and hides it if it was shown; nothing
            // happens until the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

// ---------------------------------------------------------------------------------------
// Inner classes

	/**
	 * Syncs the cache state of the playlist items with the files on storage
	 * and with the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since every step reads the playlist, services and views
		 * through this reference, and doInBackground reads those fields off the main thread.
		 */
		Radio107508 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			// Without a playlist and a bound cache service there is nothing to compare, and the
			// task reports no change.
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				// Both policies are read once per run and applied to every item in it.
				boolean storageReadable = CachePolicy.isCacheAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				if (this.activity.audioService != null) {
					// playing means the service holds this playlist; isCurrent only matters
					// together with it, so the empty item merely stands in when nothing of this
					// playlist is playing.
					boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = this.activity.playlist.size();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// An item flagged available whose file cannot be read is marked
								// unavailable. For example, with storage unreadable every
								// available item flips to unavailable and the list is redrawn.
								if (cacheItem.available) {
									if (!(storageReadable && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setAvailable(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when policy allows and the
								// item is a downloadable file rather than a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Download the file in a background service.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record follows the player: STREAMING or PLAYING
							// while the service plays, PAUSED while paused, and nothing is set in
							// any other state.
							if (playing && isCurrent) {
								// Set cache state to show the state of the current item.
								if (this.activity.audioService.isPlaying()) {
									this.activity.audioCacheService.setStatus(uri, this.activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}	
					}
				}
				else {
					// Audio service is not bound yet, so only check the files.
					int len = this.activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// Same file checks as above without any player state; continue
								// skips the change flag when a record already agrees with storage.
								if (cacheItem.available) {
									if (storageReadable && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setAvailable(uri, false);
								}
								else {
									// Records that are neither available nor downloaded are left
									// as they are.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setAvailable(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}
			// The boxed result is read by onPostExecute on the main thread.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean updated = (Boolean)obj;
			// The list is redrawn only when the run completed, something changed and the list view
			// still exists.
			if (isCancelled() || !updated.booleanValue() || this.activity.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
    
    // ---------------------------------------------------------------------------------------
    // Methods
    
    /**
     * Formats a description of the item the user is listening to.
     * @param item - AudioItem to describe.
     * @return Text about the current item, or "" when there is nothing to describe.
     */
    private String formatNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the uri when the item has a URL. For example title "Song", artist "A", no album, year
        // "1999" gives "Song (A, 1999)"; with no title the uri alone is used. An empty result is
        // returned as "" rather than wrapped, so callers can fall back to the station name.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += (", " + album);
                        }
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }
    
    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. With permission the sound is set at
     * once and the request cleared; without it, either a rationale dialog or the system prompt
     * follows, with ringtoneType as the request code, so onRequestPermissionsResult knows which
     * sound to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation first?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface _dialog, int _buttonID) {
                            // showConfirmDialog gives this listener to both buttons, so the button
                            // id decides: only OK leads on to the system prompt, anything else
                            // drops the request.
                            switch (_buttonID) {
                                case Dialog.BUTTON_NEGATIVE: // Cancel
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE: // OK
                                    // The pending fields are kept here; onRequestPermissionsResult
                                    // uses the index and then clears both.
                                    ActivityCompat.requestPermissions(Radio107508.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface _dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    }); 
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // We have permission, so set the sound now. 
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }
    
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file; callers pass one day, or zero
        // when track info is being restored. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenvanix.moscow.Radio107508.PlaylistManager.action.LOAD", null, this,
            Radio107508_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        // The BroadcastReceiver will take care of the UI.
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to the local playlist and to the service's playlist, which may be a
        // different object, and then stored under PLAYLIST_MODE so that getPlaylistMode returns it
        // later; commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its own setter, while the local playlist field is set
        // directly. The stored REPEAT_MODE value is written here, but onCreate, the load handlers
        // and expandPlaylist still start new playlists with repeat off.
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
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107508_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 50 is the request code used by requestWriteSettingsPermission. If the permission was
        // granted, the pending sound request resumes through setRingtoneWithPermission, which can
        // still ask for storage permission; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                // Returning from the system screen for the write settings permission.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }    

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
		if (v != null) {
			// Play hands this screen's playlist to the service before starting it at the current
			// index (0 without a playlist). Without a bound service, play, pause and stop do
			// nothing.
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			}
			else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (v.getId() == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local index moves and the list redraws, and nothing starts
				// playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (v.getId() == R.id.next) {
				// Same split as previous: the service advances when it plays this list, otherwise
				// only the local playlist advances with the MANUAL reason.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (v.getId() == R.id.indicator_shuffle) {
				// Toggles between the two modes, reading the current one from the stored
				// preference first.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (v.getId() == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107508_activity_title);
        
        // The control layout is inflated into the stub before the buttons are looked up below,
        // since they live in that layout. With NO_ID as inflated id the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never change its own size, so item
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            // Resolved only once per instance; later recreation gets a new instance that resolves
            // it again.
            stationNameId = StationNames.getDefaultId(this);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested, or the screen was recreated.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            // A launch from the playback notification never autoplays, because the service is
            // already in use.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // True if the track info dialog was shown or its data was being retrieved.
        boolean restoringTrackInfo = false;
        // Restore state, including the title.
        if (savedInstanceState != null) {
            // Restoring runs before the playlist is loaded, because the restored dialog state
            // decides the allowed age of the saved playlist below.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingTrackItem = 
                (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if (pendingTrackItem != null) {
                // A request that was still running counts as restoring track info too, so the load
                // below asks for age zero instead of one day.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back into the view; statusText is set again by
                // setTrackTitle.
                setTrackTitle(statusText);
            }
            refreshInProgress = 
                savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = 
                savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = 
                savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Autoplay is wanted only on a fresh start that did not come from a notification;
        // refreshPlaylistView or onServiceConnected clears it after one use.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no second request is started here.
        if (!Radio107508_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is neither loading nor expanding, so load it here.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio107508_track_types, R.array.Radio107508_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                
                // Allow a saved playlist up to one day old unless track info is
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the track resource arrays.
                // Its id is the class name, as in expandPlaylist, so both paths give this screen's
                // playlist the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107508/radio_playlist_480849_504518_107508";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio107508_track_files,
                    R.array.Radio107508_track_titles, R.array.Radio107508_track_descriptions,
                    R.array.Radio107508_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these; after recreation the bundle values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio107508_track_types, R.array.Radio107508_track_files);
                needsRefresh = playlistExpandable;
            }
            
            // If still expanding, show the refresh progress circle.
            if (Radio107508_PlaylistManager.isExpanding(this)) {
                // The spinner request is stored until the menu exists if the refresh item is not
                // yet available.
                showRefreshProgress();
            }
        }

        // Set the system volume control for this activity so that it is changed
        // when our app is in focus but not when other apps are in focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout); 
        AdHelper.loadContentAd(this, adLayout);
            
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once here; it is not updated later in this activity.
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take the control color from the toolbar theme.
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then re-prepared on every show; removeDialog
        // drops one so that the next showDialog creates it again.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_7TRACK_INFO: {
                // Inflate the dialog view. Text is set in onPrepareDialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // Both OK and cancel clear the flag so that a recreated activity does
                            // not show the dialog again.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                }).create();
                return dialog;
            }
            case DIALOG_PROGRESS_7TRACKINFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
    
                // Cancelling the dialog also cancels the running request.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a request is running; the task is
                        // interrupted and the dialog is removed so it is rebuilt on the next
                        // request.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // With the share action enabled it is always shown in the action bar with the share icon;
        // otherwise the item is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needsRefresh is set; a spinner requested before the
        // menu existed is shown now that the item does.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }
    
    @Override
    protected void onDestroy() {
        // Stops any running info request and drops the service reference; unbinding has already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The scroll position and playback state are saved before the playlist is rebuilt, so
        // refreshPlaylistView can scroll back to the same row.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.share) {
            // Format the playback info as message text.
            String nowPlaying = "";
            // A track known to the service wins: its now-playing text is wrapped unless it is the
            // "no track" text, then the item URL is appended. For example text "X" and uri "u"
            // give the wrapped "X" plus " u".
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1){
                nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }
            
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this,
                    stationNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.stop) {
            // Stopping goes through the service's stop action; the item is handled even when no
            // service is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and playback state are stored before the
        // activity can be stopped or killed.
        savePlaybackState();
        returningFromRetain = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_7TRACK_INFO) {
            // Modify our Dialog each time it is displayed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null; 
                View heading = null;
                View line = null;
                // Update the title.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Update the Artist label and set visibility.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, server info and description are each shown with their
                // heading and divider only when non-empty. For example stream info sets artist,
                // album and year to "", so those three sections are hidden and the server info is
                // shown.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Update the Album label and set visibility.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Update the Year label and set visibility.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Update the Shoutcast label and set visibility.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Update the Description label and set visibility.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        } else if (id == DIALOG_PROGRESS_7TRACKINFO) {
            // onPrepareDialog runs each time the progress dialog is shown, including when a
            // recreated activity shows it again, so the request starts here from pendingTrackItem.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream whose URL failed last time is not asked again; the dialog then
                    // shows the empty info.
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        // The item is a radio station, so get the stream's server info.
                        pendingTrackItem = pendingItem;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remember the failed URL so it is not requested again. The task
                                // then delivers the empty info to onResult.
                                lastBadHtml = pendingItem.uri;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        // The stream URL is the only task argument; the result reaches
                        // showTrackInfo through the callback.
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    // The item is a file, local asset or remote; read the
                    // metadata that is encoded into the file.
                    pendingTrackItem = pendingItem;
                    // Tag results are posted to the handler, so the dialog changes run on the
                    // activity's thread whichever thread calls back.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Unreadable tags come as null.
                            if (info != null) {
                                onTagsReceived(info.title, info.album, info.artist, info.year);
                            }
                            else {
                                onTagsFailed(getString(R.string.unable_to_get_track_info));
                            }
                        }

                        void onTagsReceived(final String title, final String album,
                            final String artist, final String year) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                                        // An empty tag title falls back to the playlist title; the
                                        // description also comes from the playlist item, and the
                                        // server info field is blanked.
                                        trackInfoTitle = title != null && title.length() > 0
                                            ? title : pendingItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_7TRACK_INFO);
                                    }
                                });
                            }
                        }

                        void onTagsFailed(final String message) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    };
                    if (pendingItem.isAsset()) {
                        // Local asset file.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // Asset names are relative to the playlist folder when it has one; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            String filename = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the request is dropped, the progress
                            // dialog closes with an error toast, and return skips the remote
                            // branch.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        // Remote file.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With nothing pending, for example after a cancel before recreation, the progress
                // dialog is just closed; posting lets the removal run after this prepare call
                // returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in setRingtoneWithPermission; an empty or
        // denied result sets nothing. The pending request is cleared afterwards in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
         }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable playlist follows the manager's last
        // status: expanded lists are expanded again, saved lists are reloaded; any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                 expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old.
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item being fetched is saved only while a request runs, so its presence alone tells
        // onCreate to restore the info request.
        if (pendingTrackItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, pendingTrackItem);
        }
        bundle.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position of track info text block so we can show it
            // again later when the dialog is restored.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefresh);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);
		
 		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
 		// type 3 go to it in the bind intent. The flags keep a second bind from starting while one
 		// is pending.
 		if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop sets them back to
        // null, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }        
        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }
        // audioService still holds the reference from before onStop, so the UI may update from it
        // before the new connection arrives.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding, so two writes of the same file are not started together.
            if (!Radio107508_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(this.playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        		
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
        // The blink and the progress updates stop here, with the time left visible;
        // onServiceConnected and updatePlaybackUi start them again.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
    }
    
    /**
     * Updates display for the toolbar and potentially also for other UI elements.
     *
     * @param color - Integer color to apply.
     * @param textColor - Integer text color to apply.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the controls' background is left unchanged while the text
        // color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private SharedPreferences getPlayerPreferences() {
        // A named preference file shared by the shuffle and repeat settings, separate from this
        // activity's getPreferences file that holds the list position.
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Request permission to write settings.
     * @param type - The type of the ringtone.
     * @param selection - The index of the ringtone.
     */
    private void requestWriteSettingsPermission(final int type, final int selection) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // system settings screen returns with code 50.
        pendingRequestType = type;
        pendingRequestIndex = selection;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface _dialog, int _buttonID) {
                    switch (_buttonID) {
                        case Dialog.BUTTON_NEGATIVE: // Cancel
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE: // OK
                            // Opens the system write-settings screen for this app's package; the
                            // result comes back through onActivityResult.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface _dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107508.PlaylistManager.action.SAVE", null, this,
            Radio107508_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        // The manager service saves whatever the static slot holds, so the playlist is placed
        // there before the service starts.
        Radio107508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        // The BroadcastReceiver will take care of the UI.
    }

	/**
	 * If there is a service bound, get the current play time and set the progress
	 * and the current time indicator.
	 */
	private Runnable progressRunnable = new Runnable() {
		/**
		 * Get the playback position and update the display.
		 */
		@Override
		public final void run() {
			// Runs on the main thread through a view's post queue. Each run shows the position
			// (0:00 when the service reports -1) and re-posts itself one second later while the
			// service is playing, so the loop ends by itself when playback stops.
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
						// Reset the timer.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reset the timer.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets the label for the current time.
	 *
	 * @param text Localized formatted time text.
	 */
	private void setCurrentTimeText(String text) {
		// Looked up lazily, so the text is set as soon as the controls exist and silently skipped
		// before.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is not found, so the title still reaches the
		// instance bundle.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

    /**
     * Applies the text color to the player controls, taking it from the
     * toolbar theme if no color is given.
     */
    private void applyThemeColors(int textColor) {
        // -1 takes the control color from the toolbar theme; a theme id of 0 leaves the previous
        // color. SRC_IN tints each button icon with that color while keeping its shape.
        if (textColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                defaultTextColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, id));
            }
        }
        else {
            defaultTextColor = textColor;
        }
        
        toolbarTextColor = defaultTextColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, id), defaultTextColor);
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Plays the item at the specified index.
	 *
	 * @param position - The int position of the item in the playlist.
     */
	private void playTrackAt(int position) {
		if (playlist != null) {
            // The local index moves first, and the item comes from the adapter; with no item or no
            // bound service nothing plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Playback is started by intent after the service gets this playlist. trackTitleView
            // is dropped so that updatePlaybackUi, which sets the title only when that view is
            // null, shows the new track's text.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, binding is started with the same intent and
            // onServiceConnected updates the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
		}
	}

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Sets the item at the given index as a sound on this device.
     *
     * @param index - Zero-based index of the item to get the sound from.
     * @param type - The RingtoneManager type of sound to set.
	 */
	private void setAsSound(int index, int type) {
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for a ringtone. Each failure shows its own toast; the work is done by
		// SetRingtoneService, given the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is available and writeable
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							typeName), Toast.LENGTH_LONG).show();
						return;
					}
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage not available
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				typeName), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Determines if the WRITE_SETTINGS permission has been granted. Below API 23
     * the permission is granted at install time, so this returns true there.
     * 
     * @return true if the app has permission or on Android versions below API 23
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, which is why older versions return
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules out
        // ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Provide a generic name for the sound type.
     * @param type - The RingtoneManager type to translate
     * @return the human readable type name.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used in this activity have names; any other value
        // throws.
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Expands the playlist from the resources in a background service and
     * saves it afterwards.
     */
    private void expandPlaylist() {
        // The playlist placed in the static slot carries only the path, modes and id, and the
        // manager gets the resource array ids in the intent to fill it. The spinner stays until
        // PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent(
            "com.fenvanix.moscow.Radio107508.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(),
            Radio107508_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107508/radio_playlist_480849_504518_107508";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio107508_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Radio107508_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Radio107508_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Radio107508_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Radio107508_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    
    private void refreshPlaylistView() {
        // The adapter is created on the first call and only given the new playlist afterwards,
        // which keeps the list's scroll state.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio107508);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll the list to the last saved index. 
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollToIndex = prefs.getInt(PREF_LAST_LIST_INDEX, 0); 
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit row wins over the first-row autoplay. Playback starts only when the service
        // is stopped, or paused on another playlist; for example, paused on this same list,
        // nothing starts. The flags are cleared in every case.
        if (autoPlayTrack >= 0) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || 
                (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayPending = false;
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || 
                (audioService.isPaused() &&  !alreadyPlaying)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's serviceRef. updatePlaybackUi runs
			// before the playlist is reconciled and shows the service's own state.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist == null || audioService == null) { return; }
            
            // If the service already holds the same playlist, use the service's
            // instance; if it holds none, give it ours.
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service holds a non-empty playlist that is the same as ours, the screen
            // switches to the service's instance so both share one index; if it holds none or an
            // empty one, it gets ours. A different non-empty playlist is left alone.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // An explicit track takes priority over autoplay, and both are used up here. Playback
            // starts only when the service is stopped, or paused on another playlist.
            boolean canAutoPlay = audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	/**
	 * Handles binding and unbinding to the player audio cache service.
	 */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache index is selected before this activity's own index is merged into
            // it.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(FILENAME_LOCAL_CACHE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	
	private void updatePlaybackUi() {
        // Updates nothing unless the service is playing this playlist. The title is set only while
        // the title view is not cached, and the progress loop restarts only while the service
        // plays.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Reset the timer.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackControls(audioService.isPlaying());
        }
    }

	private void updatePlaybackControls(boolean playing) {
        // The play button is hidden and pause shown only when playing this playlist; stop stays as
        // it is.
        boolean playCurrent = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
		// Each entry's group id names the action and its item id is the row position, which
		// onContextItemSelected reads back. The track info entry (group 6) is offered only for an
		// existing item.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
            int group = 6;
            menu.add(group, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // The ringtone entry also needs telephony, matching the check in setAsSound.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    	}
        if (canSetNotificationSound) {
		    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) {
            // Groups 1 to 3 set sounds, asking for write-settings permission first when needed. A
            // known group whose checks fail falls through to return true, so the click is
            // consumed; unknown groups go to the base class.
            switch (item.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
    			case 4:
    				if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares the same text format as the share action, falling back to
                                // the station name.
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = 
                                        getString(R.string.listening_to,
                                            StationNames.getName(this, stationNameId));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(sendIntent);
        				    }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
        				}
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only pendingTrackItem and showDialog start the request;
                            // onPrepareDialog picks the item up when the progress dialog is shown.
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_7TRACKINFO);
                        }
                    }
                    break;
                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two IdGenerator values are used so the load and autoplay
                            // PendingIntents have different request codes and do not replace each
                            // other.
                            final int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // This play intent carries what AudioService needs to play the track
                            // later without this activity: row index, player type, playlist id,
                            // manager prefix, title and a pending intent that reloads the saved
                            // playlist.
                            Intent intent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this,
                                AudioService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
                            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                            }
                            intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107508_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.fenvanix.moscow.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio107508_PlaylistManager.createLoadIntent(this,
                                FILENAME_DEFAULT_PLAYLIST);
                            intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, IdGenerator.next(), 
                                loadIntent, 0));
                            PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same URI and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, 
                                        false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A download without autoplay; same bound or unbound split as above.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", 
                                    audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", 
                                    audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
    			case 14:
    			case 15:
                    // Play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the service's current track in
                        // this playlist; otherwise the click is still consumed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing row the player position and the cached progress are both
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
    	    }
            return true;
        }
		return super.onContextItemSelected(item);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
	}
    
    private boolean isDifferentFromLastHtml(String urlText) {
        // A null URL returns false, so an item without a URL is never requested.
        return (urlText != null) && (!urlText.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String fileName) {
        // False when no cache service is bound or no file name is known; otherwise checks the path
        // the cache service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String text) {
        // Null and empty messages are ignored.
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
     * Displays the stream information of an item in the track info dialog.
     * @param item - The audio item the information is about.
     * @param info - Stream information, or the empty info if there is none.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The request fields are cleared at once, and the dialog work is posted to the handler so
        // it runs on the activity's thread.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog.
                    removeDialog(DIALOG_PROGRESS_7TRACKINFO);
                    String trackTitle = null;
                    StringBuilder fullTrackInfo = new StringBuilder();
                    // With real info the song title goes under the item title after a blank line,
                    // for example "Station", blank line, "Song", and the server status, listener
                    // counts, peak, maximum and bitrate become separate lines. Empty info shows
                    // only the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackTitle = item.title + line + line + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        fullTrackInfo.append(getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline));
                        fullTrackInfo.append(line);
                        fullTrackInfo.append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners));
                        fullTrackInfo.append(line);
                        fullTrackInfo.append(getString(R.string.metadata_peak_listeners, 
                            info.peakListeners));
                        fullTrackInfo.append(line);
                        fullTrackInfo.append(getString(R.string.metadata_max_listeners, 
                            info.maxListeners));
                        fullTrackInfo.append(line);
                        fullTrackInfo.append(getString(R.string.metadata_bitrate, 
                            info.bitrate));
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = fullTrackInfo.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // This will customize the dialog when we call showDialog again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_7TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void showRefreshProgress() {
        // With the refresh item present the spinner replaces its icon now; without it,
        // refreshInProgress asks onCreateOptionsMenu to show it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clears the spinner request even when the menu item does not exist.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; it tells them apart by button id.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, okListener).
            setNegativeButton(android.R.string.cancel, okListener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the playlist's playback state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The stored preference wins; otherwise the local playlist's mode, then the service's,
        // then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Checks to see if the playlist is the same one the audio service is
     * currently using.
     * 
     * @return true if playlist is the same as the audio service playlist.
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service is not bound or there is no playlist.
        boolean isCurrent = (audioService != null) &&
            (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }
    
    /**
     * Carries the current track and player state of the service over to a
     * newly loaded playlist and hands that playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // The handlers set the playlist field to newPlaylist before calling this, so matches
        // compares the service's list with the new one. If they differ and are not the same
        // playlist, the service is left untouched and the method returns early. Otherwise the
        // service's index is kept when it still points at the playing item, else the item is
        // searched in the new list by item, then by URI; for example index -1 with uri "b" at row
        // 1 gives 1. Finally the playback state is copied and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

}
