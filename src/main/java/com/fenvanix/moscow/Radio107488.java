/*
 * Runs a radio playlist screen: it lists AudioItems in a RecyclerView, binds to AudioService and
 * steers playback by starting that service with action intents, while AudioServiceReceiver turns
 * the service's local broadcasts into title, time, seek bar and button updates. The playlist is
 * built at once from resource arrays, or, when those arrays make it expandable, loaded, expanded
 * and saved by Radio107488_PlaylistManager, whose results come back through
 * PlaylistManagerReceiver. onCreate restores state and starts the playlist, onStart binds and
 * registers, onServiceConnected reconciles playlists and auto-play, and onStop saves, unbinds and
 * unregisters.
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
 * Serves as click listener for the play, pause and stop buttons and as the row click and row
 * context-menu listener of PlaylistAdapter; refreshPlaylistView passes this activity three times
 * to the adapter constructor.
 */
public class Radio107488 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static and shared by every instance; isParentReachable is its only caller here, asking it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Keys for the activity preferences
     */
    final static String SAVE_PLAYBACK_STATE_ID = "playerState";
    final static String SAVE_TRACK_INDEX_ID = "currentTrack";
    /**
     * Holds the index of the first completely visible row; savePlaybackPosition writes it and
     * refreshPlaylistView scrolls back to it, defaulting to row 0 when nothing was saved.
     */
    final static String PREF_LAST_POS = "listIndex";
    /**
     * Keys for onSaveInstanceState
     */
    final static String SAVE_LAST_BAD7HTML_ID = "LastBad7Html";
    final static String SAVE_SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";
    /**
     * Stores pendingTrackItem as a Parcelable, so a track info fetch that was under way when the
     * activity was recreated can be started again from the restored item when dialog 3 is
     * prepared.
     */
    final static String SAVE_GETTING_TRACK_INFO_ID = "GettingTrackInfo";
    final static String SAVE_TRACK_INFO_TITLE_ID = "TrackInfoTitle";
    final static String SAVE_TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
    final static String SAVE_TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
    final static String SAVE_TRACK_INFO_YEAR_ID = "TrackInfoYear";
    final static String SAVE_TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
    final static String SAVE_TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";
    final static String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String SAVE_STATUS_TEXT = "StatusText";
    final static String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    final static String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    final static String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Pending track item for displaying track info dialog
     */
    AudioItem pendingTrackItem;
    /**
     * Pending request for track info
     */
    TrackInfoTask trackInfoTask;
    /**
     * Task for updating the cache status of the playlist items
     */
    private CacheMaintenanceTask cacheTask;
    /**
     * True if the playlist is set to expand
     */
    private boolean playlistExpandable;
    /**
     * True if we need to refresh the action bar when ready
     */
    private boolean needRefreshAction;
    /**
     * True if we need to start the progress indicator
     * when the action bar is refreshed
     */
    private boolean startProgressWhenReady;
    /**
     * True if currently showing the track info dialog
     */
    boolean showingTrackInfo;
    /**
     * View for track info dialog
     */
    private View trackInfoView;
    /**
     * Track info data
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the URL of the last live item whose info fetch gave null or TrackInfo2.empty();
     * isNewHtml compares against it so that the same stream is not queried again, and it survives
     * recreation through onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification; cleared once
     * either refreshPlaylistView or onServiceConnected has had a bound service to try auto-play
     * with, whichever runs first.
     */
    private boolean autoPlayOnStart;
    /**
     * Row to auto-play, read from the "AutoPlayTrack" extra only when there is no saved state, so
     * a rotation does not replay it; -1 means none, and a value of 0 or more takes priority over
     * autoPlayOnStart.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * May be replaced by the service's own instance in onServiceConnected when both describe the
     * same list, and by the manager's loaded or expanded playlist in PlaylistManagerReceiver; it
     * stays null while the manager is still loading.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view was not found, so it
     * can be saved and shown again after recreation.
     */
    private String statusText;
    // The service that is providing the radio for this application
    private AudioService audioService;
    // This boolean is set to true while the service is bound
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; it lets onStart skip a second bind while a
     * connection is still pending, and onStop unbinds whenever either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    // Cache service
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    // Local broadcast manager to handle messages from our service
    private LocalBroadcastManager localBroadcastManager;
    // Broadcast receiver to handle messages from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType; the intents and service calls
     * in this class pass the constant 3 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultId, and later handed to
     * StationNames.getName as the fallback text for sharing.
     */
    int stationNameId = -1;
    /**
     * ARGB literal with alpha 0xdf over white; applyThemeColors replaces it with the toolbar
     * theme's control color or with a swatch color.
     */
    private int defaultTextColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    // True if can set file as ringtone (phone call)
    private boolean ringtoneEnabled = false;
    // True if can copy file as notification sound (SMS, etc.)
    private boolean notificationEnabled = false;
    // True if can copy file as alarm sound (clock)
    private boolean alarmEnabled = false;
    // True if we show the option to share the track
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every tick of titleBlinker, so the time text alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; dialog
     * work from fetch callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Filled once in onCreate from the default display's rotation.
     */
    private int screenRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;
    // Parameters to pending request to grant permission to save file
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType it carries a sound request across the permission dialog,
     * the system permission prompt and the write-settings screen; every outcome resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Connection to the AudioService that provides our background playback.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef; the checks below allow
            // audioService to come out null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the title, time and buttons reflect the bound service,
            // then the time starts blinking if the service is paused on this playlist.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciles the two playlists. When the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's instance so both share the current index and
            // state, and the adapter is pointed at it. When the service holds nothing or an empty
            // list, ours is handed to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
                    if (playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // list. Example: service paused on list A while this activity shows B gives true;
                // after the else branch above gave the service our list, a paused service gives
                // false because the lists now match.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit row wins over autoPlayOnStart; both flags are cleared and the method
                // returns, so refreshPlaylistView will not play again later.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // The cache file is selected before loadAndMerge is called with this screen's own
            // cache file, so the merge goes into the selected store.
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107488_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingLoader = null;
        }
    };

    // Blinks the time text while the player is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Shows the view when the flag is true and hides it when false, then flips the flag,
            // so consecutive ticks alternate; without a time view nothing changes and the flag
            // stays put.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position each run and reposts itself after 1000 ms only while the
            // service is playing, so the loop ends by itself on pause or stop. It posts on the
            // seek bar when one exists, otherwise on the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar still receives it
                    // while the text shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Path for a layout without a seek bar: only the time text is updated, and
                // setTimeText looks up the time view before the repost below uses it.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album only gives
     * "Song (B)". A title with no other fields stays "Song". When the item shows its URL, it is
     * appended after a space. With no title, the URL alone is used. A non-empty result is passed
     * through the listening_to string; with neither title nor URL the result is empty.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean isArtistPresent = (artist != null) && (artist.length() > 0);
                boolean isAlbumPresent = (album != null) && (album.length() > 0);
                boolean isYearPresent = (year != null) && (year.length() > 0);
                // Brackets are added only when at least one of artist, album or year is present;
                // otherwise the title stays bare.
                if (isArtistPresent
                        || isAlbumPresent
                        || isYearPresent) {
                    String text = title + " (";
                    if (isArtistPresent) {
                        text += artist;
                        if (isAlbumPresent) {
                            text += ", " + album;
                        }
                        if (isYearPresent) {
                            text += ", " + year;
                        }
                    } else if (isAlbumPresent) {
                        text += album;
                        if (isYearPresent) {
                            text += ", " + year;
                        }
                    } else if (isYearPresent) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (audioItem.hasUrl()) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URL, as in "Song (A) url".
                    listeningToText = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    listeningToText = title;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    listeningToText = audioItem.url;
                }
            }
        }
        // An empty result is returned unformatted so callers can test its length and fall back to
        // the station name.
        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    /**
     * permissionType is 1, 2 or 3 for ringtone, notification or alarm and doubles as the request
     * code, which onRequestPermissionsResult switches on. The pending fields are stored before
     * anything else because the answer can arrive asynchronously. With storage permission already
     * granted the sound is set at once and the pending fields are cleared.
     */
    private void checkStoragePermissionAndSetSound(int permissionType, int idx) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = idx;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog comes first: OK requests the
            // permission using the stored pendingPermissionType, while the negative button, any
            // other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio107488.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio107488.this.pendingPermissionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt is shown directly; the pending fields stay set
            // until onRequestPermissionsResult reads and clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }
        // Reached only when the permission is already held; types other than 1 to 3 do nothing but
        // still clear the pending fields.
        switch (permissionType) {
            case 1:  // Permission to write file for ringtone was approved
                setAsSound(idx, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:  // Permission to write file for notification was approved
                setAsSound(idx, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:  // Permission to write file for alarm was approved
                setAsSound(idx, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The track index comes from pendingTrackIndex, not from the callback arguments, because the
     * permission request carried only the type. An empty grantResults array is treated as a
     * refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:  // Approved permission to write file for ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Approved permission to write file for notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Approved permission to write file for alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown request codes go to the superclass; the pending fields below are cleared
                // in every case, including this one.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager with a LOAD action, the playlist file name and maxAgeMillis as
     * extras; onCreate passes 0 when track info is shown or pending and 86400000 ms, which is 24
     * hours, otherwise, and onRestart passes 86400000.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent localIntent = new Intent("com.fenvanix.moscow.Radio107488.PlaylistManager.action.LOAD", null, this, Radio107488_PlaylistManager.class);
        localIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107488_playlist.json");
        localIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Clears the running fetch and pending item, then posts the dialog switch to the main thread:
     * the progress dialog 3 is removed, the info fields are filled, scrolling starts at the top
     * and dialog 2 is shown. A live item that yielded null or empty info has its URL stored in
     * lastBadHtml.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (trackItem.type.isLive()
                            && ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))) {
                        lastBadHtml = trackItem.url;
                    }
                }
            });
        }
    }

    /**
     * Artist, album and year are reset to empty on every call so values from an earlier track
     * cannot leak into the dialog. Example: item title "Radio X" with song title "Tune" gives
     * "Radio X", two line separators, then "Tune"; an empty song title leaves just "Radio X".
     */
    private void setTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Info is checked by reference against TrackInfo2.empty(). In that case only the item's own
        // title and description are shown.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? trackItem.title + separator + separator + trackInfo.getSongTitle()
                    : trackItem.title;
            // Builds five lines joined by the platform line separator: online when status is
            // non-zero and offline when zero, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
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
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    // True if the URL is not the one that last failed
    private boolean isNewHtml(String url) {
        // A null URL gives false, so a live item without a URL skips the network request and shows
        // empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCacheFilePresent(String filePath) {
        // Resolves the cached file name through the cache service; false when the service is not
        // connected or the name is null or empty.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Makes the service use the given playlist, keeping its current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. Called from PlaylistManagerReceiver after
        // the playlist field has already been set to newPlaylist, so the matches test compares the
        // service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match but isSameAs the new list, the new list
                // inherits the current index. Example: the service list's index 4 holds the
                // service's current item, so the new list is set to index 4; otherwise the current
                // item is looked up by identity, then by URL.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service holding an unrelated list returns here without receiving the
                        // new list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports the same state
                // before the service switches over to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            // Stopping also forces the time visible, so a blink cut off mid-cycle cannot leave it
            // hidden; without a time view nothing is stopped.
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // onStop drops the seek bar reference, so it is looked up again here; the time text is
            // reset even when no seek bar exists.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands our playlist to the service and sends the play action with the playlist's
            // current index, or 0 without a playlist, plus player type 3.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Create intent and send the command
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored order from
                // getPlaylistOrder, and shows a toast for the new mode.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null repeat mode counts as OFF, so the first tap gives ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107488_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID as inflated id the inflated controls keep the id from their own layout;
            // when inflation returns null the stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the controls are inflated, since they live in that
        // layout.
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
        // The recycler view is assumed present; each later use of recyclerView depends on this
        // lookup.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationNameId holds a station index from StationNames. Sharing passes it back to
        // StationNames.getName.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }
        // Restores the track info fields, status text, refresh action flags and expandability
        // saved by onSaveInstanceState; the title is shown again only when a status text was
        // saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO_ID);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD7HTML_ID);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO_ID);
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE_ID);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM_ID);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST_ID);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR_ID);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST_ID);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION_ID);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            if (savedInstanceState == null) {
                autoPlayTrackIndex = callerIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch with "fromNotification" true does not auto-play, while any
        // recreation with saved state never auto-plays either.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // When the manager is idle, an expandable playlist is loaded from file, forcing age 0 if
        // track info is involved so the loaded list arrives promptly; a plain playlist is built
        // here from the four resource arrays and shown at once.
        if (!Radio107488_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio107488_track_types,
                    R.array.Radio107488_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(
                        showingTrackInfo || (pendingTrackItem != null) ? 0L : 86400000L);
            } else {
                // The shuffle mode comes from saved preferences, repeat starts OFF, and id is the
                // class name, the same settings that expandPlaylist uses for its build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107488/radio_playlist_480849_504518_107488";
                expander = expander.withResources(this,
                        R.array.Radio107488_track_files,
                        R.array.Radio107488_track_titles,
                        R.array.Radio107488_track_descriptions,
                        R.array.Radio107488_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else { // PlaylistManager is loading
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a restored activity already has it; the spinner is requested if the manager is
            // expanding, and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio107488_track_types,
                        R.array.Radio107488_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio107488_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Set the volume control to affect our audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry carries the row position as its item id and a group number that
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid position yields an empty menu.
        if ((playlist != null)
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony; notification, alarm and share
            // depend only on their flags.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 goes straight to the superclass; any other id is treated as a playlist
        // position.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // For the three sound types, write-settings permission is checked first. When
                    // it is missing, requestWriteSettingsAndSetSound opens the settings screen and
                    // onActivityResult resumes with checkStoragePermissionAndSetSound, which
                    // finally calls setAsSound.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSystemSettings()) {
                                checkStoragePermissionAndSetSound(1, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSetSound(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSystemSettings()) {
                                checkStoragePermissionAndSetSound(2, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSetSound(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSystemSettings()) {
                                checkStoragePermissionAndSetSound(3, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSetSound(3, itemId);
                            return true;
                        }
                        break;
                    case 4:  // Share
                        if (shareEnabled) {
                            // Share text is built from the row's title, artist, album, year and
                            // URL; when that yields nothing, the station name is used instead. A
                            // missing item or playlist shows an error toast and nothing is shared.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String listeningToText = buildListeningToText(audioItem);
                                    if (listeningToText.length() == 0) {
                                        listeningToText = getString(R.string.listening_to,
                                                StationNames.getName(this, stationNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
                        // Groups 11 to 19 are not added by onCreateItemContextMenu. Cases that
                        // return directly skip the analytics calls below; cases that break fall
                        // through to them.
                        switch (groupId) {
                            case 11:  // Download and play
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        // Download then play: a play PendingIntent is built
                                        // carrying track index, player type, playlist id, manager
                                        // prefix, title when present and a PendingIntent that
                                        // reloads the playlist file; each PendingIntent gets its
                                        // own request code from IdGenerator.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio107488_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio107488_PlaylistManager.createLoadIntent(this,
                                                "Radio107488_playlist.json");
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service connected the download starts
                                            // directly; otherwise a DOWNLOAD intent carries the
                                            // URL, the autoplay flag and the play PendingIntent to
                                            // AudioCacheService.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(item.url, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            case 12:  // Download
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    // Live streams and items that are not downloadable are
                                    // skipped, but the menu event is still reported as handled.
                                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:  // Cancel download
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.url);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:  // Pause
                                // Pause and stop act only when the service holds this playlist and
                                // the row is its current track; otherwise the selection is
                                // consumed without effect.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:  // Stop
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 18:  // Remove from cache
                                // Resets the cached progress of the row's URL to 0; when the row
                                // is the service's current track the service position is reset
                                // too. The list is redrawn only if something was reset.
                                if (audioService != null && playlist != null) {
                                    boolean removed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                                        }
                                        removed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                                        removed = true;
                                    }
                                    if (removed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:  // Delete cached file
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        // Deletes through the connected cache service, or else
                                        // sends a DELETE intent with the URL.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(item.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getRadioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {  // Track info
                // The chosen item becomes pendingTrackItem and dialog 3 is shown, whose
                // onPrepareDialog starts the info fetch.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLive();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107488_activity_title);
    }

    /**
     * Turns a RingtoneManager type into a display name for toasts; any other value throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony for the ringtone type. Only then is SetRingtoneService started
     * with the item, the playlist folder and the sound type; each failed check shows its own
     * toast.
     */
    private void setAsSound(int idx, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType))
                    , Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(idx)) {
                item = playlist.getItem(idx);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                            .show();
                } else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107488.PlaylistManager.action.SAVE", null, this, Radio107488_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107488_playlist.json");
        // The playlist travels through setCurrentPlaylist, which is called before the SAVE intent
        // starts; the intent itself carries only the file name.
        Radio107488_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private boolean canWriteSystemSettings() {
        boolean value = true;
        // Settings.System.canWrite exists from API 23; older versions grant the write by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        } else { // Settings is only required on M and above
            value = true;
        }
        return value;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this app with request code 50, while cancel or the negative button drops the pending
     * request.
     */
    private void requestWriteSettingsAndSetSound(final int permissionType, final int idx) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = idx;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, yesNoListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not consulted; the permission is read again, and when granted
                // the stored request continues with the storage permission step. Both pending
                // values must be set for it to continue.
                if (canWriteSystemSettings()) {
                    if ((pendingPermissionType != -1)
                            && (pendingTrackIndex != -1)) {
                        checkStoragePermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else { // Can't write system settings
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means the text color is taken from the toolbar theme attribute. getThemeResId returning 0
     * means the attribute is absent, and the previous color is kept.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1)
            defaultTextColor = textColor;
        else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                defaultTextColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
        }
        // The toolbar text color starts as the default color and is replaced by the theme's accent
        // color when the toolbar theme attribute exists, with the default color passed as its
        // fallback.
        toolbarTextColor = defaultTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), defaultTextColor);
        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
        // the title and time texts get it as text color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultTextColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultTextColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the superclass tears
        // the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Managed dialog: the inflated view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position; OK and cancel both
            // clear showingTrackInfo.
            case 2:  // Track information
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
                        })
                        .create();
            case 3:  // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one; this happens only while a fetch task is
                // set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track information
                // Filled on every show. Each section of artist, album, year, stream statistics and
                // description is shown with its heading and divider when its text is non-empty,
                // and all three views are hidden otherwise; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    View infoView = trackInfoView;
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    infoView = trackInfoView;
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    infoView = trackInfoView;
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    infoView = trackInfoView;
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    infoView = trackInfoView;
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    infoView = trackInfoView;
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a newly fetched dialog and the saved value
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
                // The fetch is chosen by item type. Live streams use StreamInfoTask unless their
                // URL equals lastBadHtml, in which case empty info is shown without a request.
                // Asset items read the packaged file. All others use RemoteInfoTask. trackInfoTask is
                // kept so it can be cancelled.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        if (isNewHtml(trackItem.url)) {
                            // The item stays pending while the stream request runs, so
                            // onSaveInstanceState can store it.
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfoDialog(trackItem, trackInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.url});
                            return;
                        }
                        // This URL already failed, so don't check it again
                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    InfoCallback trackInfoCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Cleared before handing the result on, so a later save does not
                            // restart a fetch that already finished.
                            pendingTrackItem = null;
                            new Radio107488InfoCallback(Radio107488.this, trackItem).onTrackInfo(trackInfo);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileUri = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URL "a.mp3" open the asset
                            // "music/a.mp3"; with no or an empty folder the URL alone is the asset
                            // path.
                            String assetPath = (folder != null) && (!"".equals(folder))
                                    ? folder + "/" + fileUri
                                    : fileUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask urlInfoTask = new RemoteInfoTask(trackInfoCallback);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{trackItem.url});
                    return;
                }
                // With no pending item, for example after recreation while no fetch was saved, the
                // progress dialog is removed in a posted runnable that runs after this prepare
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up on demand because onCreate does not fetch it and other code
        // may need it first.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrackAt(int idx) {
        if (playlist != null) {
            // The playlist cursor moves before the adapter is asked for the row, so the index is
            // kept even when nothing can be played yet.
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that row and the service is bound.
        AudioItem item = (adapter != null) ? adapter.getItem(idx) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", idx);
            startService(playIntent);
            // Clearing the title view makes the next updatePlaybackUi set the title from the
            // service, since it writes the title only when this reference is null.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static String getRadioEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds a bare playlist with the same path, source, shuffle, repeat and id as onCreate,
        // hands it to the manager, then starts an EXPAND action carrying the four resource array
        // ids, the file name and a save-after-expanding flag. The result arrives as
        // PLAYLIST_EXPANDED, and the spinner runs until then.
        Intent intent = new Intent("com.fenvanix.moscow.Radio107488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107488_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107488/radio_playlist_480849_504518_107488";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107488_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107488_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107488_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107488_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107488_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107488_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        // The first call creates the adapter; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio107488
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackPosition, 0 when none was saved.
            int index = prefs.getInt(PREF_LAST_POS, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Auto-play is only carried out when the service is stopped, or is paused on a different
        // playlist. A service that is already playing, or is paused on this same list, is left
        // alone. If the service is not yet bound the flags are kept, and onServiceConnected
        // handles them.
        if ((playlist != null)) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playlistMatches)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // The requested row is consumed even when the service state prevented playing
                    // it. Example: row 2 requested and service stopped plays row 2, then both
                    // flags are cleared.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayOnStart) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playlistMatches)) {
                        playTrackAt(0);
                    }
                } else {
                    // No auto-play pending, so autoPlayOnStart is left as it is.
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list that isSameAs this one, whatever its playback
        // state.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPlaybackPreferences() {
        // A named preference file shared by name, unlike getPreferences, whose file is specific to
        // this activity class.
        return this.getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences prefs = getPlaybackPreferences();
        // A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
        // The stored string must be a ShuffleMode constant name for valueOf.
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage) {
        // Both the activity's list and the service's list receive the mode, and it is saved with
        // commit, which writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        // Applied to the service and the activity list, and saved under REPEAT_MODE; onCreate and
        // PlaylistManagerReceiver still start new lists with OFF.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // One Toast is created lazily and reused, so each new message replaces the text shown
            // by the same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Show dialog to get permission for writing (saving) file
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button argument;
        // cancel listener covers back press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is outstanding, so its absence on restore
        // means nothing to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO_ID, pendingTrackItem);
        }
        outState.putString(SAVE_LAST_BAD7HTML_ID, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO_ID, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE_ID, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM_ID, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST_ID, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR_ID, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST_ID, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION_ID, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio service if not already bound
        if (!serviceBound) {
            // Binding uses a START action with player type 3; the flags stop a second bind while
            // one is bound or still pending.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.START",
                        null, this, AudioService.class);
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Locally register for broadcast events
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }
        // Brings title, time and buttons up to date with an already bound service.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the manager is not busy, so the list survives
        // process death.
        if (playlistExpandable) {
            if (!Radio107488_PlaylistManager.isBusy(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection completed or is still pending, and clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink and the progress updates stop here; onServiceConnected and updatePlaybackUi
        // start them again.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // View references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with a share icon when visible, or removed
        // from the menu.
        if (shareMenuVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed; a spinner requested
        // before the menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Always shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // With a service track, the text is listening_to of the now-playing text, unless
                // that text equals no_track, followed by a space and the current item's URL.
                // Example: "Song" and URL u give listening_to("Song") then " u". Without a service
                // track, the playlist's current item is formatted, and the station name is the
                // last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningToText = buildListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            StationNames.getName(this, stationNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand request.
                savePlaybackPosition();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // handled is true when the item was handled here. Otherwise super gets the item,
        // which includes both shuffle items and the repeat items when there is no playlist.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible or the list is empty, and is stored as 0; the
            // playlist's state name and current index are written alongside when a playlist
            // exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_POS, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(SAVE_PLAYBACK_STATE_ID, playlist.playbackState.name());
                        editor.putInt(SAVE_TRACK_INDEX_ID, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED status triggers a new expansion, SAVED a file
        // load with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Radio107488_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Show indeterminate-mode progress
     */
    private void showRefreshAction() {
        // When the menu item does not exist yet, the request is deferred through
        // startProgressWhenReady and picked up by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears any deferred request, so a later onCreateOptionsMenu will not start the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color; the controls strip keeps its color, and the text color is
        // still applied, where -1 falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; otherwise a phone type other than
        // PHONE_TYPE_NONE is needed.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when playing and the service holds this playlist; otherwise play shows.
        // Exactly one of the two found buttons is visible after each call.
        boolean showPause =
                isPlaying
                        &&
                        isPlayingThisPlaylist();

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

    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist; the title is written only when the
        // title view reference is null, which playTrackAt and onStop arrange.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps a single progress loop running instead of
                    // stacking a second chain.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive playlist manager messages.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old list: the service is updated when it has no list or held the same
                // one.
                boolean updatePlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio107488_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the saved shuffle mode, is synchronised
                    // with the service, shown, and saved back to file before the UI refresh.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the playlist is rebuilt by expansion from resources.
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio107488_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Unlike the loaded case there is no save here, since the expand request
                    // itself asks the manager to save afterwards; the spinner is hidden in either
                    // case.
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.moscow.Radio107488.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; load and save errors are ignored, and a
                // missing status extra does nothing.
                String status = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue =
                            PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive state, position, text and error messages from the audio service
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        // Preparing: title from the service, pause button shown, blink stopped and
                        // time reset to zero.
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already reads no_track.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the seek bar moves only when
                    // present, while the time text is always set.
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTitle = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. Example: a non-empty title arriving while the
                // service is stopped and the status is not no_track is blanked instead.
                if ((currentTitle == null) || (currentTitle.length() == 0)) {
                    currentTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    currentTitle = "";
                }
                setTrackTitle(currentTitle);
            } else if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED is not handled.
                String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    final class CacheMaintenanceTask extends AsyncTask {
        /**
         * Must be set before execute, since every step reads the playlist and services through it.
         */
        Radio107488 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reconciles cache records with files and playback. When
            // the service is bound, each tracked row has availability fixed, queued downloads
            // started and stale playing states stopped, and the current row gets STREAMING,
            // PLAYING or PAUSED.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item is used, so no row counts
                    // as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each row, so a cancel from onStop stops
                    // it between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    // An available entry whose file is gone, or whose storage is
                                    // unavailable, is marked unavailable.
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when downloading is allowed
                                // and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only availability is reconciled; entries that are
                    // consistent are skipped and do not count as a change.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some status changed, the task was not cancelled and
            // the recycler view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
