/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps the play, pause, title and time controls in step with that service. A
 * playlist that does not need expanding is built directly from resource arrays in onCreate. An
 * expandable one is loaded, expanded and saved through Radio107509_PlaylistManager, and its
 * results come back as local broadcasts to PlaylistManagerReceiver, which stores the playlist,
 * passes it to the service and refreshes the list. Playback commands go out as intents to the
 * service, and its state broadcasts come back to AudioServiceReceiver. The playlist field, the
 * audioService reference and the one-shot auto-play flags are shared by these paths. onStart binds
 * the service and registers the receivers, and onStop undoes both.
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
 * Acts as its own button click listener, row click listener and row context-menu builder, so the
 * controls and the PlaylistAdapter all call back into this one instance.
 */
public class Radio107509 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the expander path both in expandPlaylist and in the direct resource build in
     * onCreate, so both routes describe the same source.
     */
    private static final String SOURCE_KEY = "Radio107509/radio_playlist_480849_504518_107509";
    /**
     * Goes only to startActivityForResult for the system write-settings screen and is matched in
     * onActivityResult. The codes 1 to 3 below go to requestPermissions instead.
     */
    protected static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes do two jobs: they are the runtime permission request codes, and
     * requestStorageForRingtone and onRequestPermissionsResult map each of them to one
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Ids for the managed showDialog calls. They share numbers with the permission codes but live
     * in a separate id space, so the overlap does not matter.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * The same file name is passed to the manager for loading, saving and expanding, so all three
     * act on one stored playlist.
     */
    private static final String PLAYLIST_CONFIG_FILENAME = "Radio107509_playlist.json";

    // one day before the saved playlist is refreshed
    private static final long PLAYLIST_SAVE_PERIOD = 1 * 24 * 60 * 60 * 1000;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. The first key
     * holds the pending track-info item as a Parcelable, and the others hold the dialog text
     * fields and the scroll offset.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TRACK_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * These three flags survive recreation, so the refresh menu item and its spinner come back as
     * they were.
     */
    private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context-menu group id for the track-info entry. On every entry the item id carries the row
     * position, so the group id alone selects the action.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids for the set-as-sound and share entries, matched in the outer switch of
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_TO_RINGTONE = 1;
    private static final int MENU_GROUP_TO_NOTIFICATION = 2;
    private static final int MENU_GROUP_TO_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Compared against the menu group id in the inner switch of onContextItemSelected, after the
     * four action groups above have been ruled out.
     */
    private static final int MENU_ITEM_CACHE_CACHE = 11;
    private static final int MENU_ITEM_CACHE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_ITEM_CACHE_QUEUE = 14;
    private static final int MENU_ITEM_CACHE_START = 15;
    private static final int MENU_ITEM_CACHE_PAUSE = 16;
    private static final int MENU_ITEM_CACHE_STOP = 17;
    private static final int MENU_ITEM_CACHE_RESTART = 18;
    private static final int MENU_ITEM_CACHE_DELETE = 19;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last background colour from onToolbarSwatchReady. The control strip is painted
     * with it.
     */
    private int toolbarColor;

    /**
     * onStop cancels this background cache reconciliation and clears the reference.
     */
    private Radio107509.CacheSyncTask cacheSyncTask;
    /**
     * The running track-info fetch. It is cancelled when the wait dialog is cancelled and in
     * onDestroy, and it is cleared by showTrackInfoDialog and by the cancel callbacks.
     */
    TrackInfoTask infoTask;

    /**
     * Last text put into the title view, stored even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide when the title should be blanked.
     */
    private String statusText;
    private CacheLoader cacheSession;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created once and reused, so quick repeated announcements replace each other's text instead
     * of stacking up.
     */
    private Toast statusToast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The activity's current playlist. Manager broadcasts replace it, and onServiceConnected swaps
     * in the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected clears just
     * the bound flag, so this reference stays set through onStop and onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. The null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // audioServiceBindPending is left as it is here. It stays true until onStop, so
            // onStart will not bind a second time while this connection is still held.
            audioServiceBound = true;

            showsElapsedTime();
            // With the service now present, this pulls its title, position and play state into the
            // controls.
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused service on this playlist makes the elapsed-time text blink, the same as
                // a Paused broadcast would.
                startBlinking();
            }

            // Reconciles the two playlists. When the service already holds the same list, its
            // instance is adopted. When it holds none, or an empty one, it is given this
            // activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means that index and state changes the
                        // service makes show up directly in this activity's list rows.
                        playlist = servicePlaylist;
                        // playerType is set to 3 here and on every other path that hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                        // isCacheEnabled is fixed to false, so auto-start is always switched off
                        // here.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter pa = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable list yet, so it takes this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit index from the "AutoPlayTrack" extra wins over the plain start flag.
                // Both are cleared so a later reconnect does not start playback again. The return
                // keeps track 0 from being played as well. As in refreshPlaylistView, a track
                // starts only while the service is stopped, or paused on a different playlist.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // Example: the launch intent carries AutoPlayTrack=2 and the service is stopped,
                // so mayStart is true and track 2 plays. Both auto-play flags are then cleared. If
                // the service was playing, nothing starts, but the flags are cleared all the same.
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // A fresh launch with no explicit index starts the first row, under the same
                // stopped or paused-elsewhere condition.
                if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. The service reference stays set, and the next onStart
            // binds again because neither flag is set any more.
            audioServiceBound = false;
        }
    };
    private boolean audioServiceBound = false;
    private boolean audioServiceBindPending = false;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is bound, it selects the shared cache file and then merges
            // this activity's own cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107509_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops the cache session object.
            cacheSession = null;
            isCacheEnabled();
        }
    };
    /**
     * True between onServiceConnected and onServiceDisconnected of the cache connection.
     */
    private boolean cacheBound;

    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly. It picks the manager route in onCreate, controls the reload in onRestart and the
     * save in onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation that did not come from a notification. It is consumed once,
     * by onServiceConnected or by refreshPlaylistView, whichever first runs with both a playlist
     * and a service.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when the framework asks for a non-configuration instance, and reset in onPause.
     */
    private boolean retainedForConfigChange;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh action, captured in onCreateOptionsMenu only when needRefreshAction is true. Its
     * action view is swapped for a progress layout while the manager is expanding.
     */
    private MenuItem refreshMenuItem;

    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * These switches decide both which context-menu entries are added and whether a selected entry
     * is acted on. Ringtone, notification and alarm are off here; share is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped by each blink tick: the tick shows the time view when this is true and hides it when
     * false, then inverts it.
     */
    private boolean blinkVisible = false;

    /**
     * Built on the thread that constructs the activity, which is the main thread. Task callbacks
     * use it to post dialog work back onto that thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    private int defaultArtworkUnused;

    /**
     * Each tick alternates the elapsed-time view. Example: starting from false, the first tick
     * hides the view and sets the flag true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own after a pause or stop. A position of -1 means the service has none, and "0:00" is shown
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is looked up only by resetProgress and dropped in onStop. Without
                // it, only the time text is updated, and the next tick is posted on the time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                showsElapsedTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatPosition(position));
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
     * Fixed switches for this screen. isSeekable is false and showsElapsedTime and
     * showsNowPlayingText are true; callers test them instead of per-activity configuration.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Fixed to false, so every setAutoStart(isCacheEnabled()) call here passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that is loaded or expanded, and used by the repeat indicator when
     * the playlist has no mode of its own.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Every caller checks position against -1 first and shows "0:00" itself, so only real
     * positions reach the formatter.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the name is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * called when the swatch has been retrieved for the image we're using.
     * @param bgColor
     * @param fgColor
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour was found, and the current strip colour is kept. The
        // foreground colour is still passed on, where -1 makes applyThemeColors fall back to the
        // toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layoutControl = (LinearLayout)findViewById(R.id.music_controls);
            if (layoutControl != null) {
                layoutControl.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    /**
     * Shuffle and repeat choices are kept in this named private preference file. It is separate
     * from this activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: a stored PLAYLIST_MODE preference wins, then the playlist's own mode, then
     * the service's mode, then SEQUENTIAL. Example: a stored "SHUFFLE" gives SHUFFLE even if the
     * playlist is sequential. When a playlist exists, its mode is returned as it is, even if that
     * is null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPlayerPreferences();
        String storedShuffle = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedShuffle != null) {
            // The stored text is the enum name written by applyShuffleMode. Enum.valueOf throws
            // IllegalArgumentException for any other string.
            shuffle = Playlist.ShuffleMode.valueOf(storedShuffle);
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Asks the manager to expand the track resources into a playlist and save it. The result comes
     * back as a PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING, and either one
     * stops the spinner started at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107509.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107509_PlaylistManager.class);

        // Unlike the direct build in onCreate, this expander is given no resources. The resource
        // ids travel in the intent extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = SOURCE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist is handed over through the manager's static setter before the service
        // starts. The intent itself carries only resource ids and the file name.
        Radio107509_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107509_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107509_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107509_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107509_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_CONFIG_FILENAME);
        // SAVE_AFTER_EXPANDING is set, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist goes through the same static slot as in expandPlaylist, and then the SAVE
     * action is started. The resulting PLAYLIST_SAVED broadcast is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107509.PlaylistManager.action.SAVE", null,
                this, Radio107509_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_CONFIG_FILENAME);
        Radio107509_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * expiry is passed as MAX_AGE_MILLISECS. onCreate passes one day, or 0 when a track-info
     * dialog is being shown or restored, and onRestart passes one day. A PLAYLIST_NOT_LOADED reply
     * leads to expandPlaylist.
     */
    private void loadPlaylistFromStorage(long expiry) {
        Intent playlistIntent = new Intent("com.fenvanix.moscow.Radio107509.PlaylistManager.action.LOAD", null,
                this, Radio107509_PlaylistManager.class);
        playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_CONFIG_FILENAME);
        playlistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);

        startService(playlistIntent);
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily and then cached. onStop does not clear this cached view,
     * unlike the title view and the seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts. Any other
     * value throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String describeRingtoneType(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    /**
     * True only for a non-null url that differs from the last url whose info fetch failed.
     * Example: with lastBadHtml "A", the url "A" gives false, so the info dialog skips the network
     * and shows empty info. A null url also gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service, a non-empty file name and an existing file at the path the
     * service resolves for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * none. This gates the ringtone menu entry and the ringtone check in startSetRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * activity's own playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time view has been found. When it runs, it forces the view visible so
     * a stopped blink cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * This is the only place the seek bar is looked up, so progressUpdater and the
     * POSITION_CHANGED handler only drive it once this has run.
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
     * Acts only when the service holds this playlist. The title is re-read from the service only
     * when the cached title view is null, which is the case after playTrackAt or onStop. The
     * progress updater is scheduled while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String t = pos != -1 ?
                        TimeFormatter.format(pos) : "0:00";
                setCurrentTimeText(t);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist index is set first. The play intent is sent only when the adapter yields an
     * item and the service is present; otherwise only the index moves. recyclerView must already
     * be set, which onCreate does.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter pa = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = pa != null ? pa.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The action and target class both come from the service instance, so the intent
            // reaches whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text from the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the pending flag stops
            // onStart from binding again.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * -1 means no auto-play index. onCreate sets it from the "AutoPlayTrack" extra on a fresh
     * launch, and it is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107509_activity_title);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which is how
     * onContextItemSelected recovers both. Only valid rows get a menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The track-info entry needs a real item. Without one, the header falls back to a
            // generic title and only the sound and share entries can appear.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and phone service, since startSetRingtone
            // refuses ringtones on devices without phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_TO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_TO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_TO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateItemContextMenu adds each entry with the adapter position as item id and the
        // action as group id, so this value is a row index.
        final int position = menuItem.getItemId();
        // NO_POSITION (-1) cannot carry a row, so it goes to the superclass.
        if (position != RecyclerView.NO_POSITION) {
            int groupId = menuItem.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                // The groups label lets the inner switch leave both switches at once. A break
                // groups goes to the final return true, while a plain break in the inner switch
                // goes to the return true after it. Only unknown ids reach the superclass.
                groups:
                switch (groupId) {
                    case MENU_GROUP_TO_RINGTONE: {
                        if (ringtoneMenuEnabled) {
                            // Setting a system sound needs WRITE_SETTINGS first (API 23 and up)
                            // and then storage access. The row position travels in the position
                            // argument of both calls.
                            if (canWriteSettings()) {
                                requestStorageForRingtone(PERMISSION_REQUEST_SET_RINGTONE, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                            return true;
                        }
                        break;
                    }
                    case MENU_GROUP_TO_NOTIFICATION: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                            return true;
                        }
                        break;
                    }
                    case MENU_GROUP_TO_ALARM: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                            return true;
                        }
                        break;
                    }
                    // The share text comes from buildNowPlayingText. When that is empty, it falls
                    // back to listening_to with the station name. A missing item or playlist gives
                    // an error toast, and the menu event still counts as handled.
                    case MENU_GROUP_SHARE: {
                        if (shareMenuEnabled) {
                            int messageRes;
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String listeningTo = buildNowPlayingText(item);
                                    // Empty only when the item has neither a title nor a url.
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                StationNames.getName(this, stationNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    messageRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageRes = R.string.error_no_playlist;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Ids beyond the four action groups are checked against the cache item ids in
                    // this inner switch.
                    default: {
                        switch (groupId) {
                            // Caches a downloadable, non-live track and sets it to play once the
                            // download is done. The play intent names the row, the playlist id,
                            // the manager's action prefix, a title for the saved file and a
                            // pending load intent, and it is wrapped in a PendingIntent.
                            case MENU_ITEM_CACHE_CACHE: {
                                if (playlist != null) {
                                    final AudioItem item = playlist.getItem(position);
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        // PendingIntents are matched by request code and intent,
                                        // ignoring extras. A fresh id per request keeps two
                                        // downloads' play intents from merging into one.
                                        int requestId = IdGenerator.next();

                                        Playlist queue = playlist;
                                        String title = item.title;

                                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

                                        if (queue != null) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", queue.id);
                                        }

                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio107509_PlaylistManager.getActionPrefix());

                                        // suggest the title for the saved file name.
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio107509_PlaylistManager.createLoadIntent(this,
                                                PLAYLIST_CONFIG_FILENAME);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound, the download starts
                                            // directly. Otherwise the DOWNLOAD action starts the
                                            // service with AUTOPLAY and the same pending play
                                            // intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(item.url, false, true, pendingIntent);
                                                break;
                                            }
                                            // start the service
                                            Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                            cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // A plain download with AUTOPLAY false, using the same
                            // bound-or-start-service choice and the same downloadable, non-live
                            // check.
                            case MENU_ITEM_CACHE_DOWNLOAD: {
                                if (playlist != null) {
                                    final AudioItem item = playlist.getItem(position);
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item.url);
                                            return true;
                                        }
                                        // start the service
                                        Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                        intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling needs a bound cache service. There is no start-service
                            // route for this one.
                            case MENU_ITEM_CACHE_CANCEL: {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.url);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Queue and start both just play the chosen row.
                            case MENU_ITEM_CACHE_QUEUE:
                            case MENU_ITEM_CACHE_START: {
                                playTrackAt(position);
                                break;
                            }
                            // Pause and stop act only when the row is the service's current track
                            // on this same playlist. Any other row falls through without sending
                            // an intent.
                            case MENU_ITEM_CACHE_PAUSE: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            case MENU_ITEM_CACHE_STOP: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            // On the service's current track, this rewinds the service and zeroes
                            // the cache progress for the url. On any other row, it only zeroes the
                            // cache progress, which needs a bound cache service. Rows are redrawn
                            // whenever something was reset.
                            case MENU_ITEM_CACHE_RESTART: {
                                if (audioService != null && playlist != null) {
                                    boolean restarted = false;
                                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(position);
                                    if (sameTrack) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPosition();

                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
                                        }
                                        restarted = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUrl(position), 0);
                                        restarted = true;
                                    }

                                    if (restarted) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes the cached file for the row's url, either directly or
                            // through the DELETE action when the cache service is not bound.
                            case MENU_ITEM_CACHE_DELETE: {
                                if (playlist != null) {
                                    final AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFile(item.url);
                                            return true;
                                        }
                                        // start the service
                                        Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Unknown group ids go to the superclass, and its answer is returned.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        // Reached after a plain break inside the inner switch, for example after a
                        // download was started or a row was played.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLive();
                    // The item is kept for onPrepareDialog, which starts the fetch each time the
                    // wait dialog is shown.
                    pendingInfoItem = item;

                    // showDialog creates the wait dialog once through onCreateDialog and then runs
                    // onPrepareDialog every time it is shown.
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // a missing or unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // While preparing, pause shows at once and the time is reset, before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, a real title is blanked, but a "no track" message is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reschedules the one-second progress updater for the new
                    // playback.
                    case Playing:
                        isSeekable();
                        showsElapsedTime();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatPosition(position));
                } else {
                    showsElapsedTime();
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatPosition(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String title = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped, any other
                // new text blanks the title instead. Example: stopped, current title "Song A", new
                // text "Song B": the title becomes "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the playlist, NOT_LOADED starts
     * an expansion, and ERROR stops the spinner when the error came from expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held the old list, or none at all.
                boolean pushToService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The loaded list is read from the manager's static slot, which is how the manager
                // passes it back.
                Playlist queue = Radio107509_PlaylistManager.getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;

                    // Repeat is reset to the default on every load, while shuffle follows the
                    // stored preference first.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // This may auto-play a track if the service is already bound, so it runs after
                    // the service has been synced.
                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    showsElapsedTime();
                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            } else if ("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist queue = Radio107509_PlaylistManager.getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING changes the UI,
                    // and the other statuses are ignored.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites assign newPlaylist to the playlist field just before this call, so the
        // matches test below compares the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service list that neither matches nor is the same list is left alone, and
                    // the new one is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current item sits in the new list. The service's
                    // own index is kept only when it points at that item. Otherwise the item is
                    // looked up by identity, then by url. Example: index 4 holds X but the service
                    // plays Y, and Y is at 2 in the new list, so the new index is 2.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index that was not found is not applied, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The service's playback state is copied whenever it had a playlist, including the
                // matching case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears both the visible spinner and any pending request for one.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once and then only given the new list. The scroll position saved by
     * savePlaybackState is restored. Then any one-shot auto-play is applied. Nothing happens
     * without the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio107509));
        } else {
            PlaylistAdapter pa = ((PlaylistAdapter)recyclerView.getAdapter());
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            int listIndex = uiPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Both a playlist and a service are needed. If either is missing, the auto-play flags stay
        // set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play fires only while the service is stopped, or when it is paused on
                // a different playlist. A running stream, or this playlist paused by the user, is
                // not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // With no index and no start flag, nothing plays and the method ends early.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Clears the start flag after either branch, so an explicit index also uses it up.
            // Example: a fresh launch with no extra and a stopped service plays row 0 once, and
            // later refreshes play nothing.
            autoPlayOnStart = false;
        }
    }

    /**
     * -1 means no swatch colour, so the toolbar theme's control colour is used. If there is no
     * theme either, the previous text colour is kept. The result tints the play, pause and stop
     * icons and colours the title and time text.
     */
    private void applyThemeColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                fgColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarThemeResId));
                toolbarTextColor = fgColor;
            }
        } else {
            toolbarTextColor = fgColor;
        }
        // The accent starts as the text colour, and the theme's accent replaces it when a toolbar
        // theme exists.
        toolbarAccentColor = toolbarTextColor;

        // colorize the accent color, if specified
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarThemeResId), toolbarTextColor);
        }

        ImageView playbackIcon = (ImageView)findViewById(R.id.play);
        if (playbackIcon != null) {
            playbackIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        playbackIcon = (ImageView)findViewById(R.id.pause);
        if (playbackIcon != null) {
            playbackIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        playbackIcon = (ImageView)findViewById(R.id.stop);
        if (playbackIcon != null) {
            playbackIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107509_activity_title);

        // The controls stub must be inflated before the button lookups below, because the buttons
        // live in the radio_controls layout. NO_ID keeps the inflated root's own id.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsView.inflate();

            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler must be in audio_main; it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not looked up yet. The station name id is resolved once and then used for
        // the station name in share texts.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Becomes true when the info dialog was showing, or when a fetch was pending at save time.
        // Either case makes the playlist load below use a max age of 0.
        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            // Puts the last title back at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken only on a fresh creation, so rotating the screen does
            // not replay the track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch gives true, a launch from a notification gives false, and any
        // recreation gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent. Only the menu
        // flags are set and, when expanding, the spinner is restored.
        final boolean isLoadingOrExpanding = Radio107509_PlaylistManager.isLoading(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio107509_track_types, R.array.Radio107509_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is one day normally, or 0 when info dialog state is being restored.
                loadPlaylistFromStorage(!showingTrackInfo && !restoredShowingTrackInfo ? PLAYLIST_SAVE_PERIOD : 0L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = SOURCE_KEY;
                expander = expander.withResources(this,
                        R.array.Radio107509_track_files,
                        R.array.Radio107509_track_titles,
                        R.array.Radio107509_track_descriptions,
                        R.array.Radio107509_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // audioService is still null here on a first creation, because binding starts in
                // onStart, so auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio107509_track_types, R.array.Radio107509_track_files);
            }

            if (Radio107509_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // Theme-derived colours apply until a swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel listeners
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Text sections of the info dialog. showTrackInfoDialog fills them, onPrepareDialog displays
     * them, and they survive recreation through the instance Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Managed dialogs are built once per id and reused until removeDialog discards them. The wait
     * dialog is removed after each fetch, so a new one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            }
            case DIALOG_WAIT_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog aborts the fetch, but only when a task is running,
                // and discards the dialog so it is rebuilt next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                dlg = dialog;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * volatile makes a write from any thread visible to later reads. It holds the url of the last
     * stream whose info fetch failed.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while track info has been asked for and not yet shown. It is saved as a Parcelable
     * across recreation.
     */
    AudioItem pendingInfoItem;

    /**
     * For the info dialog, this fills each section and hides the heading, divider and text
     * together when the value is empty. For the wait dialog, it starts the fetch for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank header.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stats and description all follow this pattern: shown
                    // with text when non-empty, and all three views GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog's views
                                // have been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_WAIT_TRACK_INFO: {
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    // Live streams use StreamInfoTask, unless their url failed last time, in which
                    // case empty info is shown straight away.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingInfoItem = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                public void onTrackInfoStart() {
                                }

                                // A cancelled fetch clears the task and the item and discards the
                                // wait dialog.
                                public void onTrackInfoCancel() {
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                                }

                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfoDialog(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failed url, so reopening info for the same
                                    // stream skips the network. The task then delivers the empty
                                    // info to onResult.
                                    lastBadHtml = item.url;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live tracks read their tags through an asset task or a remote task.
                        // Their results go to Radio107509InfoCallback, or to an empty info dialog
                        // on failure.
                        pendingInfoItem = item;
                        InfoCallback listener = new InfoCallback() {
                            public void onTrackInfoStart() {
                            }

                            public void onTrackInfoCancel() {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingInfoItem = null;
                                new Radio107509InfoCallback(Radio107509.this, item).onTrackInfo(info);
                            }

                            public void onTrackInfoFailed(TrackInfoTask task) {
                                // Posted to the main-thread handler, so the dialog is shown on the
                                // UI thread whatever thread reports the failure.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String link = item.url;
                                // Asset paths get the playlist folder in front. Example: folder
                                // "audio" and url "a.mp3" give "audio/a.mp3", and an empty or null
                                // folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    link = folder + "/" + link;
                                }
                                // If opening the asset throws, the catch clears the fetch state
                                // and still shows an empty info dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(link)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no item to fetch, the wait dialog is discarded. The removal is
                        // posted so it runs after showDialog has finished preparing it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The fetch state is cleared at once. Then, on the main thread, the wait dialog is closed, the
     * info fields are filled and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    String infoText = "";
                    // TrackInfo2.empty() is compared by reference, so only real results get the
                    // song line and statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String dj = info.getSongTitle();
                        if (dj.length() > 0) {
                            // Example: station title "Station" and song "Song" give "Station", a
                            // blank line, then "Song", using the platform line separator.
                            trackInfoTitle = item.title + newLine + newLine + dj;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows online, and zero shows offline. The listener and
                        // bitrate lines are then joined with line separators.
                        int statusResId = info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline;
                        infoText = getString(statusResId) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked so those sections are hidden for station
                    // info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the action bar when enabled. The refresh item is kept only
        // for expandable playlists, and a spinner requested earlier starts now that the item
        // exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        int id = menuitem.getItemId();
        switch (id) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat choices count as handled only when a playlist exists. Otherwise the
            // superclass sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The text is built from the service's now-playing text plus its current item's url
            // after a space. Without a service track, it comes from the playlist's current item.
            // With neither, the station name is used.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Shuffle choices leave handled false. After the mode is applied, the item still goes
            // to the superclass, and its answer is returned.
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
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
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Updates the service, the playlist and the REPEAT_MODE preference, then shows the
     * announcement when one is given. commit writes synchronously.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String announceText) {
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

        if (announceText != null && announceText.length() > 0) {
            showToast(announceText);
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist, which may be the same
     * object, and stores it as PLAYLIST_MODE, which resolveShuffleMode reads first.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String announceText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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

        if (announceText != null && announceText.length() > 0) {
            showToast(announceText);
        }
    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 means no request is pending. pendingPosition holds the list position of the chosen
     * track, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Stores the request code and row, then asks the user to allow settings changes. OK opens the
     * system screen, whose return comes to onActivityResult. Cancel or back clears the stored
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        // a permission is required.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The system screen's result code is not used. The grant is checked directly, and the stored
     * code and row then continue to the storage step.
     */
    @Override
    protected void onActivityResult(int request, final int result, Intent intent) {
        if (request == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // permission granted; now request permission for writing to external storage.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then either asks for storage access, whose answer comes to
     * onRequestPermissionsResult under the same code, or sets the sound at once when access is
     * already held.
     */
    private void requestStorageForRingtone(int requestCode, final int position) {

        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (!isGranted) {
            // a permission is required.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // When a rationale is due, the explanation dialog comes first. Its OK sends the stored
            // request code, and cancel clears it.
            if (rationale) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107509.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we already have the needed permission

            switch (requestCode) {
                // The permission is already held, so this runs at once. The request code picks the
                // sound type, and position is the row.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * position is the row and mediaType a RingtoneManager type. The checks run in this order:
     * storage mounted, playlist present, valid index, not live, phone radio for ringtones. Each
     * failure shows a toast and returns.
     */
    private void startSetRingtone(int position, int mediaType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String type = describeRingtoneType(mediaType);
                        String m = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService.
                    // Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", mediaType);

                    startService(intent);
                    return;
                }
                int m = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                return;
            }
            int m = R.string.error_no_playlist;
            Toast.makeText(this, m, Toast.LENGTH_LONG).show();
            return;
        }
        String type = describeRingtoneType(mediaType);
        String m = getString(R.string.unable_to_set_no_external_storage, type);
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the base class's delayed ad handling, the content ad is reloaded into the same
        // layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities this one may return to, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * False when the service or the playlist is missing, or when the service holds a different
     * list. Most UI updates are guarded by this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * For expandable playlists, returning to the screen re-expands when the manager's status is
     * EXPANDED and reloads with a one-day max age when it is SAVED. Other statuses leave the list
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio107509_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(PLAYLIST_SAVE_PERIOD);
            }
        }
    }

    /**
     * Records the first fully visible row, with NO_POSITION stored as 0, as listIndex in this
     * activity's preferences, along with the playlist's state and current index. The state must be
     * non-null for name().
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
            if (uiPrefs != null) {
                SharedPreferences.Editor editor = uiPrefs.edit();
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
     * Binds the service unless it is already bound or a bind is pending, and registers the three
     * local receivers once each. onStop reverses both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;

            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            // The bind intent carries the START action and player type 3, so BIND_AUTO_CREATE
            // creates the service if needed.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107509.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so a returning screen can refresh from the
        // earlier service reference before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves expandable playlists unless the manager is already saving.
        if (playlistExpandable && !Radio107509_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, because bindService has already registered the connection
        // before onServiceConnected runs.
        if (audioServiceBound || audioServiceBindPending) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBindPending = false;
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

        // The blink and the progress updates stop here; onServiceConnected and refreshPlaybackUi
        // start them again.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached title view and seek bar are dropped, so the next refresh looks them up again
        // and re-reads the service title.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stores the pending info item only when one exists, and reads the live scroll offset from the
     * info dialog when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewTmp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewTmp != null) {
                trackInfoScrollY = scrollViewTmp.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TRACK_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resolved once in onCreate through StationNames, then used for the station name in share
     * texts.
     */
    int stationNameId = -1;
    private int lastDisplayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs in the background. It reconciles the cache service's records with the files on disk for
     * each playlist item and returns whether any record changed, so onPostExecute can redraw the
     * list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio107509 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist playlist = activity.playlist;
            boolean update = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = CachePolicy.isCacheAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no item
                    // here counts as current.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A record marked available loses that mark when caching is off or its
                            // file is gone. A DOWNLOADED record that is not marked available gains
                            // the mark if its file exists, or is reset to NONE if it does not.
                            if (cacheItem.available) {
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(url, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading when downloads are allowed. Any
                            // PLAYING or STREAMING record that is not the service's current item
                            // is set to STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (sameList && isCurrent) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = activity.audioCacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setStatus(url, cacheState);
                            update = true;
                        }
                    }
                } else {
                    // Without a service, only the availability checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.available) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            update = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // A cancelled task does not touch the list, even if records changed.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text, for example "Song (Artist, Album, 1999)", "Song (Album, 1999)" or
     * "Song (1999)". It then wraps non-empty text in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningTo = "";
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

                // When the item has a url, it follows the formatted title after a space, inside
                // the listening_to wrapping.
                listeningTo = title;
                if (item.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // With no title the url alone is used. With neither, the text stays empty.
                listeningTo = item.url;
            }
        }

        if (listeningTo.length() > 0) {
            listeningTo = getString(R.string.listening_to, listeningTo);
        }
        return listeningTo;
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 when there is no
     * playlist. Prev and next go to the service only when it holds this list; otherwise they just
     * move the list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // The indicator toggles against the resolved mode, so a stored preference decides what
            // the current mode is.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
            // playlist's mode or the default.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A grant for codes 1 to 3 sets the matching sound for the stored row. Empty grant arrays
     * count as refused. The stored request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Supplies the audio_main layout in which the controls stub, recycler and ad layout are looked
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
