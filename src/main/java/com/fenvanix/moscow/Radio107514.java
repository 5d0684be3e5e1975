/*
 * Drives one radio station screen on Android. It shows the station's playlist in a RecyclerView,
 * controls playback through a bound AudioService, and offers share, track info, download and
 * set-as-ringtone actions for each row. onCreate either builds the playlist from resources or asks
 * Radio107514_PlaylistManager to load or expand it; that answer arrives as a local broadcast and
 * is passed through syncServicePlaylist to the service. onStart binds the service and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so service updates reach
 * the screen only while it is started. Track details are fetched by background tasks launched from
 * onPrepareDialog.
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

/**
 * Acts as the PlaylistAdapter's click and context-menu listener, so row taps end in onItemClick
 * and long presses end in onCreateItemContextMenu and onContextItemSelected of this activity.
 */
public class Radio107514 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs. GETTING_TRACK_INFO shows a spinner while a task fetches
     * details; showTrackInfo then removes it and opens TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE. The same value selects the RingtoneManager type in
     * saveWithPermission and again in onRequestPermissionsResult, so the three must stay distinct
     * from each other and from codes the superclass handles.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code passed to the system write-settings screen; onActivityResult resumes the
     * pending save only when this code comes back.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Written to audioService.playerType and put into play intents by each action on this screen
     * that talks to the service.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Context-menu group ids. Each menu item stores its row index as the item id, so
     * onContextItemSelected reads the action from the group id and the row from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_TO_START = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. If a string changes, a
     * value saved under the old key is no longer restored.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Permission flow state: the PERMISSION_REQUEST_* code and the row index waiting on a grant,
     * or -1 when none is pending. They live in fields because dialog clicks, onActivityResult and
     * onRequestPermissionsResult arrive after the request was made. Each path that ends the flow
     * resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stays -1 until onCreate picks the default id from StationNames. Share actions fall back to
     * this station's name when a track gives no text.
     */
    int stationNameId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState carries them across recreation so the dialog
     * can be rebuilt without fetching again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    // Web streams only - meta information
    volatile String lastBadHtml;

    /**
     * Root view inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Row whose details are being fetched. It is set by the context-menu action and cleared when a
     * result or a cancel arrives. It is saved as a Parcelable, and a restored value makes onCreate
     * load the playlist with a zero max age.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the description area. It is saved in onSaveInstanceState, applied after
     * layout in onPrepareDialog, and reset to 0 by showTrackInfo for new content.
     */
    int trackInfoScrollY;

    private CacheLoader cacheServiceHandle;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null exactly while registered with broadcastManager. onStart creates
     * and registers one only if it is null, and onStop unregisters and clears it, which prevents
     * double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when both describe the same list, so changes the service makes show here directly.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared against the no_track string when playback stops.
     */
    private String statusText;

    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh spinner requested before the menu item existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean refreshProgressActive;

    private boolean playlistExpandable;

    // Configuration changes
    private boolean configChanging;

    /**
     * One Toast reused by showToast, so a new message replaces the visible one rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * One-shot auto-play requests. They are consumed by whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service. autoPlayTrack, a row index from
     * the intent, wins over autoPlayPending, which plays row 0. Both are cleared after the check
     * even if nothing starts.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private int rotation = -1;

    /**
     * Capability switches for the context menu. onCreateItemContextMenu adds an entry only for a
     * true flag, and onContextItemSelected checks the flag again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * bindRequested marks a bindService call that may not have connected yet; audioBound marks a
     * live connection. onStart binds only when both are false, and onStop unbinds if either is
     * set.
     */
    private boolean bindRequested = false;
    private boolean audioBound = false;
    private AudioService audioService;
    /**
     * Receives the AudioService reference, then reconciles the two playlists and any pending
     * auto-play once the service is available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries the service through serviceRef; the result of get() is checked
            // for null below before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;

            // check if we are playing the current playlist
            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {

                    // Check for pause since seekbar won't update
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // While paused the progress updater is not scheduled, so the time text
                        // blinks to show the pause instead.
                        startTimeBlink();
                    }
                }
            }

            // Sync the service's playlist with ours.
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service has no list or an empty one, it takes ours.
                // If it holds an equal list, we adopt its instance. If it plays an unrelated list,
                // that list is left alone.
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(otherPlaylist)) {

                    // Adopt the service's matching playlist instance.
                    playlist = otherPlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    // Points the adapter at the adopted instance, so the rows follow the index the
                    // service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }

                // See if we should auto-start a newly loaded playlist. As in refreshPlaylistView,
                // only a stopped service, or one paused on another playlist, is started.
                boolean matchesLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service gives true. A service paused on this same playlist
                // gives false, so a resumable pause is not restarted at another row. A service
                // paused on another playlist gives true, and a playing service gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesLoaded);
                // Auto-play requests are cleared even when canAutoPlay is false, so a request made
                // while something else plays is dropped rather than retried.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Once bound, the cache service is pointed at the shared cache file first and then
            // given this station's cache file to load and merge; these two calls run in that
            // order.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Null until the cache connection delivers it. While it is null, the download and delete
     * actions start AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    /**
     * Flipped on each blink tick. The tick sets visibility from the current value and then inverts
     * it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time once, then reposts itself 1000 ms later while the service
     * reports playing. The chain ends by itself on pause or stop, and onStop removes any pending
     * post from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // There is nothing to read before the service is bound; updateNowPlayingUi restarts
            // the chain later.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position, and the text then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // See if we should still be updating
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // See if we should still be updating
                if (audioService.isPlaying()) {
                    // Same one-second cadence, posted through the time view when the screen has no
                    // seek bar.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Toggles the time text on each tick. Example: with titleBlinkVisible false, the first tick
     * hides the text and sets the flag true; the next tick shows it and sets the flag false.
     * stopTimeBlink forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999" and URL
     * "u" give "Song (A, 1999) u" inside R.string.listening_to. Missing parts are skipped along
     * with their commas. With no title the URL alone is used, and a null track, or one with no
     * title and no URL, gives an empty string.
     */
    private String buildListeningToText(AudioItem track) {
        // Stays empty unless a title or URL is found. An empty result lets callers substitute the
        // station name.
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Further examples: no artist with album "B" and year "2001" gives "Song (B,
                // 2001)", and a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                trackTitle = title;

                if (track.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.url;
                }
            } else {
                // The track may have only a URL
                String trackUrl = track.url;
                // With no title, the URL alone is shared, without any parenthesised details.
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackTitle = track.url;
                }
            }
        }

        // Returning "" rather than the formatted string with an empty argument lets callers test
        // the length to pick their fallback.
        if (trackTitle.length() == 0) {
            return "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Final step of the save flow, reached once system settings can be written. It records the
     * pending code and row, then takes one of three paths. It requests WRITE_EXTERNAL_STORAGE,
     * with the answer returning to onRequestPermissionsResult under the same code. It shows a
     * rationale dialog first when the platform asks for one. Or, with the permission already held,
     * it calls setAsRingtone at once.
     */
    private void saveWithPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // If we don't already have permission to write to external
        // storage, request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Just request the permission if no explanation is needed.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission code doubles as the request code, so onRequestPermissionsResult
                // can map the answer back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
                return;
            }

            // Show user an explanation.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter because the click
                                    // arrives after this method has returned.
                                    ActivityCompat.requestPermissions(Radio107514.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any other button, ends the flow and forgets
                                    // the pending row.
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );

            return;
        }

        // We already have this permission, so set the ringtone.
        switch (permissionCode) {
            // Maps the request code to a RingtoneManager type. An unknown code starts nothing but
            // still clears the pending state below.
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy. maxAgeMillis is the accepted
     * age of that copy: onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, and
     * onCreate passes 0 while track info was open. The answer arrives in PlaylistManagerReceiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.fenvanix.moscow.Radio107514.PlaylistManager.action.LOAD",
                null, this, Radio107514_PlaylistManager.class);

        loadPlaylistIntent.
                putExtra(
                        "com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                        "Radio107514_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Result entry point for the info tasks, called from their callbacks. The task fields are
     * cleared at once, and the dialog work is then posted to the UI thread through handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clear our instance info here before we post the
        // datasetchanged message.
        trackInfoTask = null;
        gettingTrackItem = null;

        // Create the presentation layer from the track info in the UI thread;
        // we were in a background thread.
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards the managed spinner, so the next showDialog for it
                    // runs onCreateDialog and onPrepareDialog afresh and starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by identity: only info that is not the TrackInfo2.empty() object is
                    // shown in detail.
                    boolean showDetails = info != null && info != TrackInfo2.empty();
                    // Details are shown only for a non-null result that is not the
                    // TrackInfo2.empty() object. Otherwise the dialog gets the plain title and an
                    // empty status block, which onPrepareDialog hides.
                    if (showDetails) {
                        String sep = System.getProperty("line.separator");

                        String title = item.title;
                        String songTitle = info.getSongTitle();
                        // Example: title "Song" and song title "Radio X" give "Song", two line
                        // separators, then "Radio X".
                        if (songTitle.length() > 0) {
                            // Two separators put the song title one blank line below the item
                            // title.
                            title += sep + sep + songTitle;
                        }
                        trackInfoTitle = title;

                        // Builds the status block as five lines, each from a format string
                        // resource: online when info.status is non-zero, otherwise offline;
                        // current and unique listeners; peak listeners; maximum listeners;
                        // bitrate.
                        String shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never has an artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as open before showDialog, because onPrepareDialog fills
                    // the views only while this flag is true.
                    showingTrackInfo = true;

                    // The first call builds the dialog in onCreateDialog. Every call runs
                    // onPrepareDialog, which copies the fields above into the dialog.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be a
     * different instance. It then stores the mode under PLAYLIST_MODE, where getPlaylistMode looks
     * first. A null or empty modeName skips the toast, as the options menu items do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeName) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit stores the value before returning, so a later getPlaylistMode call sees
                // it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeName == null || modeName.length() <= 0) {
            return;
        }

        showToast(modeName);
    }

    /**
     * Same pattern for repeat: the service, our playlist and the REPEAT_MODE preference all get
     * the new mode, and a non-empty modeName is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeName == null || modeName.length() <= 0) {
            return;
        }

        showToast(modeName);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancels by
     * back or an outside tap go to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is ours. Example: a
     * service playing a different list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL, or one equal to
     * lastBadHtml, gives false, and onPrepareDialog then shows empty info without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system screen that grants this package write access to system settings. The
     * outcome returns to onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST, which resumes
     * saveWithPermission with the stored code and row.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                permIntent.setData(Uri.parse("package:com.fenvanix.moscow"));
                                startActivityForResult(permIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Ignores null or empty messages. Otherwise it updates and shows the shared Toast, which is
     * created on first use with empty text.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Colors for the control bar. applyToolbarTheme overwrites them from the theme or from the
     * swatch, and onToolbarSwatchReady sets the background.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private int toolbarBackgroundColor;

    /**
     * A primaryColor of -1 means take the control color from the toolbar theme attribute; any
     * other value is used directly. When the theme attribute is unset (id 0), toolbarColor keeps
     * its previous value. The result tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
                toolbarColor = primaryColor;
            }
        } else {
            toolbarColor = primaryColor;
        }

        // The accent starts equal to the control color and is replaced by the theme's accent when
        // the theme exists, with toolbarColor passed in as the fallback.
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), toolbarColor);
        }

        // Apply to the controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        // findViewById can return null when the controls stub was not inflated, so each view is
        // checked.
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs a chain of checks, each ending with its own long toast: external storage mounted,
     * playlist present, row index valid, track not a live stream, and telephony for the ringtone
     * type. Only after all pass does it hand the track, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Will be here if external storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Extract the info for the specified track menu item.
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
            track = playlist.getItem(trackIndex);
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure this media is not streamed
        if (track.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // At this point, external storage is available.
        // Ringtones can only be set on devices with telephony.
        boolean isOnCellular = isOnCellularNetwork();
        // Notification and alarm sounds pass without telephony; only TYPE_RINGTONE needs a phone
        // radio.
        if (!isOnCellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The track goes into the intent as an extra, together with the playlist folder and the
        // ringtone type.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", track);
        setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Resolves the display name used in the failure toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * Looks the view up on first use; a layout without R.id.time_current makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the row in our playlist, then asks the service to play it through a play intent. The
     * adapter supplies the track only as a presence check; a null track or an unbound service
     * starts nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track == null) {
            return;
        }

        // The service's playlist is replaced with ours before the intent is sent, so TRACK_INDEX
        // refers to a row of this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            // Starting the service as well as binding it keeps it running after this activity
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);

            // Start first in case we never connect
            startService(intent);

            // Reset the displayed track title until the broadcast arrives
            trackTitleView = null;

            // Bind so that we get notifications
            if (!audioBound) {
                // bindRequested stops onStart from issuing a second bind before the connection
                // arrives. When the service is already bound, the UI refreshes directly.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Caches the text in statusText, which is saved across recreation and read by the stop
     * handling in AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A skeleton playlist with
     * path, modes and id goes into the manager's static slot. The intent carries the resource
     * array ids for files, titles, descriptions and types, plus SAVE_AFTER_EXPANDING. The result
     * returns as PLAYLIST_EXPANDED or as an ERROR_EXPANDING status, and either one stops the
     * refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.fenvanix.moscow.Radio107514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107514_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107514/radio_playlist_480849_504518_107514";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The id is this class's name, the same id that the direct resource build in onCreate
        // uses.
        Radio107514_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107514_track_files);
        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107514_track_titles);
        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107514_track_descriptions);
        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107514_track_types);
        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107514_playlist.json");
        expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the scroll position, then tries any pending
     * auto-play. The auto-play rules match onServiceConnected and need both a playlist and a bound
     * service, so whichever of the two arrives last performs it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only hand it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107514));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int firstVisible = 0;
        // getPreferences uses this activity's own file, separate from the fixed-name file behind
        // getPrefs. listIndex is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // See if we should auto-start a newly loaded playlist
        if (autoPlayTrack >= 0) {
            // Example: a service paused on this same list gives no auto-play, so an interrupted
            // track is not replaced by the requested one.
            boolean matchesLoaded = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !matchesLoaded)) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not playback started, so the request is used at most once.
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {

            // Auto-play track 0 if the service is preparing, or paused
            // on another playlist.

            boolean matchesLoaded = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !matchesLoaded)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed-name file, unlike getPreferences, so any component opening the same name sees
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row for refreshPlaylistView, together with the playlist's
     * playback state and current index. It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Always keep track of current list item
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs for an empty list or when no row fits completely on screen; 0
        // restores the list to the top.
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);

                if (playlist != null) {
                    // Stored as the enum name, so reading it back needs valueOf with the same
                    // constants.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Precedence is the stored preference, then our playlist, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * True only when the service's playlist is the same list as ours. Most UI updates and all
     * service broadcasts are skipped otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Below VERSION_CODES.M there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Tests for telephony hardware through the phone type, not for the active network. A tablet
     * without a radio gives false, and a phone on Wi-Fi gives true. A missing TelephonyManager
     * counts as true.
     */
    private boolean isOnCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item exists, the spinner is shown as its action view at once. Before
     * onCreateOptionsMenu has run, only refreshProgressActive is set, so that method can replay
     * the request.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Clears both the visible spinner and any pending spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressActive = false;
    }

    // Stops the blinking of the time display and makes it visible again.
    private void stopTimeBlink() {
        // Does nothing before the time view has been looked up, since there is then nothing to
        // make visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it plays our
     * playlist. The title is taken from the service only when trackTitleView is null, a state that
     * onStop and playTrack arrange. The progress chain starts when the service is playing.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

            // If playing, update the time again in a second
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Restarts the one-second updater; onStop removes it again.
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it is set
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107514.PlaylistManager.action.SAVE", null, this, Radio107514_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107514_playlist.json");
        Radio107514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, carrying over its
    // current track and playback state when the service plays a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping playback continuity. With no
        // service playlist, the new one is simply set. If the service list matches ours, only its
        // playback state is copied over. If it differs from ours but is the same as the new one,
        // the current row is carried over too. If it is unrelated, nothing changes and the service
        // keeps its list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist != null) {
            Playlist.prepare();

            if (!otherPlaylist.matches(playlist)) {
                if (!otherPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Use index if it corresponds to current item
                int idx = otherPlaylist.getCurrentIndex();
                // The service's index is trusted only if it still points at the item the service
                // is playing.
                if (idx == -1 || !AudioItem.areSame(otherPlaylist.getItem(idx), audioService.getCurrentItem())) {

                    // Cannot use index; try to match current item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Example: the service plays "b" at index 2 of its list, but "b" sits at
                        // index 1 of the new list. indexOf finds 1; failing that, the URL lookup
                        // tries.
                        idx = newPlaylist.indexOf(currentItem);
                        if (idx == -1) {
                            // URL matching covers a track whose object differs but whose address
                            // is the same.
                            idx = newPlaylist.indexOfUri(currentItem.url);
                        }
                    } else {
                        idx = -1;
                    }
                }
                // An index of -1, or one past the end, leaves the new playlist's current row
                // unchanged.
                if (newPlaylist.isValidIndex(idx)) {
                    newPlaylist.setCurrentIndex(idx);
                }
            }

            // Set saved playback state
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service has no playlist, or after the carry-over above.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_STREAM;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over each row of radio.playlist that reconciles cache records with the files
     * on disk and with playback. It returns true when any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio107514 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Without cache availability every file check below fails, so available records
                // are marked unavailable and downloaded ones are reset to NONE.
                boolean syncWithPlaylist = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.isDownloadAllowed();

                if (radio.audioService != null) {
                    // With a service bound, rows also get play states; this flag decides whether
                    // any row can count as the current one.
                    boolean playingCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // Using AudioItem.empty() as the current track keeps isCurrent false for every
                    // row while the service plays another list.
                    AudioItem currentTrack = playingCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();

                    // isCancelled is checked for each row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.url;
                        boolean isCurrent = track.isSameAs(currentTrack);

                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem item = radio.audioCacheService.getItem(url);

                            // A record marked available whose file is gone, or whose file name is
                            // empty, is flipped to unavailable.
                            if (item.available) {
                                boolean isDownloaded = false;
                                if (syncWithPlaylist) {
                                    isDownloaded = radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                }
                                if (!isDownloaded) {
                                    radio.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Decide whether the downloaded file still exists
                                boolean isDownloaded = false;
                                if (syncWithPlaylist) {
                                    isDownloaded = radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                }
                                // A DOWNLOADED record becomes available again when its file exists
                                // and otherwise returns to NONE; either way the list is redrawn.
                                if (isDownloaded) {
                                    radio.audioCacheService.setAvailable(url, true);
                                } else {
                                    // Not found on cache; mark as NONE.
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // May need to find and start any not running
                            CacheItem.CacheState state = item.state;
                            // Queued downloads are restarted only when policy allows downloads and
                            // the track is downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    radio.audioCacheService.download(track.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record on any row other than the
                                // service's current one is set to STOPPED, which clears stale
                                // markers.
                                if (!playingCurrentPlaylist || !isCurrent) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row mirrors the service: STREAMING when it plays a stream,
                        // PLAYING for other playback, PAUSED when paused. A stopped service leaves
                        // the record as it is.
                        if (playingCurrentPlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // We're not playing
                    int playlistSize = radio.playlist.size();
                    // Without a service only the file checks run, and play states are left
                    // untouched.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.url;
                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem item = radio.audioCacheService.getItem(url);

                            if (item.available) {
                                boolean isDownloaded = false;
                                if (syncWithPlaylist) {
                                    isDownloaded = radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                }
                                if (!isDownloaded) {
                                    radio.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Decide whether the downloaded file still exists
                                boolean isDownloaded = false;
                                if (syncWithPlaylist) {
                                    isDownloaded = radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                }
                                if (isDownloaded) {
                                    radio.audioCacheService.setAvailable(url, true);
                                } else {
                                    // Not found on cache; mark as NONE.
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task skips the redraw; onStop is what cancels it.
            if (isCancelled()) {
                return;
            }

            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the controls, dropping every broadcast
     * while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null extra or an unknown name, so the service must send an
                // exact PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    // Preparing shows the pause button early and resets the time, so the old
                    // position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused swaps the buttons and starts the blink; the progress updater stops by
                    // itself.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;

                    // onStop may have cleared the seek bar, so it is looked up again before the
                    // reset.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // Example: a status of "Song A" is cleared to "", while a status already
                        // equal to the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows show per-track state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position goes to the bar when one is present, and always to the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title does not already show no_track.
                String titleText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without a message is
                // ignored.
                String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles answers from the playlist manager service: loaded, not loaded (which triggers an
     * expansion), expanded, saved and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with our
                // previous one. It is true when the service has no list or already plays the
                // previous one.
                boolean implicitlySelectedBySetCommand = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat restarts as OFF on each load, while shuffle comes from getPlaylistMode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // The loaded list arrives through the manager's static slot, not the intent. A
                // null value leaves the current playlist in place.
                Playlist loadedPlaylist = Radio107514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore persisted from saved prefs, which will have first preference.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize playlist now.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Always save so it has the track data
                    savePlaylist();

                    // When the service had no list or had our previous one, it takes the new list
                    // here as well, whatever syncServicePlaylist decided.
                    if (implicitlySelectedBySetCommand) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // After the swap the UI is refreshed and the pause blink restarted, as in
                    // onServiceConnected.
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create and expand the playlist
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, except that no save is requested here and the
                // refresh spinner stops even when no list came back.
                boolean implicitlySelectedBySetCommand = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio107514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore persisted from saved prefs, which will have first preference.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize playlist now.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (implicitlySelectedBySetCommand) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                stopRefreshProgress();
            } else if ("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, which is ending the spinner that
                // expandPlaylist started. valueOf throws on a name outside PlaylistStatus.
                String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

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
     * A negative index is ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every item stores the row index as its item id and
     * the action as its group id. The info entry needs a track at that row, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist == null) {
            return;
        }

        // An out-of-range index gives a menu with no entries.
        if (playlist.isValidIndex(index)) {
            AudioItem currentTrack = playlist.getItem(index);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);

                // Info
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices with telephony only
            if (canSetRingtone && isOnCellularNetwork()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the write-settings screen. If the permission is now granted and a save is
     * pending, the flow re-enters saveWithPermission, which goes on to the storage permission;
     * otherwise the pending save is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check whether we should start the set ringtone service now that we can write to system settings
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play sends our list and its current row, or row 0 without a
     * playlist. Pause and stop act on whatever the service plays. Previous and next go to the
     * service only when it plays our list; otherwise they only move our selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.
                        putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist
                                .getCurrentIndex()
                                : 0);
                intent.
                        putExtra
                                ("com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this list, only the local selection moves and the
            // rows redraw; nothing starts playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass
                                ()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass
                                ()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Example: SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // toggle mode
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // toggle mode
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the item id and the action as the group id.
        // An id of -1 is passed to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                // Selected ringtone check for WRITE_SETTINGS permission
                case MENU_GROUP_RINGTONE:
                    // Each setter action re-checks its flag and then handles write-settings before
                    // the storage permission. If canWriteSettings is true it goes straight to
                    // saveWithPermission; otherwise the system screen opens first.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (canShare) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // A row with no title and no URL is shared as listening to the
                                // station name.
                                String trackString = buildListeningToText(track);
                                if (trackString.length() == 0) {
                                    trackString = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        trackString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();

                            // Display progress dialog
                            this.gettingTrackItem = track;
                            // onPrepareDialog starts the fetch from gettingTrackItem, so the field
                            // must be set before showDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Both play entries start the row at once through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NOW:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_DOWNLOAD:
                    // Downloads the row and passes along a way to play it. A play intent for this
                    // row is built and tagged with the playlist id, the manager prefix, the title
                    // and a pending reload of the playlist file. It is wrapped in a PendingIntent
                    // and handed to the cache service together with the track URL.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        // Skip live streams
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep each PendingIntent
                            // distinct, because the system reuses a PendingIntent whose request
                            // code and intent match an existing one.
                            int intentId = IdGenerator.next();
                            Playlist playlistRef = playlist;

                            Intent notNowPlayIntent =
                                    new Intent(
                                            "com.fenvanix.moscow.audio.action.PLAY",
                                            null, this, AudioService.class);
                            notNowPlayIntent
                                    .putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                            notNowPlayIntent.
                                    putExtra(
                                            "com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                            if (playlistRef != null) {
                                notNowPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlistRef.id);
                            }

                            notNowPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107514_PlaylistManager.getPackagePrefix());

                            String trackTitle = track.title;
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                notNowPlayIntent.putExtra("com.fenvanix.moscow.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Radio107514_PlaylistManager.createLoadIntent(this, "Radio107514_playlist.json");
                            notNowPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, intentId, notNowPlayIntent, 0);

                            if (intent != null) {
                                // With the cache service bound, it is called directly. Otherwise
                                // the same URL and autoplay intent are sent to AudioCacheService
                                // by intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.url,
                                            false,
                                            true,
                                            intent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", track.url);
                                    downloadIntent.
                                            putExtra(
                                                    "com.fenvanix.moscow.extra.AUTOPLAY", true);
                                    downloadIntent.
                                            putExtra
                                                    ("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                                            intent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // A null PendingIntent ends handling with a toast.
                                return true;
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_NO_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        // Skip live streams
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Same routing without the autoplay intent; the intent path sends
                            // AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", track.url);
                                downloadIntent.
                                        putExtra(
                                                "com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancel has no intent path, so it needs the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the service's current playback, and only when it
                    // plays this playlist and the index is its current one. Other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_RESET_TO_START:
                    // Rewinds a row. For the service's current row on our list, both the playback
                    // position and the cached progress are reset. For any other row only the
                    // cached progress is reset, and only when the cache service is bound. Example:
                    // rewinding row 3 while the service plays row 1 of our list clears only row
                    // 3's stored progress.
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = playlistMatches && playlist.isCurrentIndex(index);

                        if (canPlay) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            // Update the track progress UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.url);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", track.url);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores dialog and refresh state, reads the auto-play extras, then
     * either starts the playlist or waits for it. The radio controls are inflated from the stub
     * before any button lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are local broadcasts: the receivers registered in onStart see only intents sent
        // within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107514_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with an
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button registers this activity as its click listener, and onClick tells them apart
        // by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the default station id is set on each creation.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        boolean wasShowingTrackInfo = false;

        // Restore saved state
        if (savedInstanceState != null) {
            // Restores dialog and status state; a restored gettingTrackItem marks a fetch that
            // recreation cut off.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Puts the saved status text back into the title view.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner request, the refresh item and expandability carry over, so
            // onCreateOptionsMenu and onRestart behave as they did before recreation.
            refreshProgressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // Get flags from Intent extra

        // AutoPlayTrack: start playing that track once the playlist is ready.

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not trigger another auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoPlayPending only for a new creation that was not started from a notification.
        boolean autoPlay = savedInstanceState == null && !startedFromNotification;
        // A start from a notification, or a recreation, does not auto-play.
        autoPlayPending = autoPlay;

        // Playlist
        if (!Radio107514_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the playlist source is chosen here. Expandable lists are
            // loaded from the saved copy and expanded if loading fails; the accepted age is up to
            // 24 hours, or 0 while track info was being shown or fetched. Other lists are built
            // synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107514_track_types, R.array.Radio107514_track_files);
            if (playlistExpandable) {
                // The playlist is expandable; load the saved copy, which is expanded
                // if it can't be loaded.
                needRefreshAction = true;

                // Refresh period: 24 hours
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Build the playlist from resources directly.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio107514/radio_playlist_480849_504518_107514";
                // The four string arrays give the files, titles, descriptions and types row by
                // row.
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Radio107514_track_files, R.array.Radio107514_track_titles, R.array.Radio107514_track_descriptions, R.array.Radio107514_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The service may not be bound yet. In that case refreshPlaylistView only fills
                // the list, and onServiceConnected handles auto-play.
                playlist = resourceBuilder.build();

                // Populate the list view
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast delivers the list later. A fresh creation
            // still needs to know whether the refresh item applies.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107514_track_types, R.array.Radio107514_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expanding, show progress.
            if (Radio107514_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion already running; that expansion's broadcast
                // stops it again.
                startRefreshProgress();
            }
        }

        // Volume keys control music, not phone ringers
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Configuration data
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display's current rotation is kept in the rotation field.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once, until removeDialog discards it. The content is filled in
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by either route clears the flag, so the saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog, so
                // onPrepareDialog builds a fresh one next time. With no task running, nothing more
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the operation
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when shown; otherwise the item is removed.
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
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item; removing it stops the user from
        // selecting it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            // This will make sure the user can't subsequently select it.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the references to the fetched item and to the
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // skipSuper marks the items handled here; all others go to the superclass. The shuffle
        // entries do not set it, so the superclass also sees them.
        boolean skipSuper = false;
        switch (item.getItemId()) {
            // For safety, you can always refresh the playlist explicitly
            case R.id.refresh:
                // The scroll position is stored first, so the list comes back at the same row
                // after expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                skipSuper = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist exists; without one they pass to
                // the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    skipSuper = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    skipSuper = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    skipSuper = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                skipSuper = true;
                break;

            case R.id.share: {
                String trackString = "";

                // Example: service text "Song - Artist" with URL "u" shares listening_to("Song -
                // Artist") followed by " u", and the no_track text is never shared. Without a
                // service track, our current row goes through buildListeningToText. With nothing
                // at all, the station name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track))) {
                        trackString = getString(R.string.listening_to, titleString);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    trackString = buildListeningToText(track);
                }

                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.
                        putExtra
                                (android.content.Intent.
                                                EXTRA_TEXT,
                                        trackString);

                startActivity(sharingIntent);
                skipSuper = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                skipSuper = true;
                break;
        }

        // Handled items return true; otherwise the superclass answer is returned.
        if (!skipSuper) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so a later refresh or recreation restores it.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on each show. Each optional section (artist, album, year, status block,
                // description) shows its heading, divider and text only when its field is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out;
                                // before layout, ScrollView would clamp the offset against a
                                // content height of zero.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Start asynchronous retrieval
                final AudioItem item = gettingTrackItem;
                // Chooses the fetch. Live streams whose URL is not lastBadHtml go to
                // StreamInfoTask, and other live streams show empty info at once. Stored tracks go
                // to AssetInfoTask when bundled as assets and to RemoteInfoTask otherwise.
                if (item != null) {
                    boolean streaming = item.type.isLiveStream();

                    if (streaming) {
                        if (isNewHtml(item.url)) {
                            gettingTrackItem = item;
                            // Start asynchronous retrieval
                            StreamInfoTask.ResultListener callbacks = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            StreamInfoTask trackTask = new StreamInfoTask(callbacks);
                            trackInfoTask = trackTask;
                            // The task is kept in trackInfoTask, so the spinner's cancel and
                            // onDestroy can stop it.
                            trackTask.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        // Start asynchronous retrieval
                        InfoCallback callbacks = new InfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Clears the fetch marker first, then passes the result and the
                                // row to Radio107514InfoCallback.
                                gettingTrackItem = null;
                                new Radio107514InfoCallback(Radio107514.this, item).onTrackInfo(trackInfo);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask trackTask = new AssetInfoTask(callbacks);
                            trackInfoTask = trackTask;

                            try {
                                // Example: folder "music" and URL "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String prefix = "";
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    prefix = folder + "/";
                                }

                                String url = item.url;
                                url = prefix + url;

                                AssetFileDescriptor input = getAssets().openFd(url);

                                trackTask.execute(input);
                            } catch (IOException ex) {
                                // An unreadable asset still yields a dialog with the plain title
                                // and description, posted like a normal result.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                this.gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask trackTask = new RemoteInfoTask(callbacks);
                            trackInfoTask = trackTask;
                            trackTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // With no row to fetch, the spinner is removed; the removal is posted so it
                    // runs after the current showDialog call returns.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the storage requests from saveWithPermission. The row comes from
        // pendingTrackIndex because the result arrives later. A denied or cancelled request, whose
        // arrays may be empty, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including the codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status re-expands, and a SAVED
        // status reloads the saved copy if it is up to 24 hours old. Any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio107514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view at save time, because trackInfoScrollY is
        // not updated while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshProgressActive);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Audio service
        if (!audioBound && !bindRequested) {
            // Binds with a START action intent. BIND_AUTO_CREATE creates the service if needed,
            // and audioConnection does the rest once connected.
            bindRequested = true;

            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service
        if (audioServiceReceiver == null) {
            // Filter for the service's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.
                    addAction
                            ("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist
        if (playlistReceiver == null) {
            // Filter for every answer PlaylistManagerReceiver looks at.
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio107514.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already bound, as after a restart.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Radio107514_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist on each stop unless the manager is already saving or expanding
            // it.
            savePlaylist();
        }

        // The background cache pass does not outlive the started state.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind was only requested, so a connection arriving later is not
        // delivered after stop.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and progress updates stop here; onServiceConnected and updateNowPlayingUi
        // restart them.
        stopTimeBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Set to null so we can reinit current UI
        trackTitleView = null;
        // The cleared views are looked up again on demand, and a null trackTitleView makes
        // updateNowPlayingUi fetch the title from the service.
        seekBar = null;

        // Stops any refresh spinner and forgets a pending spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" argument.
        return Radio107514.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchColor) {
        // A bgColor of -1 means no background color was found. The swatch color is passed on,
        // where -1 again means read the color from the theme.
        if (bgColor != -1) {
            toolbarBackgroundColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Radio107514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
