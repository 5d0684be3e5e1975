/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Radio107491_PlaylistManager; the results come back as local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the local
 * broadcast receivers, and onStop unbinds and unregisters them, so service-driven UI updates
 * arrive only between those two calls. The playlist, the service reference, the track-info fields
 * and the pending permission fields are shared by lifecycle callbacks, receivers, dialog callbacks
 * and background tasks. Ringtone, notification and alarm actions pass through write-settings and
 * storage-permission steps before SetRingtoneService is started.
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
import android.content.pm.PackageManager;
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
 * Acts as click listener for the control buttons and as both PlaylistAdapter listeners.
 * refreshList creates the adapter with this activity as the item-click and context-menu listener,
 * so row taps reach onItemClick and row menus reach onCreateItemContextMenu.
 */
public class Radio107491 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Mode passed to getPreferences; 0 equals Context.MODE_PRIVATE. savePlaybackState and
     * refreshList read and write the same activity-private file, so the "listIndex" scroll
     * position one saves is the one the other restores.
     */
    private static final int MISC_PREFERENCES = 0;

    // SharedPreferences keys
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both keys live in the getPrefs file and hold enum names: setShuffleMode writes a ShuffleMode
     * name that getPlaybackMode reads back with valueOf, and setRepeatMode writes a RepeatMode
     * name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The two sets must stay
     * in step, or a restored screen loses its track-info dialog, pending fetch or status text.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, the URL of the last live stream whose info lookup came back
     * empty.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Bundle key for the vertical scroll offset of the track-info dialog. It is saved only while
     * that dialog is showing.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds progressWhenReady, so a spinner requested before the options menu existed is still
     * shown after the activity is recreated.
     */
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. STREAM_INFO_DIALOG is the progress
     * dialog shown while info is fetched; DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int STREAM_INFO_DIALOG = 3;

    private static boolean logEnabled = true;
    /**
     * Static, so every instance of this screen uses one helper; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    // The list of tracks in the playlist
    private Playlist playlist;

    /**
     * Set in onCreate only on a fresh start that did not come from a notification.
     * onServiceConnected or refreshList clears it, whichever first runs with both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    // When autoPlayPending is true, the first audio item will be played when
    // the service connection is made

    private int autoPlayTrack = -1;
    // If autoPlayTrack >= 0, the track that matches the Intent extra
    // "AutoPlayTrack" will be played when the service connection is made

    private boolean shareMenuVisible = true;
    /**
     * Each flag gates both the context-menu entry added in onCreateItemContextMenu and the
     * matching case in onContextItemSelected, so an action whose flag is false does nothing even
     * if its group id arrives.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;

    /**
     * -1 means no request is pending. onActivityResult resumes a ringtone action only when both
     * fields differ from -1, and every completion or cancel path puts both back to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPermResult = -1;
    // When an operation requires obtaining a permission from the user, these
    // fields hold the pending request type and the position in the playlist
    // of the item the request applies to

    private boolean playlistExpandable;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is found to be expandable, and it is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Set by showRefreshSpinner when the menu item does not exist yet, and acted on in
     * onCreateOptionsMenu; hideRefreshSpinner always clears it.
     */
    private boolean progressWhenReady;
    // Whether to show the refresh item as a progress spinner once it exists

    private LocalBroadcastManager broadcastManager;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop. The null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask refreshTask;

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, and null otherwise. While it is
     * null, showRefreshSpinner records progressWhenReady instead of changing the menu.
     */
    private MenuItem refreshItem;

    int stationNameId = 0xffffffff;
    /**
     * Background colour taken from the bottom swatch in onToolbarSwatchReady. toolbarTint and
     * tintedColor are overwritten by applyToolbarColors, which onCreate calls last.
     */
    private int toolbarColor;
    private int toolbarTint = ~0x20000000;
    private int tintedColor = ~0x20000000;

    /**
     * Assigned in onCreate. Several methods, such as onServiceConnected and the receivers, call
     * recyclerView.getAdapter() without a null check and so rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fields for the DIALOG_TRACK_INFO dialog. onPrepareDialog reads them, showTrackInfo fills
     * them, and they are saved and restored through the Bundle keys above.
     */
    int trackInfoScrollY;
    private TextView trackTitleView;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. The Stopped
     * and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Written inside a runnable posted to the handler and read by isNewBadHtml; volatile makes
     * each write visible to any thread that reads the field.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be up, and cleared by its OK button or by
     * cancelling. onCreate uses it to choose a zero maxAge when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private View trackInfoView;

    /**
     * Views looked up lazily with findViewById and cached. onStop clears trackTitleView and
     * seekBar, so those two are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected clears only serviceBound
     * and keeps this reference; onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService, so a second onStart before the connection arrives does not bind
     * again; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Filled in by cacheConnection. Until it connects audioCacheService is null, and the download
     * and delete actions fall back to starting AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerKind = PlayerType.STREAM;

    /**
     * The item whose info is being fetched and the task fetching it. pendingItem goes into the
     * Bundle, so after recreation onCreate loads with maxAge 0. The task is cancelled in onDestroy
     * and when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private CacheLoader pendingLoader;

    /**
     * A single Toast that showToast reuses, replacing its text on each call.
     */
    private Toast toast = null;
    /**
     * Flipped by the blinker runnable on each run to alternate the time view between visible and
     * invisible.
     */
    private boolean progressVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables, such as
     * those that remove or show dialogs, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Makes the controls match the service, but only while the service holds this playlist;
     * otherwise the controls are left as they are. The title is copied from the service only when
     * trackTitleView is null, which happens before the first lookup and after onStop or playTrack
     * clear it.
     */
    private void syncPlaybackUi() {
        if (audioService == null) return;
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // getPosition returns -1 when there is no position, and that is shown as 0:00
                // rather than formatted.
                int currPos = audioService.getPosition();
                setTimeText(currPos != -1
                        ? TimeFormatter.format(currPos) : "0:00");
                // Starts the one-second ticker, which reschedules itself while playing. onStop
                // removes it from both views it may be posted on.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Set the time text
     * @param text the text to display
     */
    private void setTimeText(String text) {
        // Looks the view up on first use; if the layout has no time view, the text is silently
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Show or hide the play button for this screen
     * @param playing true to hide the play button, false to show it
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of a different playlist counts as not playing, so this screen then shows its
        // play button and hides pause.
        final boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the title text
     * @param text the text to display
     */
    private void setTitleText(String text) {
        // statusText is updated before the view lookup, so the text is saved in
        // onSaveInstanceState even when the layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards. The expander's playlist is handed to the manager statically before the intent
     * starts. The answer comes back as PLAYLIST_EXPANDED or ERROR, and both paths hide the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107491.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio107491_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        // The same path and id are used when onCreate builds a non-expandable playlist, so both
        // build paths produce a playlist with the same folder path and id.
        expander.path = "Radio107491/radio_playlist_480849_504518_107491";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the stored preference through getPlaybackMode, while repeat is always
        // reset to OFF when the playlist is rebuilt.
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107491_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107491_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107491_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107491_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107491_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107491_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * False when there is no service, no playlist, or the service holds a playlist that isSameAs
     * does not match.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return thisPlaylist;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS.
     * onCreate passes 0 when track info is showing or pending and 86400000 ms (24 hours)
     * otherwise; onRestart passes 24 hours. PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107491.PlaylistManager.action.LOAD",
                null, this,
                Radio107491_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107491_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Publishes this screen's playlist to the manager before the SAVE intent starts, so the
     * manager is sent the current instance. It is called after a load and from onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107491.PlaylistManager.action.SAVE",
                null, this,
                Radio107491_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107491_playlist.json");
        Radio107491_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the
     * service's current track selected when it is the same playlist.
     */
    private void attachPlaylistToService(Playlist loaded) {
        // Nothing happens without both a service and a loaded playlist. When the service has no
        // playlist yet, the loaded one is simply installed.
        if (audioService != null && loaded != null) {
            Playlist backingPlaylist = audioService.getPlaylist();
            if (backingPlaylist != null) {
                Playlist.prepare();
                // When the service holds this screen's current playlist, no index work is needed:
                // only the playback state is copied and the loaded list replaces it. A service
                // holding an unrelated playlist is left untouched by the early return.
                if (!backingPlaylist.matches(playlist)) {
                    if (!backingPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // Keeps the backing index when it still points at the item the service is
                    // playing. Otherwise the playing item is located in the loaded list, first by
                    // identity and then by URL. Example: the service plays URL "u", which sits at
                    // index 5 of the loaded list, so index becomes 5.
                    int index = backingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            backingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the loaded list, leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            // The same player type value of 3 goes with every setPlaylist call and every
            // PLAYER_TYPE extra in this class.
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a connected cache service and a non-empty name whose mapped path from
     * getFilePath exists on disk. CacheSyncTask uses it to decide whether cache records are still
     * backed by files.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Gets the AudioService from the ServiceBinder's serviceRef, syncs the controls, and restarts
     * the blinker if this playlist is paused. It then reconciles playlists: an empty service
     * adopts this list, and a service already holding the same list hands its own instance back,
     * so the activity and adapter share its current index and state.
     */
    private ServiceConnection playerConnection
            = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            AudioService player = (AudioService)audioBinder.serviceRef.get();
            audioService = player;
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist backingPlaylist = audioService.getPlaylist();
                if (backingPlaylist == null
                        || backingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(backingPlaylist)) {
                        playlist = backingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter)recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(backingPlaylist);
                        }
                    }
                }
                // Autoplay may start only when the service is stopped, or paused on another
                // playlist. A paused service on this playlist or any playing service is not
                // interrupted. Example: the service is playing another station, so mayStart is
                // false and the pending autoplay is dropped.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(backingPlaylist));
                // An explicit AutoPlayTrack takes precedence over the default first-track
                // autoplay, and both requests are cleared whether or not playback started, so they
                // fire at most once.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {

        // Calls selectFile with the shared cache file name first, then loadAndMerge with this
        // screen's cache file, in that order. Disconnecting clears pendingLoader along with the
        // bound flag.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            AudioCacheService cache
                    = (AudioCacheService)cacheBinder.serviceRef.get();
            audioCacheService = cache;
            cacheBound = true;
            cache.selectFile("audio_cache.dat");
            cache.loadAndMerge("Radio107491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so two
         * playlist screens do not fight over one player. Missing or unknown state names make
         * PlaybackState.valueOf throw.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals
                    (action)) {
                String stateName = intent.getStringExtra
                        ("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra
                        ("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The pause button shows as soon as preparation starts. The blinker is stopped
                    // and the time view forced visible because blinking may have left it
                    // INVISIBLE, then the seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // While paused, the blinker toggles the time view on and off.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        // Playing re-syncs position and schedules the ticker through
                        // syncPlaybackUi, then makes sure the time view is steadily visible.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById
                                    (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text,
                        // which stays on screen.
                        if (statusText != null
                                && !statusText.equals(getString
                                (R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show each row's
                // current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals
                    (action)) {
                // The extra is in the units of getPosition and is formatted by TimeFormatter;
                // without a seek bar only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra
                            ("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra
                            ("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String description = intent.getStringExtra
                        ("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. If the service is stopped and the title
                // is not already no_track, the title is blanked. Example: a stopped player sends
                // "Song", statusText is "Old", so the title becomes "".
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals
                        (getString(R.string.no_track))) {
                    description = "";
                }
                setTitleText(description);
            } else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals
                    (action)) {
            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                String description = intent.getStringExtra
                        ("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                // A null error message is ignored; otherwise the message replaces the title.
                if (description != null) {
                    setTitleText(description);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.fenvanix.moscow.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED adopt the manager's playlist, force repeat OFF with the stored
         * shuffle mode, reconcile it with the service and redraw the list. NOT_LOADED falls back
         * to expansion. ERROR with status ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // held the old playlist or none at all; audioService is then known to be non-null
                // inside the later isPlaying block.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode
                        = getPlaybackMode();
                Playlist loaded = Radio107491_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded branch skips this because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same adoption steps as for a loaded playlist, without a save.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode
                        = getPlaybackMode();
                Playlist loaded = Radio107491_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays up
                // after an expansion reports back.
                hideRefreshSpinner();
            } else if ("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra
                        ("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                // A missing status is ignored; an unknown status name makes PlaylistStatus.valueOf
                // throw. Only ERROR_EXPANDING needs UI work.
                if (statusName != null) {
                    PlaylistStatus status
                            = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the radio controls, wires the buttons, restores saved state, decides on autoplay
     * and starts loading or building the playlist. The controls must be inflated before the button
     * lookups, and restoring statusText needs the title view that inflation creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager
                = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107491_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared by the inflated layout instead of giving the new view
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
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

        boolean restoredShowingTrackInfo = false;
        boolean restoredPendingItem = false;
        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // 0xffffffff marks stationNameId as not yet set. The value from StationNames.getNameResId is
        // later handed to StationNames.getName for the share text.
        if (stationNameId == 0xffffffff) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Restores every value onSaveInstanceState wrote. pendingItem and showingTrackInfo also
        // shape the load below, which uses maxAge 0 when either is set.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo
                    = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoredPendingItem = pendingItem != null;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast
                    = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription
                    = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
                    0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable
                    = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack is honoured only on a fresh start. autoPlayPending is true only on a fresh
        // start not opened from a notification. Example: after a rotation both stay off, so
        // recreating the screen never restarts playback.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null
                && !fromNotification);

        // While the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PlaylistManagerReceiver. A fixed one is built here from the resource arrays and
        // shown at once.
        if (!Radio107491_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107491_track_types,
                    R.array.Radio107491_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = (showingTrackInfo
                        || restoredShowingTrackInfo
                        || restoredPendingItem)
                        ? 0L : 86400000L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107491/radio_playlist_480849_504518_107491";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio107491_track_files,
                        R.array.Radio107491_track_titles,
                        R.array.Radio107491_track_descriptions,
                        R.array.Radio107491_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restored screen already has them from the Bundle; a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107491_track_types,
                        R.array.Radio107491_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio107491_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout)findViewById(R.id
                .contentAdLayout);
        AdHelper.loadContentAd(this, containerLayout);
        WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff makes applyToolbarColors take its theme-colour branch.
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch with interruption and drops the item, then clears the
        // service reference before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container as onCreate.
        super.onDelayedAdLoad();
        LinearLayout containerLayout = (LinearLayout)findViewById(R.id
                .contentAdLayout);
        AdHelper.loadContentAd(this, containerLayout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107491_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray
                (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bottomSwatch, int textSwatch) {

        // A bottom swatch of 0xffffffff leaves toolbarColor and the player background as they are;
        // the text swatch is applied either way.
        if (bottomSwatch != 0xffffffff) {
            toolbarColor = bottomSwatch;
            LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatch);

    }

    private void applyToolbarColors(int textSwatch) {
        // 0xffffffff means no swatch: the control colour of the toolbar_theme style is used if
        // that attribute resolves; otherwise toolbarTint keeps its earlier value. tintedColor is
        // the theme accent derived from toolbarTint. Only toolbarTint is applied to the icons and
        // texts below.
        if (textSwatch == 0xffffffff) {
            int themeId
                    = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                textSwatch = ThemeUtils.getControlColor(
                        ThemeUtils.obtainStyles(this, themeId));
                toolbarTint = textSwatch;
            }
        } else {
            toolbarTint = textSwatch;
        }
        tintedColor = toolbarTint;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            tintedColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainStyles(this, themeId), toolbarTint);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. If the menu is not
     * built yet, the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu
                .radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem
                            .SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; keeping refreshItem null
        // otherwise makes the spinner methods fall back to the deferred flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt
                // from its sources.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they are passed to the superclass as
                // unhandled.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String title = "";
                // With a loaded track, the text is listening_to with the service's now-playing
                // text plus the item URL. Otherwise the playlist's current item is formatted by
                // nowPlayingText. When both are empty, the station name from stationNameId is
                // used. Example: text "Song", URL "u" gives the listening_to text for "Song"
                // followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString
                            (R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = nowPlayingText(currentItem);
                }
                if (title.length() == 0) {
                    String stationName = StationNames.getName(this, stationNameId);
                    title = getString
                            (R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false, so once the shuffle mode is stored the item is also passed
                // to the superclass.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Items this method did not handle return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {

                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)"; with only album "LP" the result is "Song (LP)". A shareable
     * item gets a space and its URL appended. Without a title, the URL alone is used. A non-empty
     * result goes through listening_to; without title and URL the result is "".
     */
    private String nowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null
                        && artist.length() > 0);
                boolean hasAlbum = (album != null
                        && album.length() > 0);
                boolean hasYear = (year != null
                        && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result += title;
                    result += " (";

                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                } else {
                    result += title;
                }
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                result = item.url;
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. If the manager's last status is
        // EXPANDED the list is expanded again; if it is SAVED the list is reloaded with a 24-hour
        // maxAge. Other statuses leave the current list alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status
                    = Radio107491_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the screen leaves the foreground,
        // and resets the retain flag for the next configuration change.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm types that
        // requestRingtoneAction passes to requestPermissions. The playlist position comes from
        // pendingPermResult, and a denial does nothing. Both pending fields are reset after every
        // code, including ones handed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermResult;
                    int type = RingtoneManager
                            .TYPE_RINGTONE;
                    setRingtone(position, type);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermResult;
                    int type = RingtoneManager
                            .TYPE_NOTIFICATION;
                    setRingtone(position, type);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermResult;
                    int type = RingtoneManager
                            .TYPE_ALARM;
                    setRingtone(position, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult
                        (requestCode, permissions,
                                grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingPermResult = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the track-info fields, the flags and the pending item for onCreate. The dialog's
        // scroll offset is read only while it is showing and has a scroll view.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds with the START action and player type 3. bindRequested is set first so that
        // overlapping calls bind once. Each receiver is registered with the local broadcast
        // manager only if it is not already registered; then the controls are synced in case the
        // service was already connected.
        super.onStart();

        playerKind = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent
                    = new Intent("com.fenvanix.moscow.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver
                    = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver
                    = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107491.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio107491_PlaylistManager.isSavingOrExpanding
                (this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding happens when bound or when a bind is pending. Clearing bindRequested lets the
        // next onStart bind again.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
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
        // The blink and the ticker stop here; onStart and the service connection restart them.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // Cached views are dropped so the next lookup after a restart finds the current ones, and
        // the spinner is cleared with its deferred flag.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index < 0) return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Adds nothing for an invalid position. The ringtone entry also needs phone hardware, and
        // the others follow their flags, so the menu can end up with only a header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle
                        (R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; both OK and cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate
                        (R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case STREAM_INFO_DIALOG:
                ProgressDialog progress
                        = new ProgressDialog(this);
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch, forgets the item
                                // and removes the dialog, so the next showDialog builds a fresh
                                // one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(
                                            STREAM_INFO_DIALOG);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections shows its heading, divider line and text only when the value
        // is non-empty; a missing title shows the track_has_no_title string instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {

                    String title = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }
                View heading
                        = trackInfoView.findViewById(R.id
                        .artist_heading);
                View line
                        = trackInfoView.findViewById(R.id.artist_line);
                TextView text
                        = (TextView)trackInfoView.findViewById(R.id
                        .artist_text);
                if (trackArtist != null
                        && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading
                                .setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading
                                .setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id
                        .album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id
                        .album_text);
                if (trackAlbum != null
                        && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading
                                .setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading
                                .setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id
                        .year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id
                        .year_text);
                if (trackYear != null
                        && trackYear.length() > 0) {
                    if (heading != null) {
                        heading
                                .setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading
                                .setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id
                        .shoutcast_text);
                if (trackShoutcast != null
                        && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading
                                .setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading
                                .setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id
                        .description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id
                        .description_text);
                if (trackDescription != null
                        && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading
                                .setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out the description text.
                        final ScrollView sv = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading
                                .setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == STREAM_INFO_DIALOG) {
            // Opening the progress dialog starts the lookup for pendingItem. Live streams use
            // StreamInfoTask unless their URL matches lastBadHtml, in which case empty info is
            // shown at once. Example: a stream at URL "a" came back empty before, so opening it
            // again skips the network. Assets use AssetInfoTask, and all other items use
            // RemoteInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean isNew = isNewBadHtml(item.url);
                    if (isNew) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(
                                    TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    this.pendingItem = item;
                    InfoCallback listener = new InfoCallback() {

                        @Override
                        public void onTrackInfo(
                                TrackInfo info) {
                            pendingItem = null;
                            // Non-stream results go to a Radio107491InfoCallback built for this
                            // activity and this item.
                            new Radio107491InfoCallback(Radio107491.this, item).onTrackInfo(info);
                        }

                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filePath = item.url;
                            // Asset paths are relative to the playlist's folder when one is
                            // set. For example, folder "audio" and url "a.mp3" give "audio/a.mp3".
                            String root = playlist != null ? playlist.folder : null;
                            if (root != null && !"".equals(root)) {
                                filePath = root + "/" + filePath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened; the catch then shows the dialog with only the item's own
                            // fields.
                            task.execute(getAssets().openFd(
                                    filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }

            } else {
                // With no pending item the dialog is removed in a posted runnable, which runs
                // after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(STREAM_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Pending fields are cleared at once, while the dialog work is posted to the handler's
        // thread. Info that is present and is not the object TrackInfo2.empty() returns, compared
        // by reference, adds the song title under the item title. It also builds the status,
        // listener, peak, maximum and bitrate lines. Example: item "Radio" and song "Hit" give
        // "Radio", a blank line, then "Hit".
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(STREAM_INFO_DIALOG);
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast
                                = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream with missing or empty info is remembered by URL, so
                    // onPrepareDialog does not fetch it again until another stream fails.
                    if (item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URL never counts as new; any other URL is new unless it equals the stored
        // lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play gives this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent
                        = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass()
                );
                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()
                );
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass()
                );
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // selection moves and the rows are redrawn, with a toast when there is no playlist at
            // all.
            if (isPlayingThisPlaylist()) {
                Intent backIntent = new Intent(audioService
                        .getPreviousAction(), null, this,
                        audioService.getClass()
                );
                startService(backIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast noPlaylist
                            = Toast.makeText
                            (this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);

                    noPlaylist.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService
                        .getNextAction(), null, this,
                        audioService.getClass()
                );
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist
                            .advance(Playlist
                                    .AdvanceReason
                                    .MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast noPlaylist
                            = Toast.makeText
                            (this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);

                    noPlaylist.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            // Shuffle switches between the two modes, starting from the stored preference rather
            // than the playlist's field.
            Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode
                        = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message
                        = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode nextMode;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF.
            Playlist.RepeatMode curMode
                    = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (curMode) {
                default:
                    break;
                case OFF:
                    nextMode
                            = Playlist.RepeatMode.ONE_TRACK;
                    message = getString
                            (R.string.repeating_current_song);
                    setRepeatMode(nextMode, message);
                    break;
                case ONE_TRACK:
                    nextMode
                            = Playlist.RepeatMode.ALL_TRACKS;
                    message
                            = getString(R.string.repeating_all_songs);
                    setRepeatMode(nextMode, message);
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(nextMode, message);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode
     *
     * @param mode the new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String reason) {
        // Applies the mode to the service and the playlist and stores its name with commit, which
        // writes synchronously. The menu passes a null reason, so only the indicator button shows
        // a toast.
        if (audioService != null) {
            audioService
                    .setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString
                        (REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (reason != null
                && reason.length() > 0) {
            showToast(reason);
        }
    }

    /**
     * Set the shuffle mode
     *
     * @param mode the new shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String reason) {
        // The service's playlist is updated too, even when it is not this screen's, so a different
        // instance held by the service does not keep the old mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist backingPlaylist = (audioService != null
                ? audioService.getPlaylist() : null);

        if (backingPlaylist != null) {
            backingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString
                        (PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (reason != null
                && reason.length() > 0) {
            showToast(reason);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; otherwise the one Toast is reused with the new text.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(
                    this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void playTrack(int index) {
        // The index is set on the playlist first, but the item is taken from the adapter. Nothing
        // plays unless the adapter has an item there and a service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent
                    = new Intent(audioService
                    .getPlayAction(),
                    null, this,
                    audioService.getClass()
            );
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view lets the next syncPlaybackUi copy the service's
            // now-playing text.
            trackTitleView = null;

            // After a disconnect the service reference may remain while serviceBound is false, so
            // the play intent is also used to bind again; otherwise the controls are synced at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {

                syncPlaybackUi();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, or 0 when no row is fully visible. With a playlist
        // it also stores the playback state name and the current index.
        int visiblePosition
                = layoutManager
                .findFirstCompletelyVisibleItemPosition
                        ();

        if (visiblePosition == RecyclerView
                .NO_POSITION) {
            visiblePosition = 0;
        }
        SharedPreferences savedValues
                = getPreferences(MISC_PREFERENCES);

        if (savedValues != null) {
            SharedPreferences.Editor ed = savedValues.edit();
            if (ed != null) {

                ed.putInt("listIndex", visiblePosition);
                if (playlist != null) {
                    ed.putString("playerState",
                            playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio107491));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedValues
                = getPreferences(MISC_PREFERENCES);
        if (savedValues != null) {

            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Runs the same autoplay rule as onServiceConnected, so autoplay happens on whichever of
        // the playlist or the service arrives second. Example: the service connects before the
        // expandable playlist loads, onServiceConnected skips because the playlist is null, and
        // this call plays the track when PLAYLIST_LOADED arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                Playlist backingPlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs
                        (backingPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                Playlist backingPlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs
                        (backingPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void setRingtone(int position, int type) {
        // Requires mounted external storage and a valid item. Live streams and ringtones on
        // devices without phone hardware are refused with a toast. Otherwise SetRingtoneService
        // gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED
                .equals(Environment
                        .getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {

                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                ringtoneLabel
                                                        (type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneHardware()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent
                                = new Intent(this,
                                SetRingtoneService.class
                        );
                        intent
                                .putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent
                                .putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent
                                .putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    }
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this,
                            getString(R
                                            .string.unable_to_set_no_external_storage,
                                    ringtoneLabel
                                            (type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private static String eventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // Order of precedence: the stored preference, then the playlist's own mode, then the
        // service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
        // throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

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

    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone. Example: a tablet without telephony returns false.
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        // The item id is the playlist position and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            AudioItem audioItem = null;
            boolean logEvent = false;
            switch (id) {
                // Track info stores the item and opens the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6: // track info
                    if (playlist != null) {

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(STREAM_INFO_DIALOG);
                        }
                    }
                    break;
                case 1: // ringtone
                    // Ringtone, notification and alarm skip the write-settings step when it is
                    // already granted and go straight to the storage-permission step; otherwise
                    // the user is first sent to the system setting.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        if (playlist != null) {

                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = nowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    String stationName = StationNames.getName
                                            (this, stationNameId);
                                    title = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {

                                Toast.makeText(this, R.string
                                                .error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {

                            Toast.makeText(this, R.string
                                            .error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this track from this playlist and reloads the
                // saved playlist, and hands it to the download as its autoplay action. IdGenerator
                // gives each PendingIntent its own request code, so one does not replace another
                // with an equal intent.
                case 11: // download, then play
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio107491_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio107491_PlaylistManager.createLoadIntent(this,
                                    "Radio107491_playlist.json");
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent ends handling with an error toast, and the item
                            // is still reported as handled.
                            if (service == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                    }
                    break;
                // Download, cancel and delete use the bound cache service when available; download
                // and delete otherwise send an intent to AudioCacheService.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    logEvent = true;
                    break;
                // Pause and stop act only when the row is the current item of the playlist the
                // service holds; otherwise the event falls through as handled with no effect.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // Resets playback position for the current row and the cached progress for any
                    // row; rows are redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Play and download-then-play actions call the analytics helpers.
            if (logEvent) {
                eventName();
                getActivityTitleForAnalytics();
            }
        } else {

            return super.onContextItemSelected(item);
        }
        return true;
    }

    private String ringtoneLabel(int ringtoneType) {
        int id;
        // Maps the three RingtoneManager types to labels and throws IllegalArgumentException for
        // any other; its callers pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for writing settings, so writing is assumed
        // allowed.
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    private void requestWriteSettings(final int pendingRequit,
                                      final int pendingResultIn) {
        // Stores the pending action, then asks to open the system write-settings screen for this
        // app's package with request code 50, which onActivityResult checks. Declining or
        // cancelling clears the pending fields.
        pendingPermRequest = pendingRequit;
        pendingPermResult = pendingResultIn;
        showConfirmDialog(getString
                        (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                    }
                });
    }

    private void requestRingtoneAction(int pendingType, int index) {
        // The ringtone type doubles as the permission request code, which is how
        // onRequestPermissionsResult tells the three actions apart. With storage permission
        // already granted the action runs at once and the pending fields are cleared; otherwise a
        // rationale dialog may come first.
        pendingPermRequest = pendingType;
        pendingPermResult = index;
        String fsPermission = "android.permission."
                + "WRITE_EXTERNAL_STORAGE";
        int fsPermissionCheck = ContextCompat
                .checkSelfPermission(this, fsPermission);

        if (fsPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, fsPermission)) {
                showConfirmDialog(getString
                                (R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String fsPermission = "android.permission."
                                                + "WRITE_EXTERNAL_STORAGE";
                                        ActivityCompat.requestPermissions(
                                                Radio107491.this,
                                                new String[]{fsPermission},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermResult = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{fsPermission},
                        pendingType);
            }

        } else {
            switch (pendingType) {
                case 1:
                    setRingtone(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermResult = -1;
        }
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener positiveHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // dismissing the dialog goes to cancelHandler instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user comes back from the write-settings screen with the grant in place, the
        // stored action resumes at its storage-permission step; without the grant the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermResult != -1) {
                    requestRingtoneAction
                            (pendingPermRequest, pendingPermResult);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks every playlist item's cache record against the files on disk and against current
     * playback, from a background thread that reads the activity's fields. The activity field must
     * be set before execute. It returns a Boolean, and onPostExecute redraws the rows only when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Radio107491 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null
                    && activity.audioCacheService != null) {

                boolean allowCache = CachePolicy.isCacheAvailable();
                boolean allowQueued = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist
                            = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item for every row.
                    AudioItem current = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount
                            && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String filePath = item.url;
                        boolean isPlaying = item.isSameAs(current);
                        if (activity.audioCacheService.isTracked(filePath)) {
                            CacheItem cacheItem
                                    = activity.audioCacheService
                                    .getItem(filePath);

                            // An available record whose file is gone, or whose caching is not
                            // allowed, becomes unavailable. A DOWNLOADED record becomes available
                            // again if its file exists; otherwise it is reset to NONE.
                            if (cacheItem.available) {
                                if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService
                                            .setAvailable(filePath,
                                                    false);
                                    changed = true;
                                }
                            } else if (cacheItem
                                    .state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService
                                            .setAvailable(filePath,
                                                    true);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(filePath,
                                                    CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state
                                    = cacheItem.state;

                            // Queued downloads start only when downloads are allowed and the item
                            // is downloadable and not a live stream. A record still marked PLAYING
                            // or STREAMING for a row that is not the current item becomes STOPPED.
                            if (allowQueued
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService
                                            .download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isPlaying)) {
                                activity.audioCacheService
                                        .setStatus(filePath,
                                                CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. When the service is neither, the row is
                        // left as it is.
                        if (playingThisPlaylist && isPlaying) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(filePath, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only file availability is reconciled. Queued downloads and
                    // playback states are not touched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount
                            && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) continue;

                        String filePath = item.url;
                        if (activity.audioCacheService.isTracked
                                (filePath)) {
                            CacheItem cacheItem
                                    = activity.audioCacheService.getItem
                                    (filePath);
                            if (cacheItem.available) {
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService
                                        .setAvailable
                                                (filePath,
                                                        false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService
                                            .setAvailable
                                                    (filePath,
                                                            true);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(filePath,
                                                    CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // changed is unboxed here, and the adapter is redrawn only when the task finished
            // uncancelled with changes and the list still exists.
            if (!isCancelled()
                    && changed
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter
                            .notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressTicker = new Runnable() {

        // Runs once per second while playing and reschedules itself on the seek bar when there is
        // one, otherwise on the time view. A position of -1 is passed to the seek bar as is, with
        // the time shown as 0:00.
        @Override
        public void run() {
            AudioService svc = audioService;
            if (svc != null) {
                if (seekBar != null) {
                    int pos = svc.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {

                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (svc.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int pos = svc.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (svc.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Private preferences file that holds the shuffle and repeat names; it is separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(

            new Runnable() {

                @Override
                public void run() {
                    // start() is called on the paused paths and stop() on Preparing, Playing,
                    // Stopped and onStop. Each caller of stop() then forces the time view visible,
                    // because the last run may have hidden it.
                    if (currentTimeView != null) {
                        int visibility;
                        if (progressVisible) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(
                                visibility);
                        progressVisible = !progressVisible;
                    }
                }
            }
    );

}
