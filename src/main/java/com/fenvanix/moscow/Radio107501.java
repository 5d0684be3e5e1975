/*
 * Drives a screen that lists a playlist of audio items and controls playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat actions. onCreate
 * either builds the playlist directly from resource arrays or, when it is expandable, asks
 * Radio107501_PlaylistManager to load, expand and save it; PlaylistManagerReceiver later installs
 * the result and hands it to the service through syncServicePlaylist. onStart binds the service
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so the service reference, binding flags and receivers follow that start/stop pairing. Playback
 * broadcasts update the UI only while the service holds a playlist isSameAs this one. Context-menu
 * selections set a track as a system sound after a chain of write-settings and storage permission
 * checks, share it, act on its cached copy, or fetch its metadata into two dialogs whose contents
 * survive recreation through the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio107501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shows the playlist through a PlaylistAdapter created in setupTrackList. Every path that
     * moves the cursor, changes playback state or cache state calls notifyDataSetChanged on its
     * adapter, because rows are drawn from the playlist and service state rather than from copies.
     */
    protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

    /**
     * -1 means no station chosen yet; onCreate replaces it with the StationNames default. The
     * share actions use the station name as fallback text when a track yields nothing to share.
     */
    int stationNameId = -1;
    /**
     * This screen's playlist. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and in onServiceConnected it is swapped for the service's own instance when that
     * one isSameAs it, so both then move one shared cursor.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most actions check it
     * for null and do nothing, or fall back to the local playlist, while the service is not yet
     * connected.
     */
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection.onServiceConnected. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private View trackInfoView;

    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheTask;
    /**
     * -1 means no request is pending. Holds the sound type (1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups) while the user visits the write-settings screen or answers
     * the storage permission prompt; each path that finishes or declines resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting for a sound assignment. It is consumed by
     * onActivityResult or onRequestPermissionsResult and reset together with
     * pendingPermissionCode.
     */
    private int pendingPermissionIndex = -1;
    private CacheLoader cacheServiceHolder;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity knows whether the dialog was up and whether to skip the
     * long-lived playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the info dialog, captured in onSaveInstanceState and
     * restored by a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog renders them, and they travel through the saved instance state so the dialog
     * can be rebuilt after recreation without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for the progress dialog. Non-null means a fetch is
     * pending; it is saved as a parcelable and, when restored, makes onCreate load the playlist
     * with a zero maximum age instead of a day.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info fetch reported an error. It is volatile because
     * StreamInfoTask writes it from its error callback. A live item whose URL equals it is shown
     * with empty info straight away instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title bar text survives
     * recreation, and the Stopped handler compares it with the no_track string before blanking it.
     */
    private String statusText;
    /**
     * True when the track list comes from the playlist manager service (load, expand, save)
     * instead of being built directly from resources. onRestart and onStop act only when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, or null when the menu is not yet created or refresh was removed.
     * startRefreshSpinner and stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that sees
     * both the service and the playlist may start track 0, then clears it so this happens at most
     * once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Records a startRefreshSpinner call made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * Track to start from the AutoPlayTrack extra, read only when there is no saved state so
     * recreation does not restart playback. -1 means none; it is reset after use.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the material
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Overwritten by applyThemeColors from the toolbar theme or the swatch title colour; play,
     * pause and stop icons and the two text views are tinted with it.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected, serviceBound a
     * live connection. onStart binds only when both are false and onStop unbinds when either is
     * set, so one binding exists per start/stop cycle.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Background colour for the controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int barColor;
    /**
     * The three sound flags and shareAllowed decide which context-menu entries
     * onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether share is pinned to the action bar or removed.
     */
    private boolean shareMenuShownFlag = true;
    /**
     * Alternated by the blink runnable; each tick shows the elapsed-time view when true and hides
     * it when false.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107501_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The base class calls this to decide whether the parent screen can be reached; the static
        // helper answers for the material parent.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Builds share text as title, then artist, album and year in parentheses, then the URL.
     * Example: title Song, artist A, no album, year 1999 and no URL gives Song (A, 1999), wrapped
     * in the listening_to format. Missing pieces drop out with their separators, so album alone
     * gives Song (album).
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                // The URL is appended after the title and any parenthesised details, separated by
                // one space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // A non-empty text goes through the listening_to format; an empty one, as for a null
        // item, gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Lowercases the type name and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. A template
     * playlist carrying path, shuffle, repeat and id is registered with the manager first, then
     * the EXPAND intent carries the array ids, the JSON file name and a request to save
     * afterwards. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107501_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio107501/radio_playlist_480849_504518_107501";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist expanderPlaylist = playlistExpander.build();
        // Registered before the intent is sent so the template is in place when the service
        // handles EXPAND.
        Radio107501_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107501_track_files);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107501_track_titles);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107501_track_descriptions);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107501_track_types);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107501_playlist.json");
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. When the permission was granted and a request is pending,
     * the sound assignment resumes through requestSetAsSound, which still has to pass the storage
     * permission check; a refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    requestSetAsSound(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control buttons. Play, pause and stop need a connected service and do nothing
     * otherwise; previous and next work on the local playlist cursor when the service is playing
     * something else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service, marks player type 3 and starts the current
            // index, or index 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn, so a later play starts from the
                // new position.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; setShuffleMode stores the choice and
                // shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist or no mode
                // set, the current mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107501_activity_title);

        // Fills the placeholder with the radio controls layout. With no inflated id the inflated
        // root keeps the id from its own layout, and the stub is hidden if inflation yields
        // nothing.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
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

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Only an unset station is replaced by the default.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation; it then keeps
        // the playlist load from using the one-day age limit.
        boolean hasTrackInfo = false;
        // Restores the dialog contents, status text, spinner and refresh flags saved in
        // onSaveInstanceState; the status text is put back on screen immediately.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh creation, so rotating the screen does not
            // restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or a launch from the notification must not start playback on its
        // own.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 86400000 ms (24 hours), or with 0 when the info dialog was open or being
        // filled. A non-expandable playlist is built here from the resource arrays and shown at
        // once.
        if (!Radio107501_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107501_track_types, R.array.Radio107501_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio107501/radio_playlist_480849_504518_107501";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio107501_track_files, R.array.Radio107501_track_titles, R.array.Radio107501_track_descriptions, R.array.Radio107501_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107501_track_types, R.array.Radio107501_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio107501_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is stored in displayRotation when the default display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows gathered track metadata; dialog 3 is an indeterminate progress dialog while
     * metadata is fetched. onPrepareDialog fills or drives both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo so a recreated activity does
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
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog so the next showDialog(3) builds it fresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
     * Share is pinned to the action bar or removed according to shareMenuShownFlag; refresh stays
     * only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean canHide = false;

        if (shareMenuShownFlag) {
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

        // refreshItem is kept only while the refresh action is offered. A startRefreshSpinner call
        // recorded before the menu existed is replayed now that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // canHide is false; the base class receives the inflater and menu to finish its part of
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, canHide);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Returns true for items handled here; everything else, including the shuffle entries, goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text unless it equals the no_track
            // string, followed by the current item's URL. Without a service track it comes from
            // the playlist's current item; if still empty, it names the station. Example: no
            // service track and current index -1 give listening_to with the station name.
            String trackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item2.url;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // Scroll position and playback state are stored before the list is rebuilt by
            // expansion.
            savePlayerState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // These two leave handled false, so the item also reaches the base class and the
            // return value is whatever it reports.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_single) {
            // Each repeat entry counts as handled only when a playlist exists; without one it goes
            // to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        // Unhandled items are delegated, and their result decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index each time the screen leaves the
        // foreground.
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets the stored title, with a fallback string when empty, and each of artist,
     * album, year, stream status and description shows its heading, divider and text only when
     * non-empty. Dialog 3 starts the fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }

            // Picks a fetcher by item kind. A live item uses StreamInfoTask unless its URL last
            // failed, in which case the dialog shows empty info at once. A non-live asset is read
            // with AssetInfoTask; any other item goes through RemoteInfoTask. A null item just
            // removes the dialog.
            case 3: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            gettingTrackItem = item;
                            StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Remembering the failed URL makes the next request for the
                                    // same stream skip the network.
                                    lastBadHtml = url;
                                }

                                @Override
                                public void onResult(TrackInfo2 result) {
                                    // showTrackInfo clears the pending state and switches to the
                                    // info dialog on the main thread.
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                            break;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    gettingTrackItem = item;
                    // The non-live result is passed to Radio107501InfoCallback for this item after
                    // the pending item is cleared.
                    InfoCallback infoListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            gettingTrackItem = null;
                            new Radio107501InfoCallback(Radio107501.this, item).onTrackInfo(result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.url;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder music and url a.mp3 open music/a.mp3; a null or
                            // empty folder opens a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            break;
                        }
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                    break;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsSound and match ringtone, notification and alarm.
     * On a grant the pending track is assigned the matching sound type; whatever the answer, the
     * pending request is cleared afterwards.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only for expandable playlists: status EXPANDED triggers a new expansion and SAVED reloads
     * the saved file with a one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107501_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position is read from the live dialog only while it is showing; otherwise the last
     * stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service once per start with BIND_AUTO_CREATE,
     * registers each receiver only if not already registered, and refreshes the controls. On the
     * first start audioService is still null, so the refresh does nothing until onServiceConnected
     * repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 3 travel with the bind intent.
            Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to the AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Loaded, not loaded, saved, expanded and error broadcasts from the playlist manager
            // all go to PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio107501_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bound or pending connection is unbound. Both binding flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and the progress updates stop here; onStart and the service connection restart
        // them.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // The time view is made visible again because blinking may have left it hidden.
        // progressUpdater is removed from both views since it reposts itself on whichever one
        // exists.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the next refreshPlaybackUi write the service's now-playing
        // text, since it sets the title only when no view is cached.
        trackTitleView = null;
        progressBar = null;

        // Also clears progressWhenReady so a recreated menu does not restart the spinner.
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none was found, so the bar keeps its colour; the title colour still
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	    if (swatchColor != -1) {
            barColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the control colour comes from the toolbar_theme attribute; if that theme is absent,
     * toolbarColor keeps its previous value. The accent colour is derived from the same theme, and
     * the play, pause and stop icons and both text views are tinted with toolbarColor.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
                toolbarColor = themeColor;
            }
        } else {
            toolbarColor = themeColor;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), toolbarColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the playlist index, which is how onContextItemSelected knows which
     * track to act on. Invalid indexes produce no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only where the device reports telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; callers pass only the three ringtone types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public void onItemClick(int index) {
    	if (index < 0) {
    		return;
    	}
    	playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

    /**
     * The item id is the playlist index and the group id selects the action. Group 6 opens the
     * info progress dialog. Cases that break out of the switch, and group 6, still report the item
     * as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    // Setting a system sound first needs permission to write settings. Without it
                    // the request is stored and the system settings screen is opened;
                    // onActivityResult resumes it later.
                    case 1: {
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }

                    case 2: {
                        if (notificationSoundAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }

                    case 3: {
                        if (alarmSoundAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }

                    case 4: {
                        if (shareAllowed) {
                            int errorResId;
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(itemId);
                                if (item2 != null) {
                                    String shareText = buildNowPlayingText(item2);
                                    // Falls back to naming the station when the item yields no
                                    // share text.
                                    String text = shareText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : shareText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                                return true;
                            }
                        }
                        break;
                    }

                    // Download, then play when done. A play PendingIntent carrying index, playlist
                    // id, manager prefix, title and a PendingIntent that reloads the saved
                    // playlist is handed to the cache service. Each PendingIntent gets its own
                    // IdGenerator request code; extras alone do not make PendingIntents distinct,
                    // so shared codes would let one track's intent replace another's.
                    case 11: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                                int requestCode = IdGenerator.next();
                                Playlist itemPlaylist = playlist;
                                String title = item2.title;
                                Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                                if (itemPlaylist != null) {
                                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107501_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio107501_PlaylistManager.createLoadIntent(this, "Radio107501_playlist.json");
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (resultIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item2.url, false, true, resultIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", resultIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }

                    // Caches the file without autoplay, either directly or by starting the cache
                    // service with a DOWNLOAD intent. Live and non-downloadable items are skipped.
                    case 12: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                                cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.url);
                                return true;
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15: {
                        playTrack(itemId);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // Pause and stop act only when the service is on this playlist and at this
                    // very index, so another track's menu cannot stop the current one.
                    case 16: {
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    }

                    // Resets the track to its start. For the service's current track the player
                    // position is reset as well as the cached progress; for other tracks only the
                    // cached progress is reset, which needs the cache service. The list is redrawn
                    // when anything changed.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached copy directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item2.url);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    item2.type.isLive();
                    gettingTrackItem = item2;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the pending sound request and, on OK, opens the system write-settings screen for this
     * package with request code 50, handled in onActivityResult. Cancel or dismiss drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionCode = type;
        pendingPermissionIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(writeIntent, 50);
                        return;
                    }

                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Needs storage permission to copy the file. If granted, the sound is set at once and the
     * pending request cleared. If a rationale is due, a dialog explains first; otherwise
     * permission is requested directly. Either way the request code is the sound type, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestSetAsSound(final int type, final int itemIndex) {
        pendingPermissionCode = type;
        pendingPermissionIndex = itemIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            switch (type) {
                case 1: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio107501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            return;
                        }

                        default: {
                            pendingPermissionCode = -1;
                            pendingPermissionIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingPermissionIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Remembers the text in statusText and looks up the title view only when none is cached.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that position and
     * the service is connected. Dropping the cached title view lets the next refresh show the new
     * now-playing text; if the service is not bound yet it is bound again with the play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            String action = audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is sent, which writes it to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107501.PlaylistManager.action.SAVE", null, this, Radio107501_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107501_playlist.json");
        Radio107501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when the service's playlist is isSameAs this screen's. The receivers and UI
     * refreshes check this so playback of another playlist does not change this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver
     * turns into a full expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107501.PlaylistManager.action.LOAD", null, this, Radio107501_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107501_playlist.json");
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

	/**
	 * Called from info-task callbacks; work is posted to the handler so dialogs change on the main
	 * thread. The pending fetch state is cleared first. With no info the dialog shows the item
	 * title only; otherwise the song title follows a blank line and the stream-status lines list
	 * online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
                removeDialog(3);
                if (info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                    trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline) +
                            (getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline) +
                            (getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline) +
                            (getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline) +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                }
                // Artist, album and year are always blanked here, so those sections stay hidden in
                // the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.url);
                }
			});
        }
	}

    /**
     * Reuses one Toast so a rapid series of mode changes replaces the visible message instead of
     * queuing several.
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
     * True for a non-null URL that differs from the last failed one; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony when the type is ringtone. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, playlist folder and type.
     */
    private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                	item = playlist.getItem(index);
                }
                if (item != null) {
                	if (!item.type.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(Radio107501.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                	} else {
                        String soundTypeName = getSoundTypeName(type);
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                	}
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The stored PLAYLIST_MODE preference wins; without it the playlist's mode, then the
     * service's, then SEQUENTIAL is used. Playlist.ShuffleMode.valueOf throws if the stored name
     * is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Settings.System.canWrite exists from API 23 on; older versions grant this at install time,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be the same object,
     * and persists it under PLAYLIST_MODE so getShuffleMode returns it on the next load.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
     * The service changes its mode through its setter; the local playlist field is updated too,
     * and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys written here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playback state and current
     * index when a playlist exists, in this activity's own preferences. setupTrackList reads
     * listIndex back to restore the scroll.
     */
    private void savePlayerState() {
        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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
     * Creates the adapter on first use or hands the new playlist to the existing one, restores the
     * saved scroll row, and runs a pending autoplay when both the playlist and the service are
     * ready.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(Radio107501.this, Radio107501.this, Radio107501.this, playlist, R.layout.audio_list_row_radio107501));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (!(playlist == null || audioService == null)) {
            // An explicit track wins over the default start. In both cases playback is only
            // started when the service is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls, starts
     * blinking if paused, then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, resolved with get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist isSameAs ours, its instance is
                // adopted so both share one cursor and state. An empty service gets our playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Autoplay from the intent or a fresh launch happens here at most once; the flags
                // are cleared after use. It plays only when the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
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

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat and merges this
     * screen's cache file into it; on disconnect the flags are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107501_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the indeterminate progress view in the refresh item when it exists; otherwise records
     * the request so onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Only when the service plays this playlist: with a track, shows the title if no title view is
     * cached and the position, using 0:00 when the position is -1, and schedules progressUpdater
     * one second later while playing. Play or pause is switched to match.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; play is shown
     * otherwise, so one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Maps service broadcasts onto the controls. Every broadcast is ignored unless the service is
     * on this playlist, so another screen's playback leaves this one untouched.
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
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, starts blinking the time, and resets progress and
                    // time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Playing refreshes title and time, shows pause and stops the blink with the
                    // time view left visible.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    // Stopped zeroes progress and time, shows play, blinks the time, and blanks
                    // the title unless it is null or already the no_track text.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows are redrawn after any state change because they reflect the service's
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the time; the seek bar is moved only when it is cached.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else {
                String trackTitle;
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the status is not no_track, matching the blank title set
                // for Stopped.
                if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    trackTitle = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    trackTitle = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                    if (trackTitle != null) {
                        setTrackTitle(trackTitle);
                    }
                }
            }
		}
	}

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
     * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist
     * and is handed to the service, a failed load triggers an expansion, and expansion errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced; afterwards isSameAs would
                // compare against the new list. A service with no playlist counts as using ours.
                boolean serviceWasUsingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Each loaded list starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio107501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    // The loaded list is saved again right away, and the controls are refreshed
                    // against it.
                    savePlaylist();
                    // A service that had no playlist, or was on the old one, is moved to the new
                    // list.
                    if (serviceWasUsingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before playlist is replaced, for the same reason as in the loaded
                // branch.
                boolean serviceWasUsingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio107501_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    if (serviceWasUsingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not expansion produced a playlist.
                stopRefreshSpinner();
            } else if ("com.fenvanix.moscow.Radio107501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Only an expansion error stops the spinner; loading and saving errors change
                    // nothing here.
                    switch (PlaylistStatus.valueOf(value)) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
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
     * Each tick alternates the elapsed-time view between visible and invisible, making a paused or
     * stopped time flash. onStop and onDestroy stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so posted runnables there can safely change
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position, shows it with 0:00 for -1, and reposts itself after one second
     * while playing. It posts on the seek bar when cached and otherwise on the time view; onStop
     * removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {

		public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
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

    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service. For each tracked playlist
     * item: a missing file clears availability, a downloaded entry with its file becomes available
     * or else resets to NONE, queued items resume downloading when allowed, and the current track
     * gets STREAMING, PLAYING or PAUSED. activity must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio107501 activity;

        @Override
        protected Object doInBackground(Object... arg0) {
            boolean changedSomething = false;
            AudioItem currentItem;
            int i;
            int count;
            AudioItem item;
            String url;
            boolean current;
            CacheItem cacheItem;
            boolean downloaded;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = CachePolicy.isCacheAvailable();
                boolean queueingAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, samePlaylist is false, so no item is
                    // treated as current.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    // A file counts as downloaded only when caching is allowed,
                                    // the entry names a file, and that file exists.
                                    downloaded = cachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    downloaded = cachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedSomething = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changedSomething = true;
                                }
                            }
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changedSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries already consistent are
                    // skipped so they do not count as changes.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    downloaded = cachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        activity.audioCacheService.setAvailable(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    downloaded = cachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changedSomething = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether the list must be redrawn.
            return new Boolean(changedSomething);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedSomething = (Boolean) result;
            // Rows are redrawn only when the task finished uncancelled and changed some entry.
            if (!isCancelled() && changedSomething.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
