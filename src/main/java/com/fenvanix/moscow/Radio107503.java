/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, drives playback
 * by sending start intents to a bound AudioService, and mirrors that service's state from local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio107503_PlaylistManager. The manager's answers arrive as
 * broadcasts that replace the shared playlist field, rebuild the adapter and pass the list to the
 * service when both describe the same list. onStart binds the service and registers the receivers
 * and onStop releases them, so service-driven UI updates happen only between those two calls.
 * Context-menu actions set ringtones through a settings-then-storage permission chain, share text,
 * show track info through dialogs 2 and 3, and manage cached downloads.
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
 * Receives its own button clicks and the PlaylistAdapter's item clicks and context-menu requests;
 * setupAdapter passes this activity three times to the adapter constructor for that.
 */
public class Radio107503 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the toolbar swatch, kept only when onToolbarSwatchReady receives a value
     * other than -1, and painted onto the controls bar.
     */
    private int swatchColor;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and the Stopped handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect leaves
     * it in place, so nearly every use is guarded by a null check rather than by
     * audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Filled in by audioCacheServiceConnection; while it is null the download and delete actions
     * fall back to start intents, and cancel and progress reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync running in the background does not outlive the
     * visible activity.
     */
    private Radio107503.CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. showTrackInfo resets it to 0 for new data,
     * onSaveInstanceState captures it while the dialog is open, and onPrepareDialog scrolls back
     * to it.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the rows of dialog 2; each empty or null one hides its heading, divider
     * and text, and all are carried across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way, and it is cleared when the result arrives, on cancel
     * and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo clears it when a result comes in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info request came back empty. onPrepareDialog consults it
     * through isNewHtml and shows empty info straight away for that URL instead of fetching it
     * again. It survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager; it decides whether onCreate loads
     * instead of building, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; whichever of setupAdapter or
     * onServiceConnected first finds both the playlist and the service consumes it, playing track
     * 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner is wanted; updateRefreshMenu sets it when the menu item does not
     * exist yet so onCreateOptionsMenu can apply the spinner later, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressShown;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open; the dialog's OK button and cancel listener reset it, and it is
     * saved so a recreated activity knows the info was on screen.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by each playlist broadcast and may be the very
     * object the service holds after onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheLoader cacheServiceRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no station chosen yet; onCreate fills in the default, and share text falls back to
     * the name for this id when a track gives no text.
     */
    int stationNameId = -1;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission. Both are -1 when nothing is pending and are reset on every path that finishes or
     * abandons the request, so onActivityResult can tell whether to continue.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Made on first use and then reused, with only its text changed, for each showToast call.
     */
    private Toast toast = null;

    /**
     * ARGB color of the controls; applyControlColor replaces it from the toolbar theme or from the
     * swatch foreground, and toolbarColor is derived from it.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * audioServiceBound tracks a live connection; bindRequested is set as soon as bindService is
     * called so onStart and playTrack do not bind twice while a connection is pending. onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context-menu entry and its handler in onContextItemSelected;
     * shareOnToolbar moves the share item onto the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;

    /**
     * Current phase of the paused-time blink; each tick shows or hides the time according to it
     * and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that builds the activity; track info
     * results are routed through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, or -1. Read only on a fresh creation and
     * consumed by setupAdapter or onServiceConnected, whichever runs with both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the paused blink
     * and then reconciles the two playlists: if the service already holds the same list, the
     * activity adopts the service's object; if the service has none, it receives the activity's
     * list. Finally it applies any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference to the service; audioService can still end up
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            // A paused session of this list keeps blinking the elapsed time after reconnecting.
            if (audioService != null
                    && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's object means the activity, the adapter and the
                    // service all see the same current index and playback state from now on.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Keep the adapter on the service's playlist instance
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Play a requested track, otherwise follow the autoplay flag. Either plays only
                // when the service is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A designated track takes precedence; returning here keeps autoPlayPending from
                // also starting track 0. For example, AutoPlayTrack 4 with the service stopped
                // plays track 4 and clears both flags; with the service already playing this list,
                // nothing plays but both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service, whose object the download, delete and reset actions and
     * CacheSyncTask use while it is set.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // The shared cache file is selected first, and the station's own cache file is merged
            // into it afterwards.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107503_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its value; only the flag and cacheServiceRef are cleared.
            audioCacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Flashes the elapsed time while paused by toggling its visibility on each blinker tick. The
     * first tick hides it, because blinkOn starts false; stopBlinking forces it visible again
     * whatever phase it stopped in.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and writes it to the seek bar and
     * the time text. It reposts itself only while isPlaying holds, so it ends by itself on pause
     * or stop, and onStop removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the bar still receives -1 while
                    // the text falls back to 0:00.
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
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. The title is followed by album, artist and year in brackets, skipping
     * empty parts; a stream also appends a space and its URL. For example, title "Song", artist
     * "B" and year "1999" give "Song (B, 1999)". An item without a title falls back to its URL.
     * A non-empty result is wrapped in the listening_to string; an empty text gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    // Each present part after the first is preceded by a comma, so title "Song"
                    // with album "A" and year "1999" but no artist gives "Song (A, 1999)".
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone flow, reached once system settings may be written. The type
     * doubles as the permission request code, so onRequestPermissionsResult maps a grant for code
     * 1, 2 or 3 back to the matching ringtone type. When the permission is already held, the sound
     * is set at once and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user declined before, a confirmation explains the need first; only its OK
            // button goes on to the system prompt, and declining or cancelling drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code here, because the
                                // listener runs after this method has returned.
                                ActivityCompat.requestPermissions(Radio107503.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }

                };

                showConfirmDialog(text, listener, cancelListener);
                return;
            }

            // No explanation needed: the system prompt is shown directly and the work finishes in
            // onRequestPermissionsResult, which takes the position from pendingPermissionArg.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Permission is already granted, so the chosen type is applied now.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the list from resources instead. Callers
     * pass 86400000, one day, or 0 while track info is open or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107503.PlaylistManager.action.LOAD", null,
                Radio107503.this, Radio107503_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107503_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track info fetch: clears the fetch state, then on the handler's thread
     * closes progress dialog 3, stores the texts and opens dialog 2 scrolled to the top. A live
     * stream that returned no info, null or TrackInfo2.empty(), has its URL recorded in
     * lastBadHtml so the next request for it skips the network.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // No longer pending
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    storeTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (item.type.isLive() && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Saves the texts shown in the track info dialog
    private void storeTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The empty result is recognised by identity with TrackInfo2.empty(); that value or null
        // counts as no info, and only the item's own title and description are then shown.
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // The song title goes under the title, separated by a blank line.
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds the stream block one line per figure: online or offline from a non-zero
            // status, current and unique listeners, peak, maximum and bitrate, joined by the
            // platform line separator.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(eol);
            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so their rows in dialog 2 stay hidden
        // for any info shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be the
     * same object, then stores its name under PLAYLIST_MODE, where getPlaylistMode and later
     * playlist loads read it. The toast appears only for a non-empty message, so the menu items
     * pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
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
     * Same pattern for repeat mode, stored under REPEAT_MODE; the service is told through
     * setRepeatMode rather than through a field, and PlaylistManagerReceiver sets repeat back to
     * OFF on each loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(Radio107503.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows Pause in place of Play only when the caller says audio is playing and the service
     * holds this list; any other case shows Play. Buttons are looked up lazily in case they were
     * not found earlier.
     */
    private void updatePlayPauseButtons(boolean playingCorrectAudio) {
        if (playingCorrectAudio && isPlayingThisPlaylist()) {
            // Show the Pause button, hide the Play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the Play button, hide the Pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise the service
     * turns the cached file name into a path that is checked on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * @param url the current news URL
     * @return true if the url differs from the last one that failed
     */
    private boolean isNewHtml(String url) {
        // A null URL also gives false, so onPrepareDialog then shows empty info without starting a
        // fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step of the ringtone flow on devices that need it: a confirmation leads to the system
     * screen for writing settings, opened with request code 50. onActivityResult checks the
     * permission again on return and, if the pending type and position survived, continues with
     * the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionArg = position;

        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }

        };

        showConfirmDialog(text, listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the one being replaced but is the same list
                // as the new one, the index of the item now playing is carried over. The service's
                // own index is trusted if its slot holds that item; otherwise the item is searched
                // in the new list by identity and then by URL. A service list that matches neither
                // is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int matchingIndex = servicePlaylist.getCurrentIndex();
                    if (matchingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchingIndex = newPlaylist.indexOf(currentItem);
                            // Example: the playing item was at index 2 and the reloaded list has a
                            // new track in front; indexOf finds it at 3, and only an index the new
                            // list accepts as valid is applied.
                            if (matchingIndex == -1) {
                                matchingIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            matchingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchingIndex)) {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio107503.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // -1 takes the color from the toolbar theme
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // When the theme id is 0 the previous themeColor stays, starting from the default
                // 0xdfffffff.
                themeColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        // toolbarColor starts as the control color and is replaced by the theme's accent color
        // when a toolbar theme exists.
        toolbarColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeResId), themeColor);
        }
        // The same color tints the play, pause and stop icons with SRC_IN and colors the title and
        // time text; missing views are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for the ringtone type only, the device has a phone;
     * each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio107503.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio107503.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(Radio107503.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(Radio107503.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Radio107503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Radio107503.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily and keeps it; a missing view makes the call a no-op.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the list's cursor, takes the item from the adapter, hands the list to the service and
     * starts the play action with the index. If no connection exists yet, it binds with the same
     * intent and onServiceConnected refreshes the controls. recyclerView must already be set by
     * onCreate.
     */
    private void playTrack(int position) {
        // Set the new track to play
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio107503.this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
            startService(playIntent);
            // refreshPlaybackUi sets the title only while trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from resource arrays. A descriptor with path, id,
     * repeat OFF and the stored shuffle mode is put into the manager's shared slot, then the
     * EXPAND request names the file, title, description and type arrays and asks for the result to
     * be saved. The spinner goes up now and comes down when PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107503.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107503_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107503/radio_playlist_480849_504518_107503";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107503_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107503_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107503_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107503_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107503_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107503_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Called after a new playlist is loaded but before possibly playing a track.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the row layout and this activity as listener;
        // later calls keep the adapter and only swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio107503));
        } else {
            // Set the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position written as listIndex by savePlayerState, 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // A designated track is played first, otherwise the autoplay flag is followed
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed even when nothing is played. Playback starts only while
            // the service is stopped, or is paused on a different list, so a paused session
            // of this same list is not restarted.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with both the playlist and the service present; otherwise both flags
            // stay set for onServiceConnected to apply.
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in this named file, apart from the activity's own getPreferences file that holds
     * the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; valueOf throws IllegalArgumentException for a name not in the enum.
     * Without one, the list's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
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

    /**
     * Records the first fully visible row, the list's playback state and its current index in the
     * activity preferences; setupAdapter reads listIndex back. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Fall back to the top when no item is completely visible
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * False without a service or list; otherwise true only if isSameAs finds this list the same as
     * the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Forces the time visible because the blinker can stop in its hidden phase; does nothing
     * before currentTimeView has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 there is no runtime check for this, so writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE hides the ringtone entry
     * and blocks the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with an indeterminate spinner. If the menu item does not exist
     * yet, progressShown records that the spinner is wanted so onCreateOptionsMenu applies it
     * later; once it is applied, the flag is false.
     */
    private void updateRefreshMenu() {
        progressShown = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, looking the bar up lazily.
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
     * Restores the refresh icon and clears the wanted flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressShown = false;
    }

    /**
     * Brings the title, time and buttons in line with the service; called after binding, on start,
     * after a new list and on the Playing state.
     */
    private void refreshPlaybackUi() {
        // Only if this is the correct playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // With a track loaded, the title is set only when no title view is cached yet, the
            // time is written and the once-a-second updater is posted while playing.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Pause is shown while the service plays, Play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes to the manager through its shared slot first, then the SAVE request names the
     * file it is written to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107503.PlaylistManager.action.SAVE", null,
                Radio107503.this, Radio107503_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107503_playlist.json");
        Radio107503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position, which onContextItemSelected reads back. Track info
     * is offered only when the row holds an item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107503_activity_title);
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

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used and
     * the permission is checked again; if still denied the pending request is dropped, otherwise
     * the storage step continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts it at the current index; pause and stop send
     * their actions; previous and next go to the service when it plays this list, and otherwise
     * only move the list's cursor and redraw. The shuffle indicator toggles the stored mode and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, Radio107503.this, audioService.getClass());
                    startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (v.getId() == R.id.prev) {
                // When another list plays, these buttons change only which row is current, without
                // touching playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio107503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio107503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {

                // A missing list or repeat mode counts as OFF, so the first tap then gives
                // ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 is passed to the base
     * class; the group id selects the action. Handled groups return true, unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = item.getItemId();
        if (currentPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone types first need permission to write system settings, then storage
                // permission; each step may detour through a dialog and resumes from the pending
                // fields.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, currentPosition);
                    } else {
                        requestWriteSettingsPermission(1, currentPosition);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, currentPosition);
                    } else {
                        requestWriteSettingsPermission(2, currentPosition);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, currentPosition);
                    } else {
                        requestWriteSettingsPermission(3, currentPosition);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(currentPosition);
                        if (audioItem != null) {
                            // An empty share text falls back to listening_to with the station name
                            // for stationNameId.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio107503.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio107503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem from = playlist.getItem(currentPosition);
                    // Download-then-play is offered only for downloadable items that are not live
                    // streams.
                    if (from != null && from.isDownloadable() && !from.type.isLive()) {
                        // Autoplay after the download through a pending intent
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = from.title;
                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", currentPosition);
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107503_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                        }
                        // Besides the index, player type, playlist id, manager prefix and title,
                        // the play intent carries a pending intent that loads the saved playlist
                        // file.
                        Intent loadIntent = Radio107503_PlaylistManager.createLoadIntent(this,
                                "Radio107503_playlist.json");
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Each pending intent gets its own code from IdGenerator, because pending
                        // intents that differ only in their extras are otherwise treated as the
                        // same one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(from.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", from.url);
                                intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem from = playlist.getItem(currentPosition);
                    // Download without autoplay, under the same conditions on the item.
                    if (from != null && from.isDownloadable() && !from.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(from.url);
                        } else {
                            intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", from.url);
                            intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(currentPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when this row is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(currentPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(currentPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Reset the playback and the saved progress of the track
            case 18: {
                boolean changed = false;

                if (audioService != null && playlist != null) {
                    // For the current track of the playing list the service's position is reset as
                    // well; for any other row only the saved progress goes to 0, which needs the
                    // cache service. The rows are redrawn only if something changed.
                    boolean reset = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(currentPosition);
                    if (reset) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(currentPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(currentPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting the cached file uses the service when connected, otherwise a DELETE start
            // intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                        } else {
                            intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires the buttons, sets up the
     * list, restores dialog and menu state, decides autoplay, then either starts a playlist load
     * or builds the list from resources at once. Volume keys are pointed at the music stream and
     * the controls are colored from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107503_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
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

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        boolean fetchingTrackInfo;
        // A pending fetch counts as fetching track info, which makes the playlist load below use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetchingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                fetchingTrackInfo = true;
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
            progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so a restore does not play the
            // designated track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is wanted only on a fresh launch that did not come from the notification; a
        // recreation or a notification tap leaves playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, this creation waits for its broadcast instead of
        // starting another request.
        if (!Radio107503_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107503_track_types,
                    R.array.Radio107503_track_files);
            // Expandable playlists come from the manager, with a one-day maximum age unless track
            // info is open or being fetched.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107503/radio_playlist_480849_504518_107503";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio107503_track_files,
                        R.array.Radio107503_track_titles,
                        R.array.Radio107503_track_descriptions,
                        R.array.Radio107503_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // After recreation the restored flags are kept; a fresh instance recomputes them, and
            // the spinner is requested if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio107503_track_types,
                        R.array.Radio107503_track_files);
            }
            if (Radio107503_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyControlColor(-1);
    }

    /**
     * Dialog 2 shows the stored track info and dialog 3 is an indeterminate progress dialog shown
     * while info is fetched; onPrepareDialog fills the first and starts the work for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so the next request creates a fresh one; without a task the
                        // cancel does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share appears on the toolbar when shareOnToolbar is set and is removed otherwise. The
     * refresh item is kept only when refreshNeeded, and a spinner requested before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShown) {
                updateRefreshMenu();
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
     * The fetch is cancelled and the references cleared so late callbacks find no service or
     * pending item.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; others, and the shuffle items whose done stays false, also
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio107503.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // Remember the scroll position so the list can be restored after the expansion
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.share: {
                String message = "";
                // Share text prefers the service: its now-playing text unless that is the no_track
                // text, then the item's URL after a space. Without a playing track the list's
                // current item goes through buildNowPlayingText, and the station name is the last
                // resort. For example, now-playing "Song" with URL u gives listening_to("Song")
                // followed by " " and u.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                done = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio107503.this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            default:
                done = false;
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();
        retainedForConfigChange = false;
    }

    /**
     * Runs each time a dialog is shown. For 2 it fills the rows from the stored texts; for 3 it
     * starts the fetch suited to pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is shown only with non-empty text; otherwise its heading, divider
                // and text are hidden together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll to the restored position (0 for a new dialog)
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; the position is
                                // restored only when the description row is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Live streams use StreamInfoTask unless their URL already failed, assets are read
                // from the app's assets, and anything else uses RemoteInfoTask. Each task is kept
                // in trackInfoTask so it can be cancelled.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrack = item;
                            StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.url });
                            break;
                        }
                        // A URL that already came back empty is shown as empty right away.
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }

                    pendingTrack = item;
                    InfoCallback resultListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingTrack = null;
                            new InfoCallbackListener(Radio107503.this, item).onTrackInfo(info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(resultListener);
                        trackInfoTask = metadataTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are joined with the playlist folder when it is
                            // non-empty, e.g. folder "tracks" and file "a.mp3" give
                            // "tracks/a.mp3"; otherwise the file name is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask metadataTask = new RemoteInfoTask(resultListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { item.url });
                    break;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types used as codes by
     * requestStoragePermissionAndSet; a grant sets the sound for the stored position and a denial
     * does nothing. The pending values are cleared in either case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Returning to an expandable list redoes the step the manager last reached: an expanded list
     * is expanded again and a saved one reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio107503_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair with those read in onCreate. The scroll position is taken from the dialog
     * only while it is open; otherwise no "TrackInfoScrollY" is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service with the START action unless a bind is active or pending, and registers
     * the three local receivers unless already registered; onStop unbinds and nulls them, so each
     * start registers them afresh. Finally refreshes the controls in case the service is already
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null,
                    Radio107503.this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio107503_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or pending connection is unbound, and bindRequested is reset only here.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // The blink and progress updates stop here; onStart and the service connection restart
        // them.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Drop references to views
        trackTitleView = null;
        seekBar = null;

        // Takes down the refresh spinner and clears its wanted flag.
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground goes to
     * applyControlColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's answers. A loaded or expanded list replaces the activity's
     * list with repeat OFF and the stored shuffle mode, is synced with the service and shown; a
     * list that could not be loaded is expanded from resources instead; an expanding error takes
     * down the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service's list with the old one:
                // the new list goes to the service if the service has none or was holding the list
                // being replaced.
                boolean updatePlayerAndIndex =
                        (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio107503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // Loaded lists are written back at once; expanded ones are not, since the
                    // expand request asked the manager to save them.
                    savePlaylist();

                    if (updatePlayerAndIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayerAndIndex =
                        (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio107503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (updatePlayerAndIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }
            if (!"com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.moscow.Radio107503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus responseStatus = PlaylistStatus.valueOf(status);
                    switch (responseStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Applies service broadcasts to the controls, but only while the service holds this activity's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about another playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String transition = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(transition)) {
                    case Preparing:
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

                    // Stopping resets the time and buttons and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi also restarts the once-a-second updater.
                    case Playing:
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

                // The rows are redrawn after every state change so each row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; while the service is stopped, any
                // other text is blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the now playing text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String errorText = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * The activity whose fields are read; doInBackground reads them on a background thread.
         */
        Radio107503 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Policy flags: whether cached files may be kept and whether queued downloads may
                // start.
                boolean shouldKeepCached = CachePolicy.isCacheAvailable();
                boolean shouldDownloadWithQueue = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is looked up only when the service holds this list;
                    // otherwise the comparisons below use the empty item.
                    AudioItem currentItem = playlistMatch
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked available is turned off when its file is gone or
                                // caching is not allowed.
                                if (cacheItem.available) {
                                    // Not there any more, it was deleted elsewhere
                                    if (!(shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when the policy allows, and entries
                                // still marked playing or streaming that are not the service's
                                // current item are set to STOPPED.
                                if (shouldDownloadWithQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !matchesCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item shows what the service is doing
                            if (playlistMatch && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only availability is reconciled. For example, a tracked
                    // available item whose file was deleted is marked unavailable and counts as an
                    // update, while a DOWNLOADED item whose file exists becomes available.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
