/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService whose local broadcasts update the title, elapsed
 * time, buttons and rows. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio107494_PlaylistManager, whose broadcasts replace it and carry over the
 * service's current track. A long press on a row opens a context menu for track info, sharing,
 * setting a sound and cache actions, which pass through dialogs, async info tasks and permission
 * requests. onCreate builds the views and playlist, onStart binds the service and registers
 * receivers, and onStop saves, unbinds and unregisters.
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, which is why setupAdapter passes this three times when it creates the
 * adapter.
 */
public class Radio107494 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it stays null until the
     * first bind completes, so its uses are guarded by null checks or by isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a live connection; bindRequested marks a bindService call that may not
     * have connected yet. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a pending bind is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. Whichever of onServiceConnected or setupAdapter runs with both service and
     * playlist ready consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioReceiver;
    private TextView timeText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility phase of the elapsed-time text while paused: each blink tick applies it and then
     * flips it.
     */
    private boolean timeBlinkOn = false;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheSession;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * These flags decide which context-menu entries are added and whether a chosen entry is acted
     * on; as initialised, share is offered and the ringtone, notification and alarm entries are
     * not.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * True when the playlist comes from Radio107494_PlaylistManager instead of being built in
     * onCreate; it turns on saving in onStop, reloading in onRestart and the refresh menu item,
     * and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification, so row 0 starts once service
     * and playlist are both ready; cleared after that single attempt whether or not playback
     * started.
     */
    private boolean autoPlayPending;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu applies the spinner as soon as refreshMenuItem is known. Saved in the
     * instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private static boolean sFeatureEnabled = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Scroll offset of the track-info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied by onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by fillTrackInfo, read by onPrepareDialog and
     * carried over recreation in the saved state; a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Station name id used for the share fallback text; -1 until onCreate asks StationNames for
     * the default.
     */
    int stationNameId = -1;

    /**
     * Outstanding sound request kept across the permission and settings dialogs. The code is a
     * sound group id, which equals the matching REQUEST_WRITE_EXTERNAL_STORAGE code (1, 2 or 3),
     * and the Type field holds the row position. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;


    /**
     * Bound to the looper of the thread that constructs the activity; track-info callbacks post
     * through it to remove the progress dialog, show the info dialog and raise toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the control icons and texts; applyThemeColor replaces it when given a color other
     * than -1 or when the toolbar theme resolves.
     */
    private int themeColor = -536870913;

    /**
     * Derived from themeColor in applyThemeColor through the toolbar theme's accent, with
     * themeColor as fallback.
     */
    private int accentColor = -536870913;
    /**
     * Background for the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Last text written to the title line by setTrackTitle; saved and restored so the title
     * survives recreation, and compared with the no-track string when playback stops or the
     * now-playing text changes.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * controls, makes the activity and the service share one playlist, and then consumes any
     * pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the service
            // instance, which can be null, hence the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();

            // A connection that finds this playlist paused restarts the blinking time text that
            // onStop halted.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {

                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's object so the rows show the player's current index and state,
                    // and the adapter is switched to that object too.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);

                        PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (mAdapter != null) {
                            mAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {

                    // A service with no playlist or an empty one is given the activity's playlist,
                    // so the transport buttons have something to act on.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent takes precedence over the plain auto-play
                // flag. Both are cleared so playback is started only once. If the playlist is
                // still loading, setupAdapter does the same start later. As there, a track starts
                // only when the service is stopped, or paused on a different playlist.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(serviceList));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2
                // starts; with the service paused on this same playlist, nothing starts and the
                // index is still discarded.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the plain auto-play below, so a track index is never
                    // followed by a second start of row 0.
                    return;
                }
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it stores the service, selects audio_cache.dat
     * and then merges in the entries from Radio107494_cache.dat, so the selection is in place
     * before the merge runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107494_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped until the time view has been looked up by setTimeText.
            if (timeText != null) {
                if (timeBlinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means consecutive ticks alternate visible and invisible.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and shows it on the seek bar and the
     * time text. It reposts itself only while isPlaying is true, so a pause or stop ends the
     * chain, and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the text then falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated, and the next run is posted through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sources in order: the PLAYLIST_MODE preference written by setPlaylistMode, then the
     * activity's playlist, then the service, then SEQUENTIAL. Example: no saved preference and a
     * playlist in SHUFFLE gives SHUFFLE. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode rv = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (rv == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null) return audioService.getShuffleMode();
            rv = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return rv;
    }

    /**
     * Label for the storage and live-stream error toasts in setAsRingtone; any type other than the
     * three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Class names for the parent check are read from the activity_000_classes array resource.
     */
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed, the stored sound
     * request resumes through requestRingtonePermission; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored and unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        // Play hands the activity's playlist to the service first, so the TRACK_INDEX extra (the
        // current index, or 0 without a playlist) refers to the rows shown here.
        if ((id == R.id.play)) {
            if (audioService != null) {
                Intent playIntent;
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null)
                    playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist.getCurrentIndex());
                else
                    playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", 0);
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if ((id == R.id.pause)) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);

                }
            } else {
                if ((id == R.id.stop)) {
                    if (audioService != null) {
                        Intent intent;
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if ((id == R.id.prev)) {
                        Intent intent;
                        // When the service is not on this playlist, prev and next only move the
                        // local current index and redraw the rows; otherwise the service is asked
                        // to change track. Without a playlist a toast reports it.
                        if (!isPlayingPlaylist()) {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if ((id == R.id.next)) {
                            Intent intent;
                            if (!isPlayingPlaylist()) {
                                if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        } else {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                            // SEQUENTIAL turns it off.
                            if ((id == R.id.indicator_shuffle)) {
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                            getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if ((id == R.id.indicator_repeat)) {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing
                                    // playlist or mode counts as OFF, so the first tap gives
                                    // ONE_TRACK.
                                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent and then obtains
     * the playlist either directly or through the manager. Binding the service is left to onStart,
     * so auto-play waits for the connection or for setupAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        boolean fromNotification;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107494_activity_title);
        ViewStub mediaControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlStub != null) {
            // The media controls come from a ViewStub inflated with the radio layout; if inflation
            // yields no view the stub is hidden.
            mediaControlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which lets the inflated root keep the id from its own layout.
            mediaControlStub.setInflatedId(-1);
            if (mediaControlStub.inflate() == null) {
                mediaControlStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already set and is wired to onClick; a button
        // missing from the layout is simply not wired.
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
        // Tells the RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationNameId == -1) stationNameId = StationNames.getDefaultId(this);
        // Restoring after recreation: the dialog flag, the last failing stream URI, any track
        // whose info was still being fetched, the dialog texts and scroll, the title text and the
        // refresh-spinner state.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pendingTrack means an info fetch was under way, which counts as getting
            // track info for the load below.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // Read only on a fresh create, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from the notification does not auto-play row 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist;
        // otherwise the source is chosen here.
        if (!Radio107494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107494_track_types, R.array.Radio107494_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 86,400,000 ms (24 hours) normally, and 0 while a track-info dialog is
                // shown or its info is being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107494/radio_playlist_480849_504518_107494";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio107494_track_files,
                        R.array.Radio107494_track_titles,
                        R.array.Radio107494_track_descriptions,
                        R.array.Radio107494_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which expandPlaylist uses too.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {

            if (savedInstanceState == null) {
                // Only on a fresh create; after recreation the flags come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio107494_track_types, R.array.Radio107494_track_files);
            }

            // A running expansion shows the refresh spinner, deferred to onCreateOptionsMenu if
            // the menu is not built yet.
            if (Radio107494_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
     * starts that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which
     * onContextItemSelected decodes. Example: share on row 5 adds group 4 with item id 5. An
     * invalid position adds nothing, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem;
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Track info and the sound
     * and share actions come first; other groups fall into a nested switch labelled menuGroups,
     * where break menuGroups leaves both switches and reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 carries no row, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Track info only records the item and shows the progress dialog;
                    // onPrepareDialog starts the actual fetch.
                    audioItem.type.isLive();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        AudioItem audioItem;
        menuGroups:
        switch (groupId) {
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // The group id doubles as request code: GROUP_RINGTONE 1,
                    // GROUP_NOTIFICATION_SOUND 2 and GROUP_ALARM_SOUND 3 equal the
                    // REQUEST_WRITE_EXTERNAL_STORAGE codes that requestRingtonePermission switches
                    // on. Without write-settings permission, that permission is requested first.
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_RINGTONE, position);
                    } else
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    return true;
                }
                // A disabled sound entry falls out of the switch and still returns true.
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_NOTIFICATION_SOUND, position);
                    } else
                        requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                    return true;
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_ALARM_SOUND, position);
                    } else
                        requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
                    return true;
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            // describeItem gives an empty string when the item has neither title
                            // nor URI, so the shared text falls back to the station name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // PendingIntent matching ignores extras, so the request code from
                                // IdGenerator is what can tell this play intent apart from earlier
                                // ones.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent replays this row after the download: it names
                                // the track, player type, playlist id, manager prefix and title,
                                // plus a nested pending intent that reloads
                                // Radio107494_playlist.json.
                                Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio107494_PlaylistManager.getIntentPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio107494_PlaylistManager.createLoadIntent(this,
                                        "Radio107494_playlist.json");
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A connected cache service gets the pending intent directly;
                                    // otherwise the same request goes out as a DOWNLOAD action
                                    // that starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                        // break leaves only the inner switch, so flow reaches the
                                        // analytics calls below and returns true.
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                // Reached only when getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    case GROUP_CACHE_DOWNLOAD:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            // Live streams and items that are not downloadable are not cached.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break menuGroups;
                    case GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Start and resume both go through playTrack, which also rebinds the service
                    // when needed.
                    case GROUP_START_PLAYBACK:
                    case GROUP_RESUME_PLAYBACK:
                        playTrack(position);
                        break;
                    case GROUP_PAUSE_PLAYBACK:
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current one.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break menuGroups;
                    case GROUP_STOP_PLAYBACK:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break menuGroups;
                    case GROUP_STOP_AND_DELETE:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // The player is reset before the stored progress of the track it is
                            // playing is set to 0.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUrl(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(position), 0);
                                changed = true;
                            }
                            // The rows are redrawn only when a progress value was reset, and true
                            // is returned early only if an adapter exists; otherwise the final
                            // return still gives true.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    case GROUP_CACHE_DELETE:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        // Unknown groups go to the superclass.
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Returns "radio_event", the lower-cased activity type with the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no year and album "B" give
     * "Song (A, B)". When hasUrl is true, the URI follows after a space. Without a title,
     * only the URI is used. A non-empty result is wrapped in R.string.listening_to; an empty one
     * is returned as "".
     */
    private String describeItem(AudioItem audioItem) {
        boolean artistDesc = false;
        boolean yearDesc = false;
        boolean albumDesc = false;

        String desc = "";
        if (audioItem != null) {

            if (audioItem.title != null && audioItem.title.length() > 0) {
                desc = audioItem.title;
                String artist = audioItem.artist;
                String year = audioItem.year;
                String album = audioItem.album;

                if (artist != null && artist.length() > 0) {
                    artistDesc = true;
                }
                if (year != null && year.length() > 0) {
                    yearDesc = true;
                }
                if (album != null && album.length() > 0) {
                    albumDesc = true;
                }

                // The parenthesis opens only when at least one of artist, year or album is
                // non-empty.
                if (artistDesc || yearDesc || albumDesc) {
                    desc += " (";
                }

                // Commas go only between present parts. Example: title "Song", no artist, year
                // "1999", album "B" gives "Song (1999, B)".
                if (artistDesc) {
                    desc += artist;
                    if (yearDesc) {
                        desc += ", " + year;
                    }
                    if (albumDesc) {
                        desc += ", " + album;
                    }
                } else {
                    if (yearDesc) {
                        desc += year;
                        if (albumDesc) {
                            desc += ", " + album;
                        }
                    } else {
                        if (albumDesc) {
                            desc += album;
                        }
                    }
                }

                if (artistDesc || yearDesc || albumDesc) {
                    desc += ")";
                }

                // For a titled item, hasUrl decides whether the URI is appended.
                if (audioItem.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            } else {
                // An untitled item uses its URI alone, without consulting hasUrl.
                String from = audioItem.uri;
                if (from != null && from.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }

        // Example: title "Song" with nothing else and no URL becomes R.string.listening_to
        // formatted with "Song".
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Creates the two track-info dialogs and passes other ids to the superclass. A dialog is
     * created once per id until removeDialog, while onPrepareDialog refreshes its contents on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (i) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing either way clears showingTrackInfo, so a later saved state does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog2 = new ProgressDialog(this);
                progressDialog = progressDialog2;
                progressDialog2.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request creates a fresh one; with no task running,
                        // cancelling does nothing here.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        if (shareVisible) {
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
            // The item is remembered so updateRefreshItem and hideRefreshItem can swap its action
            // view; a spinner requested earlier is applied now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady)
                updateRefreshItem();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The superclass's three-argument variant finishes the menu and supplies the result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout once the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task so its callback does not show dialogs for a destroyed
     * activity, then drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        this.pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * rc marks items handled here; anything left false goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        boolean rc = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because setupAdapter scrolls the
                // rebuilt list back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // rc stays false for the shuffle items, so the superclass also receives them.
                shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are passed on to the superclass.
                if (playlist != null) {
                    repeatMode = item.getItemId() == R.id.repeat_mode_single
                            ? Playlist.RepeatMode.ONE_TRACK
                            : item.getItemId() == R.id.repeat_mode_all
                            ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    rc = true;
                }
                break;
            case R.id.share:
                String text;
                // A service holding a track supplies the share text: its now-playing text unless
                // empty or the no-track string, followed by the item URI when it has one. Example:
                // text "Song" and URI u give listening_to("Song"), a space, then u.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    text = "";
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's current item is described; with neither, the
                    // station name fills in below.
                    text = describeItem(playlist.getCurrentItem());
                } else {
                    text = "";
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                rc = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rc = true;
                break;
        }
        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Saves the scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag to true.
        this.retainedInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch for pendingTrack. Work that ends the progress dialog is posted through the
     * handler, so removeDialog runs after this preparation has returned.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        switch (i) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(trackTitle);
                    }

                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream details, description) shows its
                    // heading, divider and text only when its field is non-empty; otherwise all
                    // three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View displayBoxLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView mDisplayBox = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (displayBoxLayout != null) {
                            displayBoxLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (mDisplayBox != null) {
                            mDisplayBox.setText(trackInfoDescription);
                            mDisplayBox.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, after the new text is laid
                            // out, so a restore after rotation returns to the same place.
                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio107494.this.trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (displayBoxLayout != null) {
                            displayBoxLayout.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (mDisplayBox != null) {
                            mDisplayBox.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = this.pendingTrack;
                if (item != null) {
                    // Live streams are queried for station metadata; other items have their file
                    // tags read.
                    boolean isStream = item.type.isLive();

                    if (isStream) {
                        // A URI that last failed is not queried again and goes straight to empty
                        // info.
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrack = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 result) {
                                    TrackInfo2 trackInfo2 = result;
                                    // A null or empty result records this URI as failing, so
                                    // the next request skips the query, and empty info is shown.
                                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                        trackInfo2 = TrackInfo2.empty();
                                    }
                                    Radio107494.this.showTrackInfo(item, trackInfo2);
                                }
                            };
                            // currentTask is set before execute so the cancel listener and
                            // onDestroy can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.pendingTrack = item;
                    // The dialog shows the file's tags with the item's own title and description.
                    InfoCallback fileListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            pendingTrack = null;
                            new Radio107494InfoCallback(Radio107494.this, item).onTrackInfo(result);
                        }
                    };

                    // Asset items open from the APK assets, under the playlist folder when one is
                    // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        this.currentTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String baseFolder = this.playlist != null ? this.playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                assetPath = baseFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {

                            // If the asset cannot be opened, the task and pending track are
                            // cleared and the progress dialog gives way to an error toast naming
                            // the URI.
                            e.printStackTrace();

                            this.currentTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Radio107494.this.removeDialog(Radio107494.DIALOG_GET_TRACK_INFO);

                                        Toast.makeText(Radio107494.this.getApplicationContext(), Radio107494.this.getString(R.string.audio_track_info_error_assets, item.uri), Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-live items are read by RemoteInfoTask from their URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                    this.currentTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Without a pendingTrack, the progress dialog is closed and an error toast
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio107494.this.removeDialog(Radio107494.DIALOG_GET_TRACK_INFO);
                                Toast.makeText(getApplicationContext(), getString(R.string.audio_track_info_error_track),
                                        Toast.LENGTH_LONG).show();

                            }
                        });
                        break;
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and applies it to the saved row position (kept in
     * pendingRequestType) if the permission was granted; the pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * For a manager-backed playlist, a returning activity refreshes the ad, then re-expands if the
     * last status was EXPANDED or reloads with a 24-hour max age if it was SAVED; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107494_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores; the scroll offset is read from the live dialog only while it
     * is showing, otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem gettingTrackInfo = this.pendingTrack;
        if (gettingTrackInfo != null) {

            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        savedInstanceState.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View mScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (mScrollView != null) {
                int scrollY = mScrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, scrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_STARTED, this.startProgressWhenActionReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the service and registers the three local receivers, each only when absent, so
     * repeated onStart calls do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and the radio player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter3);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Does nothing until audioService has been set and holds this playlist.
        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {

        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is written out when the manager is not saving or expanding.
            if (!Radio107494_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        // Cancels a cache sync task still iterating; its loops check isCancelled before each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending counts too, so a connection requested but not completed is
        // released.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blink and the progress updates stop here; onStart and the service connection
        // restart them.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing titleText makes refreshPlaybackUi write the title again after the next start;
        // clearing seekBar makes resetProgress look it up again.
        this.titleText = null;
        this.seekBar = null;

        // The refresh spinner is dropped when the screen stops.
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color goes to
     * applyThemeColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the pending request, then sets the sound at once if WRITE_EXTERNAL_STORAGE is held (0
     * is PERMISSION_GRANTED). Otherwise it asks, through an explanation dialog first when the
     * system advises one; the answer arrives in onRequestPermissionsResult under the same request
     * code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reuses the stored code, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Radio107494.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio107494.this.pendingRequestCode);
                                return;
                            // Refusing or cancelling the explanation drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio107494.this.pendingRequestCode = -1;
                                Radio107494.this.pendingRequestType = -1;
                                return;
                            default:
                                Radio107494.this.pendingRequestCode = -1;
                                Radio107494.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio107494.this.pendingRequestCode = -1;
                        Radio107494.this.pendingRequestType = -1;
                    }
                });
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }
        } else {

            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending pair is cleared.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set before the
     * service starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107494.PlaylistManager.action.SAVE", null, this, Radio107494_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107494_playlist.json");
        Radio107494_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into adopting the playlist or expanding a new one.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107494.PlaylistManager.action.LOAD", null, this, Radio107494_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107494_playlist.json");
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Clears the task and pending track at once, then on the handler replaces the progress dialog
     * with the info dialog, filled from trackInfo and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With metadata, the song goes on its own line after a blank line, and the stream section
     * lists status, listeners, peak, maximum and bitrate. Example: title "Station" and song "Hit"
     * give "Station", two line separators, "Hit". Without metadata only the item title is used and
     * the stream section is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied here, so their sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, then stores it under
     * PLAYLIST_MODE, which getShuffleMode reads before anything else. commit writes synchronously.
     * A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, and stores its name under
     * REPEAT_MODE in the same preferences file; a null or empty message shows no toast.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Once both buttons exist, exactly one is visible: pause only when playing is true and the
     * service is on this playlist, play otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * the file at the path the cache service resolves.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URI or for the URI last recorded as failing, so that stream is not queried
     * again.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The time view is looked up lazily, and updates are skipped if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Sets the current index even when playback cannot start; playback starts only if the adapter
     * has an item at that index and the service exists. Example: index 3 of 5 rows sends the play
     * action with TRACK_INDEX 3. If serviceBound is false, the same intent binds again and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleText lets refreshPlaybackUi write the new now-playing text.
            titleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Remembers the text in statusText for the saved state and for the stop checks in
     * AudioServiceReceiver, even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * File named PREFS_FILENAME holding the shuffle and repeat modes; savePlaybackState writes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * The blink may have left the text invisible, so it is made visible when blinking stops.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeros the seek bar and time text after a stop, looking up the seek bar if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Updates the controls only when the service is on this playlist; the title is written only
     * when titleText is null, and the once-a-second progress updater starts if audio is playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * One listener serves both buttons, so each caller switches on which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the service holds a playlist equivalent to this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Puts the indeterminate spinner on the refresh item if it exists; otherwise sets
     * startProgressWhenActionReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshItem() {
        MenuItem spinnerItem = this.refreshMenuItem;
        boolean needInit = false;
        if (spinnerItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(spinnerItem, R.layout.actionbar_indeterminate_progress);
        } else {
            needInit = true;
        }
        this.startProgressWhenActionReady = needInit;
    }

    /**
     * Removes the spinner and cancels any deferred request for one.
     */
    private void hideRefreshItem() {
        MenuItem spinnerItem = this.refreshMenuItem;
        if (spinnerItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(spinnerItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Builds a base playlist with the same id, path and modes as onCreate, hands it to the manager
     * through its static slot, and asks the manager to expand it from the four resource arrays and
     * save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107494_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio107494/radio_playlist_480849_504518_107494";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio107494_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107494_track_files);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107494_track_titles);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107494_track_descriptions);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107494_track_types);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107494_playlist.json");
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    /**
     * Stores in the activity's own preferences the first fully visible row (0 when none is fully
     * visible) and, with a playlist, its playback state name and current index. setupAdapter
     * scrolls back to the stored row. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int firstItem;
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i != RecyclerView.NO_POSITION) {
                firstItem = i;
            } else {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {

                    edit.putInt(PREFS_KEY_LISTINDEX, firstItem);
                    if (playlist != null) {
                        edit.putString(PREFS_KEY_PLAYERSTATE, playlist.playbackState.name());

                        edit.putInt(PREFS_KEY_CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved row,
     * then tries any pending auto-play if the service is already connected; otherwise
     * onServiceConnected does it.
     */
    private void setupAdapter() {

        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_radio107494);


            this.recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter mAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (mAdapter != null) {

                mAdapter.setPlaylist(this.playlist);


            }
        }


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_KEY_LISTINDEX, 0);
            if (this.layoutManager != null) {

                this.layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // A track starts only if the service is stopped, or paused on a different
                // playlist. Example: AutoPlayTrack 1 with the service paused on this same playlist
                // starts nothing, and the index is still cleared.
                if ((autoPlayTrack >= 0)) {
                    boolean isAudioListMatch = this.playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioListMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else if (autoPlayPending) {
                    boolean isAudioListMatch = this.playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioListMatch)) {
                        playTrack(0);
                    }
                } else {
                    // No auto-play request is pending, so there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Chooses the tint: a given color, or for -1 the control color of the toolbar theme when one
     * is set. The accent derives from the same theme with the tint as fallback. The tint goes to
     * the play, pause and stop icons and to the title and time texts.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor != -1) {
            this.themeColor = defaultColor;
        } else {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {

                defaultColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
                this.themeColor = defaultColor;
            }
        }
        this.accentColor = this.themeColor;

        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {

            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme2), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package; the outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION
     * (50). Refusing or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        final int pendingType = ringtoneType;
        final int pendingPosition = position;
        this.pendingRequestCode = pendingType;
        this.pendingRequestType = pendingPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio107494.this.pendingRequestCode = -1;
                        Radio107494.this.pendingRequestType = -1;
                        return;
                    default:
                        Radio107494.this.pendingRequestCode = -1;
                        Radio107494.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio107494.this.pendingRequestCode = -1;
                Radio107494.this.pendingRequestType = -1;
            }
        });

    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, a
     * non-live item, and phone service when the type is the ringtone. Only then is
     * SetRingtoneService started with the item, playlist folder and type; each failed check shows
     * its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String extStg = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStg)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.type.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        boolean hasPhone = hasPhoneService();


                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }


                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);


                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True while the track-info dialog should be visible; saved and restored, and checked by
     * onPrepareDialog and by the playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Preferences file used by getAudioPreferences for the shuffle and repeat modes.
     */
    private static final String PREFS_FILENAME = "com.fenvanix.moscow.AudioActivity";
    private static final String PREFS_KEY_LISTINDEX = "listIndex";
    private static final String PREFS_KEY_PLAYERSTATE = "playerState";
    private static final String PREFS_KEY_CURRENTTRACK = "currentTrack";
    /**
     * Item whose info is being fetched; set before DIALOG_GET_TRACK_INFO, cleared when the result
     * arrives or fails, and saved so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The three REQUEST_WRITE_EXTERNAL_STORAGE codes share values 1, 2 and 3 with the sound group
     * ids, which lets the group id be passed straight through as request code.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION = 2;

    /**
     * Player type the activity sets on the service and sends in play and bind intents.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Keys under which onSaveInstanceState stores and onCreate restores state.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * URI of the last stream whose metadata query returned nothing; hasNewHtml uses it to skip
     * that stream, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group ids for the download, cache and playback context entries handled in the nested switch
     * of onContextItemSelected.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_START_PLAYBACK = 14;
    private static final int GROUP_RESUME_PLAYBACK = 15;
    private static final int GROUP_PAUSE_PLAYBACK = 16;
    private static final int GROUP_STOP_PLAYBACK = 17;
    private static final int GROUP_STOP_AND_DELETE = 18;
    private static final int GROUP_CACHE_DELETE = 19;


    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_GET_TRACK_INFO = 3;
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Running track-info task, kept so a dialog cancel or onDestroy can stop it.
     */
    TrackInfoTask currentTask;

    /**
     * Group ids for the entries added by onCreateItemContextMenu.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Reacts to the manager's broadcasts: a loaded or expanded playlist replaces the activity's
     * own, a missing stored one triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncCurrentTrackInfo = false;
            if ("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service is resynced when it has no
                // playlist or holds one equivalent to the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncCurrentTrackInfo = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                Playlist newPlaylist = Radio107494_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    // The new playlist's repeat mode is reset to OFF and its shuffle mode taken
                    // from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge carries the service's current track and state onto the new playlist
                    // and hands it to the service.
                    merge(playlist);

                    setupAdapter();

                    // The loaded playlist is written back to the JSON file through the manager.
                    savePlaylist();

                    if (syncCurrentTrackInfo) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                }
                return;
            }
            // No stored playlist came back, so a fresh one is expanded from resources.
            if ("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for a load, except that the manager already saved the result; the
            // refresh spinner is hidden whether or not a playlist came back.
            if ("com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncCurrentTrackInfo = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();


                Playlist newPlaylist = Radio107494_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode2;

                    merge(playlist);

                    setupAdapter();

                    if (syncCurrentTrackInfo) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshItem();
                return;
            }
            // The condition reduces to the ERROR action; only ERROR_EXPANDING leads to a visible
            // change, hiding the spinner.
            if (!"com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.moscow.Radio107494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void merge(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist neither
        // matches the old one nor is equivalent to the new one, the service keeps its own.
        // Otherwise the playing index and playback state are carried over and the service gets the
        // new playlist.
        int playingIndex;
        if (audioService != null && newPlaylist != null) {
            Playlist src = audioService.getPlaylist();
            if (src != null) {
                Playlist.prepare();
                if (!src.matches((Object) playlist)) {
                    if (!src.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is looked up in the new playlist, first as an item, then
                    // by URI. Example: a track that moved from row 4 to row 2 is found at 2.
                    playingIndex = src.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(src.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);

                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);

                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's index untouched.
                    if (newPlaylist.isValidIndex(playingIndex)) {

                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Receives the results of SetRingtoneService for both the success and the error action.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring them unless the service is on
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio107494.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and zeros the progress
                    // before audio starts.
                    case Preparing:
                        if (Radio107494.this.audioService != null) {
                            Radio107494.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio107494.this.setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (Radio107494.this.seekBar != null) {
                            Radio107494.this.seekBar.setProgress(0);
                        }
                        Radio107494.this.setTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows play; the title is blanked unless it
                    // already shows the no-track string.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (Radio107494.this.statusText != null && !Radio107494.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        Radio107494.this.setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their indicators follow the service.
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (Radio107494.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    Radio107494.this.seekBar.setProgress(position);

                    Radio107494.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    Radio107494.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayString = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; a non-empty one arriving while stopped
                // is blanked unless the title already reads no-track, matching the Stopped case.
                if (displayString != null && displayString.length() != 0) {
                    if (Radio107494.this.audioService != null && Radio107494.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio107494.this.statusText != null && !Radio107494.this.statusText.equals(getString(R.string.no_track))) {
                        displayString = "";
                    }
                } else {
                    displayString = Radio107494.this.getString(R.string.no_track);
                }
                Radio107494.this.setTrackTitle(displayString);
            } else if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line; without a message the
                // title stays.
                String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    Radio107494.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services the task reads; the work below is skipped without a
         * playlist or cache service.
         */
        Radio107494 activity;

        /**
         * Returns true if any cache state changed. With a service, each tracked row has its
         * availability checked against its file, queued downloads resumed and stale PLAYING or
         * STREAMING set to STOPPED, and the playing row gets STREAMING, PLAYING or PAUSED. Without
         * a service only availability is reconciled.
         */
        @Override
        protected Boolean doInBackground(Void[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean allowCache = CachePolicy.isCacheAvailable();
                boolean allowDownload = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no row
                    // counts as playing.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An available entry becomes unavailable if caching is off or its file
                            // is gone.
                            if (cacheItem.available) {
                                if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start only when downloads are allowed and the item is
                            // downloadable and not live.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isPlayingItem)) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // played one is set to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isCurrentPlaylist && isPlayingItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A stopped player leaves the playing row's state as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the loop between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter mAdapter = activity.recyclerView.getAdapter();
                if (mAdapter != null) {

                    mAdapter.notifyDataSetChanged();

                }
            }
        }
    }
}
