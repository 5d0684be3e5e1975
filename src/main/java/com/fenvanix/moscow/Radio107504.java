/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, keeping the screen's playlist and the service's playlist in step. onCreate either
 * builds the playlist from resource arrays or, when the list is expandable, asks
 * Radio107504_PlaylistManager for it; that manager's loaded, not-loaded and expanded broadcasts
 * install the result and pass it to the service. onStart binds the playback service and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks arrive only between those two calls. Context menus send track actions to ringtone
 * setting (after write-settings and storage permission), sharing, cache downloads and a track-info
 * dialog filled by background metadata tasks. Most screen updates are gated on
 * isPlayingThisPlaylist, so a service busy with another playlist leaves these controls alone.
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
 * Serves as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener; refreshPlaylistView passes this activity in each of those
 * roles when it builds the PlaylistAdapter.
 */
public class Radio107504 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner once refreshMenuItem is found. It is saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it becomes true only for expandable playlists
     * and is saved across recreation, so a rotated screen keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open; OK or cancel clears it, onCreate uses it to
     * pick a zero load age, and it is saved and restored.
     */
    boolean showingTrackInfo;

    private static boolean enabled = true;

    /**
     * One checker is shared by all instances of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last toolbar background color received in onToolbarSwatchReady, other than -1, which is also
     * painted behind the controls bar.
     */
    private int controlsColor;
    /**
     * String resource id handed to StationNames.getName when share text has no track to describe;
     * onCreate replaces the -1 start value with the default id.
     */
    int stationNameId = -1;

    /**
     * Lowercases the type name, so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107504_activity_title);
    }

    /**
     * Sound type (menu code 1, 2 or 3) waiting on a permission answer; together with
     * pendingItemIndex, -1 means nothing is pending. Both are reset when a request completes, is
     * declined or is cancelled.
     */
    private int pendingPermissionType = -1;
    /**
     * List index of the row whose sound is waiting on permission; read back by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredStreamMode = PlayerType.STREAM;
    private CacheLoader pendingLoader;
    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; it holds this fixed ARGB start value until
     * applyControlTint assigns a theme or toolbar color.
     */
    private int tintColor = -536870913;
    private int blendedTintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind meets one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until the playback connection arrives and again after onDestroy, so every use in this
     * class checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These four flags decide which context-menu entries appear and whether their handlers act;
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker tick to alternate the time display between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop so no sync outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 means there was no AutoPlayTrack extra, or the screen was recreated. A non-negative
     * value is played once, when playlist and service are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle; it is saved as StatusText so the title survives
     * recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True when the resource playlist must be expanded by the playlist manager; it turns on
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Binding callbacks for the playback service: on connect it takes the service from the
     * binder's weak reference, shares or adopts the playlist, and fires any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // serviceRef.get() may yield null, which is why each step below tests audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons first; it does nothing unless the service already
            // plays this screen's playlist.
            updatePlaybackUi();
            // A service found paused restarts the blinking time, which onStop halted when the
            // screen was hidden.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service receives this screen's playlist with autostart off, so binding
            // alone never starts playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this class writes every time it hands a playlist
                    // to the service.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index takes precedence over the generic first-track
                // autoplay. Both are cleared after use, so autoplay fires once. As in
                // refreshPlaylistView, it plays only when the service is stopped, or is paused on a
                // different playlist.
                boolean shouldPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                if (autoPlayTrack >= 0) {
                    if (shouldPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (shouldPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: on connect it selects the shared cache file and
     * then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cache = audioCacheService;
            cache.selectFile("audio_cache.dat");
            cache.loadAndMerge("Radio107504_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending loader is dropped together with the binding.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible so a paused track's time
     * blinks; a tick with no view does nothing and leaves blinkVisible unchanged.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView textView = currentTimeView;
            if (textView != null) {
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
     * Polls the service once a second while it plays; it reschedules itself only when isPlaying is
     * true, so a pause or stop ends the loop at its next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then falls back to 0:00.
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
                // Without a seek bar only the time text is updated, and the next tick is posted on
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
     * Builds the share text for an item. An item without a title falls back to its uri alone, and
     * a null item to an empty string. A non-empty result is passed through
     * R.string.listening_to; an empty one is returned as is.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each flag is an int used as a boolean and becomes 1 only when its field is
                // non-empty.
                int hasAlbum = 0;
                int hasArtist = 0;
                int hasYear = 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                // Builds the bracket from whichever fields exist, joined by commas. Example: title
                // "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)";
                // with album "LP" as well, "Song (LP, Band, 1999)".
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    String detail = title + " (";
                    if (hasAlbum != 0) {
                        detail = detail + album;
                        if (hasArtist != 0) {
                            detail = detail + ", " + artist;
                        }
                        if (hasYear != 0) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        detail = detail + artist;
                        if (hasYear != 0) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        detail = detail + year;
                    }
                    title = detail + ")";
                }
                // A shareable uri is appended after one space, giving "Song (Band, 1999) "
                // followed by the uri.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackText = title;
            } else {
                // With no title the uri alone is used, and an empty uri leaves the text empty.
                String alt = item.uri;
                if (alt != null && alt.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string, so callers can test for an
        // empty result and choose their own fallback.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Records the request as pending, then either asks for storage permission or, when already
     * granted, sets the sound at once. ringtoneType is the menu code 1, 2 or 3, which doubles as
     * the permission request code; the granted branch and onRequestPermissionsResult both map code
     * 3 to sound type 4.
     */
    private void saveTrackWithPermission(int ringtoneType, int item) {
        String[] permissions;
        pendingPermissionType = ringtoneType;
        pendingItemIndex = item;
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first: OK requests permission with
            // pendingPermissionType as the request code, while Cancel, any other button or
            // dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int code) {
                        switch (code) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107504.this, permissions, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), cb, listener);
            } else {
                // Without a rationale the request goes out directly; its answer arrives in
                // onRequestPermissionsResult, which reads pendingItemIndex.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(item, 1);
                    break;
                case 2:
                    setTrackAsSound(item, 2);
                    break;
                case 3:
                    setTrackAsSound(item, 4);
                    break;
            }
            // The pending pair is cleared after a direct run so a later onActivityResult cannot
            // repeat the action.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as the MAX_AGE_MILLISECS extra; onCreate passes 0 while track info is open and 86400000 ms,
     * one day, otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107504.PlaylistManager.action.LOAD", null,
                this, Radio107504_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107504_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True on a fresh launch not opened from a notification; it asks for the first track to play
     * once, unless an AutoPlayTrack index asks for another.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Contents of the track-info dialog are kept in fields so onSaveInstanceState can store them
     * and onPrepareDialog can refill the view after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last stream whose status page could not be read; volatile, so a write from any
     * thread is seen by the main-thread check in differsFromLastBad.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri other than the last failed one; a null uri counts as already failed,
     * so onPrepareDialog does not go to the network for it.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Item whose info is being fetched; it is saved as GettingTrackInfo, and onCreate treats its
     * presence like an open info dialog when choosing the load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog and read
     * by onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Ends the fetch and posts the dialog switch to mainHandler, which belongs to the main looper,
     * so task callbacks may call it: the progress dialog 3 is removed, the info fields are rebuilt
     * from item and metadata, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {

        // Clearing the task and item first means a later cancel or state save sees no fetch in
        // progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            final Runnable popupDialog = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastSummary;
                    // Both null and the instance from TrackInfo2.empty() mean no metadata, so only
                    // the item title is shown and the status block stays empty.
                    if (metadata == null || metadata == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastSummary = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song title "Jazz" give "Radio
                            // X", two line separators, then "Jazz".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        int statusId = metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String statusSummary = getString(statusId);
                        String listenerSummary = getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners));
                        String peakSummary = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        String maxSummary = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        String bitrateSummary = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastSummary = statusSummary + separator
                                + listenerSummary + separator
                                + peakSummary + separator
                                + maxSummary + separator
                                + bitrateSummary;
                    }
                    trackInfoShoutcast = shoutcastSummary;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top; only a restored one reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            };
            mainHandler.post(popupDialog);
        }
    }

    /**
     * Receives the stream status result for one item; a null result becomes the empty info, so the
     * dialog still opens and shows the item title.
     */
    final class StreamTrackInfoCallback implements StreamInfoTask.ResultListener {
        private AudioItem item;

        StreamTrackInfoCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 metadata) {
            showTrackInfo(item, metadata != null ? metadata : TrackInfo2.empty());
        }

        /**
         * After the failure is recorded, onPrepareDialog skips the network for that stream until
         * lastBadHtml changes. The dialog still opens, with empty info, through onResult.
         */
        @Override
        public final void onError(String url, int code) {
            // remembers the stream whose status page could not be read
            lastBadHtml = item.uri;
        }
    }

    /**
     * Receives tag metadata for a file or asset item and passes it to Radio107504InfoCallback,
     * after clearing the pending item so a state save no longer records a fetch.
     */
    final class TagTrackInfoCallback implements InfoCallback {
        private AudioItem item;

        TagTrackInfoCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            pendingTrackInfoItem = null;
            new Radio107504InfoCallback(Radio107504.this, item).onTrackInfo(metadata);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the caller reports playing and the service plays this playlist, and
     * play otherwise. The buttons are looked up on first need, so a call before the controls exist
     * changes nothing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when the system write-settings permission is missing: after the user confirms, it opens
     * the settings screen for this package with request code 50, and onActivityResult resumes with
     * the pending pair.
     */
    private void requestWriteSettings(int ringtoneType, int item) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = item;
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int code) {
                switch (code) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), cb, listener);
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service plays something other than the screen's old playlist, only a new
                // playlist equal to it is adopted; any other leaves the service untouched by
                // returning here.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index is recomputed when the service's current index is -1 or points at
                    // an item other than the one it plays: first by item, then by uri, and -1 when
                    // nothing plays.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves that list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and then replaces the service's
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast, creating it on first use.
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
     * blendedColor -1 means no color was given. The tint then becomes the control color of the
     * toolbar theme; if the theme attribute is missing, tintColor keeps its
     * previous value. Any other value is used as the tint directly.
     */
    private void applyControlTint(int blendedColor) {
        int themeId;
        TextView trackTitle;
        if (blendedColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
            }
        } else {
            tintColor = blendedColor;
        }
        blendedTintColor = tintColor;
        // blendedTintColor is the toolbar theme's accent color, or the tint. Only tintColor is
        // applied to the play, pause and stop icons and to the title and time text.
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            blendedTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, with a long toast at the first failure; only then does
     * SetRingtoneService receive the item, folder and type. ringtoneType here is the sound type 1,
     * 2 or 4.
     */
    private void setTrackAsSound(int item, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (hasPhoneService() || ringtoneType != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the view up on first use and skips the update when the layout lacks it.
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
     * Marks index as current and starts the service's play action for it. The item is read from
     * the adapter, so nothing plays when there is no adapter or no item at that index, although
     * the playlist's current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again from the
            // service.
            trackTitleView = null;
            // When serviceBound is false the play intent is also used to rebind; the screen then
            // refreshes from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so onSaveInstanceState still
     * keeps it.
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
     * Maps sound types 1, 2 and 4 to their display names; any other value, including the menu code
     * 3, throws IllegalArgumentException, so callers pass the mapped type.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * Seeds the playlist manager with a playlist built from the asset path, current shuffle mode
     * and repeat off, then asks it to expand the resource arrays into tracks and save the result
     * to the playlist file. The PLAYLIST_EXPANDED or ERROR broadcast ends the refresh spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107504_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107504/radio_playlist_480849_504518_107504";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Both builders in this class use the class name as the playlist id.
        expander.id = getClass().getName();
        Radio107504_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107504_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107504_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107504_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107504_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107504_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved list position, then fires a pending
     * autoplay once the service is known. Without a playlist or service it stops after the scroll,
     * leaving the autoplay to onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107504));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row written by savePlaybackState; 0 when
            // nothing was saved.
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as on connect: a stopped service plays, a paused one plays only when it holds
        // a different playlist, and a playing one is left alone. Example: paused on this same
        // playlist with autoPlayTrack 2 plays nothing, yet the request is still cleared.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matchesPlaylist = playlist.isSameAs(servicePlaylist);
            boolean shouldPlay = false;
            if (audioService.isStopped()) {
                shouldPlay = true;
            } else if (audioService.isPaused()) {
                shouldPlay = !matchesPlaylist;
            }
            if (shouldPlay) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matchesPlaylist = playlist.isSameAs(servicePlaylist);
            boolean shouldPlay = false;
            if (audioService.isStopped()) {
                shouldPlay = true;
            } else if (audioService.isPaused()) {
                shouldPlay = !matchesPlaylist;
            }
            if (shouldPlay) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode by priority: the saved preference, then the screen's playlist, then
     * the service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode != null) {
            return mode;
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
     * Writes the first fully visible row and, when a playlist exists, its state name and current
     * index to this activity's private preferences; without a layout manager nothing is written.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as returned when no row is fully visible, is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * This is the gate for most UI updates: true only when the service is connected and its
     * playlist isSameAs with this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in the refresh item now or, before the menu exists, flags it so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item and drops any pending start, so a menu built later shows no
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist: sets the title if no title view is cached,
     * shows the current time, starts the progress loop while playing and sets the play and pause
     * buttons. Called from onStart before the binding is done, it does nothing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * playlist file; the PLAYLIST_SAVED broadcast needs no further action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107504.PlaylistManager.action.SAVE", null,
                this, Radio107504_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107504_playlist.json");
        Radio107504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative index is ignored; any other plays the tapped row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu with the group id as the action and the item id as the row index, which
     * onContextItemSelected reads back. Info (group 6) is offered only for a non-null item;
     * ringtone, notification, alarm and share follow their flags, and ringtone also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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

    /**
     * Request 50 returns from the write-settings screen: with the permission now granted and a
     * request pending, the storage step runs; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    saveTrackWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control buttons by view id. Play, pause and stop need the service; previous and
     * next go through the service only while it plays this playlist, and otherwise just move the
     * screen's own current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts its play action at the current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Without playback of this list, the screen's own index moves and all rows are rebound
            // to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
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
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set in
     * onCreateItemContextMenu. Most groups return true at once; groups 15 and 14, and group 11
     * once its download starts, break out to the common return at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem audioItem;
        Intent intent;
        switch (group) {
            // Groups 1 to 3 first ask for the write-settings permission when it is missing, and
            // otherwise go on to the storage permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            // Share uses describeTrack and falls back to the station name when that gives empty
            // text.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Records the item and shows progress dialog 3; onPrepareDialog then starts the fetch
            // that suits the item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null) {
                        boolean canUseTask = audioItem2.type.isLiveStream();
                        pendingTrackInfoItem = audioItem2;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 17 and 16 stop or pause the service only when the row is the current track of
            // the playlist it plays.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Cancels a running download for the row when the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem3 = playlist.getItem(index);
                    if (audioItem3 != null) {
                        audioCacheService.cancelDownload(audioItem3.uri);
                    }
                }
                return true;
            case 15:
                playTrackAt(index);
                break;
            // Deletes the row's cached file through the bound cache service or, when unbound,
            // through a DELETE intent to it.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                }
                return true;
            // Rewinds the row: the current track has its service position reset, and its stored
            // progress, like any other row's, is set to 0 when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    boolean isPlaying;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        isPlaying = true;
                    } else {
                        isPlaying = false;
                    }
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 14:
                playTrackAt(index);
                break;
            // Downloads a downloadable, non-live item without autoplay, directly when bound or
            // through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(index);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem3.uri);
                        } else {
                            intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem3.uri);
                            intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Download then play: builds a play intent for this index and playlist, wraps it and a
            // playlist load intent in PendingIntents, and gives them to the cache service with
            // autoplay set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(index);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                        // Fresh request codes keep the PendingIntents distinct, since an equal
                        // intent with the same code would return the existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem3.title;

                        intent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107504_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.fenvanix.moscow.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadService = Radio107504_PlaylistManager.createLoadIntent(
                                this, "Radio107504_playlist.json");
                        int loadCode = IdGenerator.next();
                        PendingIntent playlistLoadIntent = PendingIntent.getService(
                                this, loadCode, playlistLoadService, 0);
                        intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent, 0);

                        if (intent2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem3.uri, false, true, intent2);
                            } else {
                                intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem3.uri);
                                intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", intent2);
                                startService(intent);
                            }
                            break;
                        }
                        // Reached only when the PendingIntent is null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and refresh flags, reads the autoplay extras,
     * then waits for a running load or expansion, starts a load, or builds the playlist from
     * resources directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        boolean showInfo = false;
        Intent intent;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107504_activity_title);

        // Inflates the radio controls into the stub; a null result hides it.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks stationNameId as not yet set.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Restores the track-info content and refresh flags written by onSaveInstanceState under
        // the same keys.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info when the load age is chosen below.
            if (pendingTrackInfoItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation never plays it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification never autoplay the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already working no new request is made; a fresh start still
        // computes the expandable flag, and a running expansion shows the spinner.
        if (Radio107504_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio107504_track_types,
                        R.array.Radio107504_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio107504_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio107504_track_types,
                    R.array.Radio107504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 while track info is open or being fetched, one day otherwise.
                loadPlaylist(showingTrackInfo || showInfo ? 0 : 86400000L);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107504/radio_playlist_480849_504518_107504";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio107504_track_files,
                        R.array.Radio107504_track_titles,
                        R.array.Radio107504_track_descriptions,
                        R.array.Radio107504_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's control color.
        applyControlTint(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is being read.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling stops a running fetch and removes the dialog, so the next showDialog(3)
            // builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio107504.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling the view and a state save records it as closed.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String text;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        int index = item.getItemId();
        switch (index) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share prefers the service's now-playing text, unless it equals no_track, plus the
            // current item's uri; without a service track it describes the playlist's current
            // item, and with neither it names the station.
            case R.id.share:
                text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioTrack = playlist.getCurrentItem();
                    text = describeTrack(audioTrack);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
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

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog: for 3 it starts the fetch that suits the pending item, and for 2
     * it copies the info fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View divider;
        TextView field;
        View extraBlock;
        TextView extraText;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use the stream status task unless the same uri failed last
                    // time, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamTrackInfoCallback callback = new StreamTrackInfoCallback(item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TagTrackInfoCallback callback = new TagTrackInfoCallback(item);
                        // Assets open as file descriptors from the playlist folder, or the asset
                        // root when the folder is null or empty. Example: folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + assetName : assetName;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Handler handler = mainHandler;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is closed on a later turn of the
                    // main loop.
                    Handler handler = mainHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:
                String value;
                // Fills the dialog only while showingTrackInfo is set; each optional section, with
                // its heading and line, is hidden when its text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    field = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (field != null) {
                        String textValue = trackInfoTitle;
                        if (textValue == null || textValue.length() <= 0) {
                            value = getString(R.string.track_has_no_title);
                        } else {
                            value = trackInfoTitle;
                        }
                        field.setText(value);
                    }

                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    extraBlock = trackInfoView.findViewById(R.id.artist_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.GONE);
                        }
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.VISIBLE);
                        }
                        if (extraText != null) {
                            extraText.setText(trackInfoArtist);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    extraBlock = trackInfoView.findViewById(R.id.album_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.GONE);
                        }
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.VISIBLE);
                        }
                        if (extraText != null) {
                            extraText.setText(trackInfoAlbum);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    extraBlock = trackInfoView.findViewById(R.id.year_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.GONE);
                        }
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.VISIBLE);
                        }
                        if (extraText != null) {
                            extraText.setText(trackInfoYear);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    extraBlock = trackInfoView.findViewById(R.id.shoutcast_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.GONE);
                        }
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.VISIBLE);
                        }
                        if (extraText != null) {
                            extraText.setText(trackInfoShoutcast);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    extraBlock = trackInfoView.findViewById(R.id.description_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.VISIBLE);
                        }
                        if (extraText != null) {
                            extraText.setText(trackInfoDescription);
                            extraText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs on a later pass of the main loop,
                            // after the description text is set.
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
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (extraBlock != null) {
                            extraBlock.setVisibility(View.GONE);
                        }
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu codes 1, 2 and 3, mapped to sound types 1, 2 and 4; a denial or
     * an empty result does nothing. The pending pair is cleared for every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background reloads an expandable playlist: one left expanded is
     * expanded again, one saved is loaded with the one-day limit, and other states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107504_PlaylistManager.readStatus(this);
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
        // Flags that the coming stop is part of a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog content, the live scroll offset of the info view, the refresh flags and the
     * title text; the keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View trackInfoScrollView;
        int scrollY;
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                scrollY = trackInfoScrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter audioServiceFilter;
        IntentFilter ringtoneFilter;
        IntentFilter managerFilter;
        super.onStart();

        preferredStreamMode = PodcastPreferences.getPlayerType(this);

        // Binds once; the START intent carries player type 3 and BIND_AUTO_CREATE creates the
        // service when needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, and onStop unregisters and clears it, so
        // onStart and onStop stay paired.
        if (audioServiceReceiver == null) {
            audioServiceFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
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
            ringtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            managerFilter = new IntentFilter("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio107504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        Radio107504.CacheSyncTask cacheSyncTask = cacheTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, matching the single bind made in
        // onStart.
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

        // The blink and the progress updates stop here, with the time left visible;
        // onServiceConnected and updatePlaybackUi start them again.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are cleared so later lookups fetch them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A bgColor of -1 means none, so the controls bar keeps its color; the text color then tints
     * the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            controlsColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyControlTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the screen's and the service's playlist and saves its name, which
     * getPlaylistMode reads first. Null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode through the service and on the screen's playlist and stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this playlist, updating title,
     * time, buttons and blink to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink; each other state stops it and leaves the time
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up only here, and onStop clears it again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop a real title is cleared to empty, while null or the no_track
                        // text is kept.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        } else {
                            setTrackTitle("");
                            break;
                        }
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text is blanked when a title other
                // than no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Installs a playlist that the manager loaded or expanded, asks for an expansion when no saved
     * one could be loaded, and stops the spinner after an expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service takes the new playlist only if it had none or held the old one;
                    // this is decided before playlist is replaced.
                    updateServicePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // Repeat is reset to OFF and shuffle taken from getPlaylistMode on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio107504_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written straight back to the playlist file after
                    // being shown.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        // updateServicePlaylist is true only when audioService was non-null at the
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio107504_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                stopRefreshProgress();
            } else if ("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107504.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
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
     * Walks the playlist in the background and brings each tracked cache entry in line with
     * storage and playback; activity must be set before execute. With a service connected, queued
     * entries start downloading when allowed and playing or streaming marks move to the current
     * track. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio107504 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChange = false;
            Playlist localPlaylist = activity.playlist;

            if (localPlaylist != null && activity.audioCacheService != null) {
                // canAutoDownload holds CachePolicy.isCacheAvailable() and autoDownloadQueued
                // holds isDownloadAllowed(). An entry counts as present only when storage is
                // available and its file exists.
                boolean canAutoDownload = CachePolicy.isCacheAvailable();
                boolean autoDownloadQueued = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When another playlist plays, currentTrack is the empty item, so no row
                    // matches it.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;
                            boolean matchesCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.available) {
                                    // An available entry whose file cannot be confirmed is marked
                                    // unavailable.
                                    if (!(canAutoDownload && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        hasChange = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canAutoDownload && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !matchesCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry as it is.
                            if (isPlayingThisPlaylist && matchesCurrentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playState);
                                hasChange = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability checks run; no downloads start and
                    // no play states change.
                    int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.available) {
                                    if (canAutoDownload && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canAutoDownload && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(hasChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolObj = (Boolean) result;
            // Rebinds the rows only when the task was not cancelled and reported a change.
            if (!isCancelled() && boolObj && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
