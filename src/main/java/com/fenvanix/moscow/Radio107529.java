/*
 * Shows a radio playlist and drives its playback through a bound AudioService, mirroring the
 * service's state from local broadcasts. onCreate builds the playlist from resource arrays. When
 * the playlist is expandable, it instead asks Radio107529_PlaylistManager to load or expand it,
 * and the results come back as broadcasts that replace the playlist and sync it into the service.
 * onStart binds the service and registers three receivers; onStop saves state and undoes both. The
 * playlist, audioService and the one-shot auto-play flags are shared by the receivers, the service
 * connection and the click handlers. Row context menus open track-info dialogs fed by background
 * tasks, and offer permission-gated ringtone saving, sharing and cache actions.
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

public class Radio107529 extends AndromoActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name handed to audioCacheService.loadAndMerge once cacheConnection reports the cache service
     * as connected.
     */
    protected static final String CACHE_FILENAME = "Radio107529_cache.dat";

    /**
     * One file name serves loading, saving and saving after expansion in the playlist manager. The
     * pending load intent built for the download action also uses it, so all of these paths read
     * and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio107529_playlist.json";
    /**
     * Set as the expander path both for the playlist built directly in onCreate and for the
     * placeholder playlist handed over in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio107529/radio_playlist_480849_504518_107529";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is forwarded to the manager as the maximum
     * age of the stored file; onCreate passes 0 instead while a track-info dialog is showing or
     * being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Shared preferences file for PLAYLIST_MODE and REPEAT_MODE, kept apart from the
     * activity-private getPreferences store that holds the list position and playback state.
     */
    private static final String AUDIO_PREFS_NAME = "com.fenvanix.moscow.AudioActivity";

    /**
     * These three keys live in getPreferences(MODE_PRIVATE) and are written together by
     * savePlaybackState. refreshPlaylistView reads listIndex back to restore the scroll position.
     */
    private static final String PREFS_LAST_POSITION_KEY = "listIndex";
    private static final String PREFS_CURRENT_TRACK_KEY = "currentTrack";
    private static final String PREFS_PLAYBACK_STATE_KEY = "playerState";

    // these are the keys used in the saved instance state (Bundle) to hold values across screen rotations etc
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds refreshInProgress, so that after recreation onCreateOptionsMenu can put the spinner
     * back on the refresh item.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
     * for expandable playlists.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Holds lastBadHtml, the url of a live stream whose info query came back empty, so the
     * restored activity skips querying it again.
     */
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Holds pendingTrackItem as a Parcelable. Its presence on restore both marks an unfinished
     * info request and makes onCreate load the stored playlist with a maximum age of 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds whether the track-info dialog was open, so the fields restored below can refill it and
     * the playlist load uses a zero maximum age.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track-info dialog, read live from its scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the last title passed to setTrackTitle, so onCreate can show it again before the
     * service reconnects.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * onCreateItemContextMenu never adds items with these group ids. onContextItemSelected handles them
     * by the playlist position carried in the item id.
     */
    private static final int ID_CONTEXT_MENU_11_DOWNLOAD = 11;
    private static final int ID_CONTEXT_MENU_12_ENQUEUE = 12;
    private static final int ID_CONTEXT_MENU_13_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_14_PLAY = 14;
    private static final int ID_CONTEXT_MENU_15_PLAY_ALT = 15;
    private static final int ID_CONTEXT_MENU_16_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_17_STOP = 17;
    private static final int ID_CONTEXT_MENU_18_REWIND = 18;
    private static final int ID_CONTEXT_MENU_19_DELETE = 19;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, and onPrepareDialog fills them each
     * time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume or drop the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean activityVisible = true;
    /**
     * Static, so one ParentChecker is shared by every instance; isParentReachable asks it with
     * this activity and the "material" argument.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Context-menu group ids. Ids 1 to 3 double as permission request codes:
     * setRingtoneAfterPermission switches on the literal values 1, 2 and 3, and
     * onRequestPermissionsResult switches on these constants.
     */
    private static final int CONTEXT_MENU_1_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_2_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_3_SET_ALARM = 3;
    private static final int CONTEXT_MENU_4_SHARE = 4;
    private static final int CONTEXT_MENU_6_TRACK_INFO = 6;

    /**
     * Receivers are non-null only between onStart and onStop. The null checks in onStart stop a
     * second registration, and onStop nulls them after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Stays -1 until onCreate fills it with StationNames.getDefaultId. Share texts fall back to
     * the station name under this id when a track yields no text.
     */
    int stationNameId = -1;
    private int controlsColor;
    /**
     * Together these describe a ringtone request waiting on a permission answer: the request code
     * (1 to 3) and the playlist row. -1 in either means nothing is pending, and every outcome path
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and again when the toolbar swatch is ready. The
     * initial value remains only if the theme lookups fail and no swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and unbind or disconnect. audioService is not cleared
     * on disconnect, so the two can disagree.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection completes. onStart uses it to
     * avoid a second bind, and onStop uses it to unbind a bind that is still pending.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Filled by cacheConnection. When audioCacheService is null, the download, enqueue and delete
     * menu actions start AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate both adding the items in onCreateItemContextMenu and acting on them in
     * onContextItemSelected. With the values set here, only share and track info are offered.
     */
    private boolean canSetRingtone = false;      // CONTEXT_MENU_1_SET_RINGTONE
    private boolean canSetNotification = false;  // CONTEXT_MENU_2_SET_NOTIFICATION_SOUND
    private boolean canSetAlarm = false;         // CONTEXT_MENU_3_SET_ALARM
    private boolean canShare = true;             // CONTEXT_MENU_4_SHARE
    private boolean showShareAction = true;      // share item in the options menu
    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * True only for a fresh launch that did not come from the notification. The first of
     * refreshPlaylistView or onServiceConnected to see both a playlist and a service consumes it,
     * playing track 0 if the service is idle.
     */
    private boolean autoPlayOnStart;
    /**
     * Computed from the track type and file resource arrays. It selects the manager-based
     * load/expand path over direct construction, and enables the refresh action, saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu then starts
     * the spinner. It is cleared once the spinner is attached or stopped.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * Cancelled and cleared in onStop; onPostExecute ignores its result after cancellation.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheListener;
    /**
     * Replaced wholesale by the playlist receiver and by onServiceConnected, and it may still be
     * null while a load or expansion is running. After onServiceConnected it can be the very
     * object the service holds.
     */
    private Playlist playlist;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Info-task
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the time view according to timeBlinkOn and then flips the flag. The
     * view is looked up lazily, so it can still be null when a tick fires.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn?View.VISIBLE:View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to auto-play, taken from the "AutoPlayTrack" extra only when there is no saved state; -1
     * means none. onServiceConnected or refreshPlaylistView consumes it once, and it takes
     * priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    /**
     * State of the track-info dialog. setTrackInfoFields fills it, onPrepareDialog renders it, and
     * the instance-state bundle carries it across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The background query currently fetching track info. The progress dialog's cancel handler and
     * onDestroy cancel it, and showTrackInfo or the error paths clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose query produced no info. isNewHtml compares against it, so
     * a second request for that stream opens the dialog with empty info straight away.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog, because onPrepareDialog reads
     * it to start the query, and it is cleared when the query finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's text and scroll views.
     */
    private View trackInfoView;

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are dropped before playTrack,
        // which would otherwise set that index on the playlist.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position goes into each item's id and the action into its group id;
     * onContextItemSelected reads both back. Nothing is added for an invalid position, and a null
     * item gets the generic header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_6_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; hasTelephony treats a missing TelephonyManager as a
            // phone.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_1_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(CONTEXT_MENU_2_SET_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(CONTEXT_MENU_3_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_4_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts into the controls. Every action, errors included, is
         * ignored unless the service's playlist is this activity's playlist, so playback of
         * another screen's list never changes these views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant; any other string makes it throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zeroes the seek bar and time, so the
                    // previous track's progress does not linger while the new one buffers.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the title is cleared unless it already holds the no_track text.
                    // showTimeCurrent makes sure a paused blink does not leave the time hidden.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeCurrent();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes the time and schedules progressUpdater, which
                    // keeps polling the position every second while the service plays.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        break;
                    // Only the paused state starts the blinker; the other three states stop it
                    // through showTimeCurrent.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();   // highlight the current track
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and only looked up again by resetProgress, so while
                // it is null only the time text follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, the title shown, such as an error message, is kept
                // unless it is no_track. Null or empty text becomes the no_track message.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = statusText;
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String status = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles manager results. LOADED and EXPANDED adopt the manager's current playlist, apply
         * modes, sync it into the service and redraw; LOADED also saves it back. NOT_LOADED falls
         * back to expanding from resources, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below, because isSameAs
                // compares the service's list with the playlist this activity had before the load.
                boolean playerPlaylistIsMine = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load and expansion, whatever setRepeatMode
                // stored under REPEAT_MODE; shuffle comes from getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The playlist travels through the manager's static current playlist, not through
                // the broadcast intent; a null result leaves the old playlist untouched.
                Playlist playlistLoaded = Radio107529_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // Saving straight after the load writes the playlist back with the modes
                    // applied above, and also sets it as the manager's current playlist.
                    savePlaylist();
                    // The service is switched to the new object only when it had no playlist or
                    // was playing this activity's previous one, so a different list the service is
                    // playing is left alone.
                    if (playerPlaylistIsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a paused player is
                    // re-blinked here after the list is replaced.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to use, the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or ERROR
                // broadcast stops.
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Captured before the playlist field is replaced, for the same reason as in the
                // LOADED branch.
                boolean playerPlaylistIsMine = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist playlistExpanded = Radio107529_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playerPlaylistIsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshIndicator();
            } else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant exactly.
                    // Only ERROR_EXPANDING has an effect here: it ends the spinner that
                    // expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    private void loadPlaylistFile(final long maxAgeMilliseconds) {
        // Runs the load asynchronously in the manager service. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which only a registered
        // playlistReceiver sees.
        Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107529.PlaylistManager.action.LOAD", null, this, Radio107529_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist to write is published through the
     * manager's static setter just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107529.PlaylistManager.action.SAVE", null, this, Radio107529_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio107529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Chooses among three paths. Without storage permission it shows a rationale dialog or
     * requests the permission directly, and the answer arrives in onRequestPermissionsResult under
     * the same code. With permission it saves right away. Example: code 2 with permission granted
     * saves row trackIndex as a notification sound and clears the pending pair.
     */
    private void setRingtoneAfterPermission(int resultCode, int trackIndex) {
        permissionRequestCode = resultCode;
        pendingTrackIndex = trackIndex;

        // the storage permission has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // explain first if the user refused before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; only the positive button goes on to the
                // system permission request.
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107529.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale abandons the request, so no later
                                // callback acts on a stale row.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(explanation, okHandler, cancelHandler);
            } else {
                // The menu code doubles as the request code, so onRequestPermissionsResult can
                // tell which sound type to save.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
            }
        } else {
            // permission granted - set the ringtone, notification, or alarm
            switch (resultCode) {
                // Cases 1 to 3 are the values of CONTEXT_MENU_1_SET_RINGTONE through
                // CONTEXT_MENU_3_SET_ALARM; any other code saves nothing.
                case 1: saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds an empty placeholder playlist carrying the path, modes and id, and publishes it as
     * the manager's current playlist. It then sends the four resource-array ids so the manager can
     * fill it in the background. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107529_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the playlist onCreate builds directly, so both construction paths identify
        // the list the same way.
        expander.id = getClass().getName();
        Radio107529_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107529_track_files);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107529_track_titles);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107529_track_descriptions);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107529_track_types);

        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME, so a later load, for
        // example from onRestart, can find it.
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Started after the intent is sent; if the menu does not exist yet, the request is only
        // recorded.
        startRefreshIndicator();
    }

    /**
     * Before the options menu exists, refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu calls back here. Once the progress view is attached, the pending flag is
     * cleared.
     */
    private void startRefreshIndicator() {
        if (refreshItem == null) {
            this.refreshInProgress = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        }
    }

    /**
     * Clears both the attached spinner and any remembered request, so a later menu creation does
     * not restart it.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, then scrolls to the saved
     * listIndex (default 0). Finally it runs the one-shot auto-play: a pending autoPlayTrack
     * first, otherwise track 0 when autoPlayOnStart is set. Playback starts only if the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // This activity acts as the adapter's context, click listener and context-menu
            // listener.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107529);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastListIndex = prefs.getInt(PREFS_LAST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        // Auto-play needs a bound service; when it is not yet connected, onServiceConnected
        // applies the same logic later.
        if (playlist != null && audioService != null) {
            // Example: a launch with AutoPlayTrack 3 while the service is paused on this same
            // playlist plays nothing, but both flags are still cleared so no later refresh plays
            // it.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here skips the flag reset below, which is harmless because the flag is
                // already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Points the service at newPlaylist while keeping its place. If the service holds the list
     * this activity had, or nothing, newPlaylist simply replaces it. If the service plays an
     * unrelated list, nothing changes. Otherwise the current index and the playback state are
     * carried over before the service gets newPlaylist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // With no service playlist, the index and state steps are skipped and newPlaylist is
        // installed as it is.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // matches compares the service list with the activity's old playlist field, not with
            // newPlaylist; when they match, no index is carried over.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    // the service is playing some other playlist
                    return;
                }
                // the service's playlist is the same as newPlaylist - decide which index to use
                int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is kept only if it still points at the item the service
                // is playing. Otherwise that item is searched in newPlaylist, first as an item and
                // then by url. Example: service index 2 but the playing item now sits at row 5
                // gives 5; not found gives -1, and the index is left unset.
                if (newPlaylistIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newPlaylistIndex = newPlaylist.indexOf(currentItem);
                        if (newPlaylistIndex == -1) {
                            newPlaylistIndex = newPlaylist.indexOfUri(currentItem.url);
                        }
                    } else {
                        newPlaylistIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                    newPlaylist.setCurrentIndex(newPlaylistIndex);
                }
            }
            // The service's playback state is copied onto the new list whenever the service had a
            // playlist, including the case where the old list matched.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Save the list position, playback state and current track.
     */
    private void savePlaybackState() {
        // Nothing is saved when the layout manager is missing, so the previous values stay.
        if (layoutManager != null) {
            int selectedItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // An empty or unlaid list reports NO_POSITION, which is stored as row 0.
            if (selectedItemPosition == RecyclerView.NO_POSITION) {
                selectedItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LAST_POSITION_KEY, selectedItemPosition);
                    if (playlist != null) {
                        // The playback state and current index are only written when a playlist
                        // exists; name() requires playbackState to be set.
                        editor.putString(PREFS_PLAYBACK_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();    // commit the changes synchronously
                }
            }
        }
    }

    /**
     * Used by the shuffle and repeat settings; separate from getPreferences, which is keyed to
     * this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE, then the playlist's mode,
     * then the service's mode, then SEQUENTIAL. A stored value must be an exact ShuffleMode name
     * for valueOf. Example: no stored value and no playlist yet, with a bound service, returns the
     * service's mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Applies the mode to the activity's playlist and the service's playlist, which can be the
     * same object. It then persists the name under PLAYLIST_MODE, so getPlaybackOrder prefers it
     * from now on.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message, as the options-menu items pass, shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service through its setter and on the activity's playlist, then persists
     * it under REPEAT_MODE. The playlist receiver still resets repeat to OFF on the next load or
     * expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order: controls and list views first, then instance state, then
        // intent extras, then the choice of playlist source, and theme colors last. The source
        // step can call refreshPlaylistView, which needs playlistView and layoutManager to exist
        // already.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        // set the activity title programmatically in order to use a resource variable
        setToolbarTitle(R.string.Radio107529_activity_title);

        // set up the music_controls ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout; then nothing is inflated and the lookups below
        // may find no buttons.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The lookups run after inflation, so views from the inflated controls are included; the
        // null checks let the activity work without any of them.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // playlistView is expected in audio_main; the later calls on it assume it was found.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // get saved values from the instance state bundle
        boolean restoreTrackInfo = false;
        // These values come back only after recreation. statusText is shown at once, before the
        // service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // An unfinished info request forces a zero maximum age below, the same as an open info
            // dialog.
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean launchedFromStartupNotification = false;
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so rotating the screen does not
            // restart the requested track.
            autoPlayTrack = savedInstanceState == null ? fromIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromStartupNotification = fromIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: launched from the launcher with no saved state gives true; reopened from the
        // notification, or recreated after rotation, gives false.
        autoPlayOnStart = savedInstanceState == null && !launchedFromStartupNotification;  // true if just launched

        // A load or expansion already running in the manager, for instance one started before a
        // rotation, is not started again. Its result reaches the receiver registered in onStart.
        boolean actionPlaylistIsLoadingOrExpanding = Radio107529_PlaylistManager.isLoadingOrExpanding(this);

        if (!actionPlaylistIsLoadingOrExpanding) {
            // Expandable lists go through the manager. The stored file is tried first, and the
            // NOT_LOADED broadcast falls back to expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107529_track_types, R.array.Radio107529_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: recreated with the info dialog open gives 0; a normal start gives one
                // day.
                final long maxAgeMillis = showingTrackInfo || restoreTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // construct the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;
                // Non-expandable lists are built directly from the four resource arrays, and the
                // list view is filled straight away.
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio107529_track_files,
                        R.array.Radio107529_track_titles, R.array.Radio107529_track_descriptions,
                        R.array.Radio107529_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation these flags are computed here; after recreation the bundle's
            // values are kept as they are.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio107529_track_types, R.array.Radio107529_track_files);
            }
            // The spinner reflects only an expansion in progress, not a plain load.
            boolean actionPlaylistIsExpanding = Radio107529_PlaylistManager.isExpanding(this);
            if (actionPlaylistIsExpanding) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // use the toolbar theme's color until a palette swatch is ready
        final int defaultSwatch = -1;
        // -1 tells applyThemeColors there is no swatch, so the toolbar theme supplies the color.
        applyThemeColors(defaultSwatch);
    }

//-------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        // Runs after onCreate and again after each onRestart. It reconnects what onStop tore down:
        // the service binding, the three local receivers and the playback views.
        super.onStart();

        // Read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind still pending from an earlier call is not repeated, because bindRequested is only
        // cleared in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the result reaches
            // playerConnection.onServiceConnected.
            Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on the LocalBroadcastManager, so only broadcasts sent inside
        // this app through that manager arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this does nothing; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saving on every pause keeps the scroll position and track state current even if the process
     * is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is open, so a closed
     * dialog keeps the offset it had when last saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Runs only when returning from the stopped state. For expandable lists it reloads
        // according to the manager's last status: EXPANDED expands again, SAVED loads the file
        // with the one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus actionPlaylistStatus = Radio107529_PlaylistManager.readStatus(this);
            if (actionPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (actionPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Teardown order: save the playlist, cancel the sync task, unbind, unregister the
        // receivers, stop the periodic view updates, then drop the cached views.
        super.onStop();

        // Saving is skipped while the manager is busy saving or expanding, so this write does not
        // overlap one already running.
        if (playlistExpandable && !Radio107529_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind has not completed yet, so no connection outlives the visible
        // period.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink and progress updates stop here; the service connection restarts them.
        stopBlinker();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these forces fresh lookups. A null trackTitleView also makes the next
        // updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so onCreateOptionsMenu will not restart the spinner after
        // a restart.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a running info query; with pendingTrackItem cleared, a later
        // prepare has nothing to query.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int paletteSwatch, int textSwatch) {
        // -1 means the palette gave no background swatch, so the controls keep their current
        // background.
        if (paletteSwatch != -1) {
            controlsColor = paletteSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textSwatch);
    }


    /**
     * The primary color comes from the text swatch, or, when it is -1, from the toolbar theme's
     * control color. If the theme attribute is missing as well, the previous primaryColor stays.
     * The secondary color starts equal to the primary and becomes the theme's accent for it when
     * the theme resolves.
     */
    private void applyThemeColors(int headerTextSwatch) {
        // set the primary color according to the palette
        if (headerTextSwatch == -1) {
            // no swatch: take the color from the toolbar_theme attribute
            int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarThemeResourceId));
            }
        } else {
            primaryColor = headerTextSwatch;
        }
        // generate a secondary color to match the primary color
        secondaryColor = primaryColor;
        int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarThemeResourceId), primaryColor);
        }

        // update the primary color on the buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false, which hides and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then only has
     * its text replaced.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The seek bar is looked up again here because onStop nulls it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The time view is found lazily and cached, so this works before and after the controls exist.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Each run copies the service position to the seek bar and time text. While the service plays,
     * it schedules itself 1000 ms later on the seek bar, or on the time view when the seek bar is
     * missing. The chain ends once playback stops or the service is gone; onStop removes pending
     * runs from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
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
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when no title view exists yet, so the title survives recreation
     * and the stop and now-playing handlers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The gate used by the broadcast handler, the buttons and the prev/next keys; it needs a bound
     * service, a playlist, and the service to hold a playlist isSameAs this one.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons share okHandler, which tells them apart by `which`. The cancel listener covers
     * back presses and touches outside, so the pending request is cleared on every way out.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(explanation)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony when the type is ringtone. Each failed check shows a long toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void saveTrackAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // save the file to external storage and add it as a ringtone, notification sound, or alarm
            AudioItem item;
            if (playlist == null) {
                Toast.makeText(Radio107529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(Radio107529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // A live stream has no file to copy, so none of the three sound types can be
                    // set from it.
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Radio107529.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio107529.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio107529.this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
            }
        } else {
            // no external storage to save the file to
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Radio107529.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the row first, then fetches the item through the adapter; without an item or a
     * service it stops after selecting. Otherwise the service gets this playlist and a play intent
     * for the index, and the title view is dropped so updatePlaybackUi re-reads the now-playing
     * text.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", pos);
        startService(playIntent);
        trackTitleView = null;
        // audioService can still be set while serviceBound is false after onServiceDisconnected;
        // the bind is then requested again instead of updating the UI.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Acts only when the service is playing this activity's playlist. The title is refreshed only
     * while trackTitleView is null, which happens after onStop or playTrack. Progress polling
     * starts only if the time view is already found and the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Example: the service reports playing but holds another
     * screen's playlist, so isPlaying becomes false and the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // serviceRef.get() may return null; the later checks allow for a null audioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // The blinker is started here because a paused service sends no state broadcast when
            // this screen reconnects.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {             // sync the player playlist with the activity
                // Computed before the playlists are swapped: auto-play may start only if the
                // service is stopped, or paused on another playlist. Example: paused on a
                // different station gives true.
                boolean canAutoStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one is adopted, so activity and
                // service share one object with its index and state. A missing or empty service
                // list is replaced by this one. A different non-empty list is left playing.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending autoPlayTrack takes priority. Returning here also clears
                // autoPlayOnStart, so track 0 is not started afterwards.
                if (autoPlayTrack >= 0) {
                    if (canAutoStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge, so the merge of CACHE_FILENAME happens after
            // the file selection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The progress dialog can be cancelled; cancelling stops the query and removes the dialog, so
     * the next showDialog builds a fresh one. The info dialog keeps its inflated view in
     * trackInfoView; both of its exits clear showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is done when no task exists; the dialog is then closed by its
                        // normal cancel handling.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, also after recreation. For the info dialog it
     * renders the stored fields; for the progress dialog it starts the query for pendingTrackItem,
     * or removes the dialog if nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                // Each optional section shows its heading, divider and text only for non-empty
                // text. Otherwise all three are hidden, so the layout closes the gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new text is laid out; run
                            // at once, scrollTo could be limited by the old content height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Taken into a final local so the callbacks keep the item even after the field is
            // cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried for stream info unless the url equals lastBadHtml. In
                // that case the dialog shows with empty info straight away. A failed stream query
                // shows a toast, and then the dialog with empty info.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;    // kept so the request survives a configuration change
                        // onResult goes through showTrackInfo, which posts its work to the
                        // handler; onError clears the request state before posting.
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(final String text, int code) {
                                // Cleared before posting, so a recreation in between does not
                                // restart the failed query.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio107529.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Stored so the progress dialog's cancel handler and onDestroy can cancel
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;    // kept so the request survives a configuration change
                // Clears the pending item, then passes the result to Radio107529InfoCallback with
                // this activity and the item.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        pendingTrackItem = null;
                        new Radio107529InfoCallback(Radio107529.this, item).onTrackInfo(trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String filename = item.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the query is dropped and the dialog still
                        // appears, with empty info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are queried from their url by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Without a pending item there is nothing to query, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * A null url counts as not new, so such a live item opens the dialog with empty info without a
     * query.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the request state at once, then posts the UI work: remove the progress dialog, fill
     * the fields, reset the scroll, and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(audioItem, trackInfo2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Empty means null or the same reference as TrackInfo2.empty(). Such a live
                    // url is remembered, so the next request for it skips the query.
                    if (audioItem.type.isLive() && (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * With empty info, only the title and description are set and the stream section is blank,
     * which hides it. Otherwise the song title is appended after two line separators; for
     * example, title "Radio" and song title "Hits" give "Radio", a blank line, then "Hits". A
     * five-line status block is also built. Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackInfo2 trackInfo) {
        String streamHeading;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                ? audioItem.title + newLine + newLine + trackInfo.getSongTitle()
                : audioItem.title;
            // A non-zero status value shows the online status.
            String onlineStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            streamHeading = onlineStatus + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
        } else {
            trackInfoTitle = audioItem.title;
            streamHeading = "";
        }
        trackInfoShoutcast = streamHeading;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:         return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:     return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:            return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Pause and stop go straight
     * to the service. Prev and next drive the service when it plays this list, and otherwise only
     * move the selection. The shuffle indicator toggles the mode; the repeat indicator cycles it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is taken from the playlist, so play resumes at the selected row.
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another list is playing, prev only moves this playlist's selection and
                // redraws the rows; the service is not told.
                if (isPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {     // select the previous playlist track
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio107529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {  // select the next playlist track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio107529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Example: stored mode SEQUENTIAL switches to SHUFFLE with the shuffle-on toast;
                // any other mode switches to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }  else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. The cycle is OFF, ONE_TRACK,
                // ALL_TRACKS, then OFF again, each step with its own toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the pending request
     * through setRingtoneAfterPermission, which may then ask for storage access. A refusal drops
     * the request. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both parts of the pending request must be set; a cleared request does nothing
                // even when permission was granted.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    this.setRingtoneAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request, then explains why write-settings access is needed. The positive
     * button opens the system screen for this package, whose result returns through
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int resultCode, int trackIndex) {
        permissionRequestCode = resultCode;
        pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.fenvanix.moscow");
                        intent.setData(uri);
                        // The answer comes back in onActivityResult, which then decides whether to
                        // continue.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(explanation, okHandler, cancelHandler);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // 23
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    /**
     * A background task that syncs the playlist with the audio cache and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. The background pass reads owner's playlist, audioService and
         * audioCacheService directly from its worker thread.
         */
        Radio107529 owner;

        /**
         * Reconciles cache entries for each playlist url and returns whether anything changed.
         * With a bound player it also starts queued downloads, stops stale playing rows and marks
         * the current row; without one it only reconciles availability. Cancellation is checked
         * before each row.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean useCache = CachePolicy.isCacheAvailable();
                boolean canDownload = CachePolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is the comparison
                    // item; isCurrent is also combined with isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int pos = 0; pos < playlistSize; ++pos) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only urls the cache service tracks are reconciled; untracked rows can
                        // still get the current-row status below.
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // An entry marked available loses that mark when the cache cannot be
                            // used or the file is gone.
                            if (cacheItem.available) {
                                boolean cached = (useCache && Radio107529.hasCachedFile(owner, cacheItem.fileName));
                                if (!cached) {
                                    owner.audioCacheService.setAvailable(url, false);
                                    modified = true;
                                }
                            } else {
                                // Example: an entry DOWNLOADED but not available is marked
                                // available again if its file exists, and otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (useCache && Radio107529.hasCachedFile(owner, cacheItem.fileName));
                                    if (cached) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when downloads are allowed and
                            // the item is downloadable and not live.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    owner.audioCacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isCurrent)) {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED, so only one row shows as active.
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused; a stopped service changes nothing.
                        if (isCurrentPlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only availability is reconciled; statuses and
                    // downloads are left as they are.
                    int playlistSize = owner.playlist.size();
                    for (int pos = 0; pos < playlistSize; ++pos) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.available) {
                                boolean cached = (useCache && Radio107529.hasCachedFile(owner, cacheItem.fileName));
                                if (!cached) {
                                    owner.audioCacheService.setAvailable(url, false);
                                    modified = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (useCache && Radio107529.hasCachedFile(owner, cacheItem.fileName));
                                    if (cached) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(modified);
        }

        /**
         * A cancelled task never refreshes the list; otherwise the rows are redrawn only when the
         * background pass reported a change.
         */
        @Override
        protected void onPostExecute(Boolean isModified) {
            if (this.isCancelled()) {
                return;
            }
            if (isModified && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled() { }
    }

    /**
     * The name is resolved to a path by the cache service and checked for existence. A missing
     * service or an empty name counts as not cached.
     */
    private static boolean hasCachedFile(Radio107529 activity, String filePath) {
        boolean cached = false;
        if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(filePath));
            cached = file.exists();
        }
        return cached;
    }

    /**
     * Stops the blink and forces the time visible, because a stopped blink could otherwise leave
     * the view hidden.
     */
    private void showTimeCurrent() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and it is stored so the spinner can attach to it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Example: an expansion started in onCreate before the menu existed left
            // refreshInProgress true, so the spinner attaches now.
            if (refreshInProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle items are also passed to super, as are repeat
     * items when there is no playlist and any unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Text sources in order: the service's now-playing title and url, then the list's
                // current item, then the station name.
                String someText = "";

                if (audioService != null && audioService.hasTrack()) {
                    // share the current track
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; the url alone can still
                    // follow.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        someText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (someText.length() > 0) { someText += " "; }
                        someText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // share the current track in the list
                    someText = getListeningText(playlist.getCurrentItem());
                }
                // Example: nothing playing and no selection produces the listening_to text for the
                // station name.
                if (someText.length() == 0) {
                    someText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, someText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh: {
                // Saving first stores the scroll position, so refreshPlaylistView can return to it
                // after the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

//-------------------

    private String getListeningText(AudioItem audioItem) {
        // Builds "title (artist, album, year) url", leaving out missing parts along with their
        // commas. With no title the url is used alone, and with neither the result is empty.
        // Example: title "Song", album "LP", year "1999", no artist gives "Song (LP, 1999)".
        String audioTitle = "";
        if (audioItem != null) {
            CharSequence itemTitle = audioItem.title;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            if (hasTitle) {
                CharSequence itemArtist = audioItem.artist;
                CharSequence itemAlbum = audioItem.album;
                CharSequence itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                audioTitle = itemTitle.toString();
                // The brackets appear only when at least one of artist, album or year is present,
                // so a bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    audioTitle += " (";
                    if (hasArtist) {
                        audioTitle += itemArtist;
                        if (hasAlbum) {
                            audioTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            audioTitle += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            audioTitle += itemAlbum;
                            if (hasYear) {
                                audioTitle += ", " + itemYear;
                            }
                        } else if (hasYear) {
                            audioTitle += itemYear;
                        }
                    }
                    audioTitle += ")";
                }
                // The url follows after a space when the item reports one through hasUrl.
                if (audioItem.hasUrl()) {
                    if (audioTitle.length() > 0) { audioTitle += " "; }
                    audioTitle += audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    audioTitle = audioItem.url;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to; callers treat an empty result as a cue
        // to fall back to the station name.
        return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneAfterPermission. A grant saves the pending row as the
        // matching sound type; a denial does nothing.
        switch (requestCode) {
            case CONTEXT_MENU_1_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_2_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_3_SET_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, including codes passed to super, so a
        // new request starts clean.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

//-------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handledLogging marks the actions after which the analytics helpers run: a started
        // download and play.
        boolean handled = true;
        boolean handledLogging = false;
        final int selectedPos = item.getItemId();
        // Obtain the current list position via the MenuItem.
        if (selectedPos == -1) {
            // The item id carries the row position; -1 marks items not built by
            // onCreateItemContextMenu, which go to super.
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: write-settings access first on
                // API 23 and later, then storage permission, then the save. Each flag check
                // repeats the condition under which the item was added.
                case CONTEXT_MENU_1_SET_RINGTONE: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(CONTEXT_MENU_1_SET_RINGTONE, selectedPos);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_1_SET_RINGTONE, selectedPos);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_2_SET_NOTIFICATION_SOUND: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(CONTEXT_MENU_2_SET_NOTIFICATION_SOUND, selectedPos);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_2_SET_NOTIFICATION_SOUND, selectedPos);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_3_SET_ALARM: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(CONTEXT_MENU_3_SET_ALARM, selectedPos);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_3_SET_ALARM, selectedPos);
                        }
                    }
                    break;
                }
                // Shares the row's listening text, or the station text when the row yields none; a
                // missing playlist or item shows an error toast instead.
                case CONTEXT_MENU_4_SHARE: {
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedPos);
                            if (audioItem != null) {
                                String audioTitle = getListeningText(audioItem);
                                String title;
                                if (audioTitle.length() == 0) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                                } else {
                                    title = audioTitle;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Radio107529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio107529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // query.
                case CONTEXT_MENU_6_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPos);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;   // kept so the request survives a configuration change
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live row and sets up playback of that row
                // afterwards. A play intent for AudioService carries the row index, playlist id,
                // manager prefix, title and a pending load of PLAYLIST_FILENAME. It is wrapped in
                // a PendingIntent and handed to the cache service, directly or through a DOWNLOAD
                // intent with AUTOPLAY set.
                case ID_CONTEXT_MENU_11_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // PendingIntent matching ignores extras, so the fresh request codes
                            // from IdGenerator keep this play intent and the load intent from
                            // replacing one another.
                            int requestCode = IdGenerator.next();
                            Playlist listForIntent = playlist;
                            String listeningTo = audioItem.title;
                            final Intent listenIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                            listenIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", selectedPos);
                            listenIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                            if (listForIntent != null) {
                                listenIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", listForIntent.id);
                            }
                            listenIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107529_PlaylistManager.getActionPrefix());
                            if (listeningTo != null && !listeningTo.isEmpty()) {
                                listenIntent.putExtra("com.fenvanix.moscow.extra.TITLE", listeningTo);
                            }
                            final Intent loadIntent = Radio107529_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            listenIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, listenIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {    // start the service, wait for it to broadcast the download start
                                    final Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                handledLogging = true;
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playback: a direct call when the cache service is
                // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                case ID_CONTEXT_MENU_12_ENQUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {    // start the service, wait for it to broadcast the download start
                                final Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; otherwise nothing is sent.
                case ID_CONTEXT_MENU_13_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedPos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Both play ids start the row through playTrack, the same path as a row tap.
                case ID_CONTEXT_MENU_14_PLAY:
                case ID_CONTEXT_MENU_15_PLAY_ALT: {
                    playTrack(selectedPos);
                    handledLogging = true;
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of this
                // playlist and the service is playing this playlist; any other row is ignored.
                case ID_CONTEXT_MENU_16_PAUSE: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case ID_CONTEXT_MENU_17_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current track, the service position is reset as well as the cache progress.
                // Any other row only has its cache progress set to 0, which requires a bound cache
                // service.
                case ID_CONTEXT_MENU_18_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean adapterChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(selectedPos), 0);
                            }
                            adapterChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(selectedPos), 0);
                            adapterChanged = true;
                        }
                        if (adapterChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the row's cached file: a direct call when the cache service is bound,
                // otherwise a DELETE intent carrying the url.
                case ID_CONTEXT_MENU_19_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                final Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        if (handledLogging) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return handled;
    }
}
