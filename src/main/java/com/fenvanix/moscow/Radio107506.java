/*
 * Runs a radio playlist screen. It builds the station playlist from resource arrays, or asks
 * Radio107506_PlaylistManager to load or expand it, and shows it in a RecyclerView. It binds to
 * AudioService, and its play, pause, stop, seek and share actions go out as service intents. Local
 * broadcasts from the audio service and the playlist manager keep the buttons, title, elapsed time
 * and rows in step. onCreate builds or requests the playlist, onStart binds and registers the
 * receivers, and onStop saves, unbinds and unregisters. The auto-play request is kept in
 * autoPlayTrack and autoPlayPending until a playlist and a bound service both exist, and whichever
 * arrives second starts it.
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

import com.fenvanix.moscow.AudioService.PlaybackState;
import com.fenvanix.moscow.Playlist.RepeatMode;
import com.fenvanix.moscow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter. All three callbacks land in this activity, so the adapter needs no
 * reference to the services.
 */
public class Radio107506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored as "StatusText", and the receivers compare it with the no_track placeholder to
     * decide whether a stopped player should blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarTheme, which tints the play, pause and stop icons and the two
     * text views with it.
     */
    private int textColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * -1 means not chosen yet, so onCreate fills it from StationNames.getDefaultId. Sharing uses
     * it to name the station when no track text is available.
     */
    int stationNameId = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. A group whose flag is false falls through to the final return
     * true there.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Phase of the blink for the elapsed-time label. Each tick shows the label when this is true
     * and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posts run on the main thread. Task callbacks
     * use it to reach the dialogs and views from wherever they are called.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Set only when onCreateOptionsMenu keeps the refresh entry, null otherwise. The refresh
     * spinner attaches its action view to this item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True means a spinner was asked for before the menu item existed. onCreateOptionsMenu starts
     * the spinner once the item appears. The flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh menu entry is kept. It is true whenever the playlist can be
     * expanded from the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 on a fresh launch, and an autoPlayTrack of 0 or more asks
     * for that index instead. Both are cleared once a playlist and a service are present, so the
     * request fires at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showMessage, so quick repeated toggles replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding marks a bindService call that may
     * still be pending, and onStart checks both so it does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoad;
    /**
     * Cancelled and dropped in onStop so its background loop stops.
     */
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable, so after recreation the fetch restarts in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info request failed. It is written from the stream
     * loader's onError callback, hence volatile. A later request for the same URI skips the
     * network and shows empty info.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm, as used in
     * onContextItemSelected) and the row index. They are kept while permission dialogs or the
     * settings screen are open, and -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Receives the audio service's local broadcasts, which onStart registers and onStop
     * unregisters.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped when the service is missing or is playing a different
            // playlist, so another screen's playback does not change this one's controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for an unknown name and for a null extra, so the service
                // must always send STATE with a valid name.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to 0:00, shows the play button and
                    // stops the blink with the time left visible. It blanks the title unless the
                    // title already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the progress and reschedules the one-second ticker through
                    // updateProgressUi, swaps to the pause button and ends any blink.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing takes the service's now-playing text, shows the pause button early
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Runs after every state change, so the rows can redraw their per-track state.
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
                // An empty or missing text shows the no_track placeholder. While the service is
                // stopped, any other text becomes "" unless the title currently shows the
                // placeholder. For example, stopped with statusText "" gives "", so a stopped
                // player keeps a blank title.
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives the playlist manager's results after a load, an expansion or a save, and applies
     * the new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartService = false;
            PlaylistStatus status;
            // restartService must be decided before the playlist field is replaced. The test
            // compares the service's list with the old list: it is true when the service has no
            // list or is playing this one.
            if ("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)))) {
                    restartService = true;
                }
                // A reloaded list always starts with repeat OFF, and its shuffle mode comes from
                // getShuffleMode, which prefers the saved preference.
                RepeatMode oldRepeatMode = RepeatMode.OFF;
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist tempList = Radio107506_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist may hand the list to the service first.
                    // refreshPlaylistView then rebinds the adapter and may start the pending
                    // auto-play, and savePlaylist writes the list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    // Brings back the paused blink, which the rebinding above does not restart by
                    // itself.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load failure falls back to expanding the list again from the resource arrays,
                // which starts the refresh spinner.
                refreshPlaylist();
            } else if ("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, without savePlaylist, because refreshPlaylist asked the manager
                // to save after expanding. The spinner stops whether or not a list arrived.
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)))) {
                    restartService = true;
                }
                RepeatMode oldRepeatMode = RepeatMode.OFF;
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist tempList = Radio107506_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING acts here, by stopping the spinner.
                // valueOf throws if the manager sends a status name this enum lacks.
                String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the audio service is doing. owner must be assigned before execute, because the
     * loop reads the activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio107506 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever a cache record is changed, so onPostExecute redraws the list only when
            // needed.
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both policies are read once for the whole pass, not per item.
                boolean cachingAllowed = CachePolicy.isCacheAvailable();
                boolean transferAllowed = CachePolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service is on another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item, and the
                    // playing-state branch further down is skipped.
                    boolean playingThisPlaylist_ = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem serviceAudioItem_ = playingThisPlaylist_ ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    int i = 0;
                    while (i < playlistSize) {
                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next entry.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean audioItemIsCurrent = item.isSameAs(serviceAudioItem_);
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cached = owner.audioCacheService.getItem(fromUri);
                                // A record marked available is re-checked against the file. A
                                // missing file, or caching not allowed, makes fileIsAvailable stay
                                // false and marks the record unavailable.
                                if (cached.available) {
                                    boolean fileIsAvailable = false;
                                    if (cachingAllowed && owner.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cached.fileName));
                                        fileIsAvailable = file.exists();
                                    }
                                    if (!fileIsAvailable) {
                                        owner.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (cachingAllowed && owner.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cached.fileName));
                                        fileIsAvailable = file.exists();
                                    }
                                    if (fileIsAvailable) {
                                        owner.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cached.state;
                                // Queued items start downloading only when transfers are allowed,
                                // the item is downloadable and it is not a live stream.
                                if (transferAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!audioItemIsCurrent || !playingThisPlaylist_) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item the status follows the service.
                            // Playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED, and other states leave the record unchanged.
                            if (audioItemIsCurrent && playingThisPlaylist_) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound player only the file-existence checks run. Download and
                    // playback states are left alone.
                    int playlistSize = owner.playlist.size();
                    int i = 0;
                    while (i < playlistSize) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cached = owner.audioCacheService.getItem(fromUri);
                                if (cached.available) {
                                    boolean fileIsAvailable = false;
                                    if (cachingAllowed && owner.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cached.fileName));
                                        fileIsAvailable = file.exists();
                                    }
                                    if (!fileIsAvailable) {
                                        owner.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (cachingAllowed && owner.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cached.fileName));
                                        fileIsAvailable = file.exists();
                                    }
                                    if (fileIsAvailable) {
                                        owner.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection to AudioService, used by onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and the code below checks the result
            // for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the progress at once and, for a paused service on this list, restarts the
            // blink that onStop stopped.
            updateProgressUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with no list or an empty one gets this list. A service already on the same
            // list gives its own instance to this activity and the adapter, so both share one
            // current index and state. A service on a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist incoming = audioService.getPlaylist();
                if ((incoming == null) || (incoming.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(incoming)) {
                    playlist = incoming;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play runs once after binding. An explicit AutoPlayTrack index takes
                // precedence over the default of track 0, and both flags are cleared so it cannot
                // fire twice. Without a playlist the flags are kept for refreshPlaylistView. As
                // there, it starts only if the service is stopped, or paused on a different list.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(incoming));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. No bindService call in this class passes it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file is selected before the merge, so the per-screen cache records are merged
            // into audio_cache.dat.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107506_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A pending load is dropped when the cache service goes away.
            cacheBound = false;
            if (pendingLoad != null) {
                pendingLoad = null;
            }
        }
    };

    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticker that polls the service's position once a second and reposts itself only while the
     * service is playing. Pausing or stopping therefore ends the chain, and onStop also removes it
     * from the time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00 and the bar
                    // gets -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when one is cached and through the
                        // time label otherwise.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the static ParentChecker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107506_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Event name is radio_event for this activity
     *
     * @return event name
     */
    private static String getEventName() {
        String sectionName = "Radio".toLowerCase();
        return sectionName + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other int
     * throws, and startSetRingtoneService only passes the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is null, so callers need no separate null
        // checks for those two.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Redraws the title, time and buttons from the service, and only for this playlist. When the
     * service is playing, it also posts progressRunnable after one second.
     */
    private void updateProgressUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title comes from the service only when the cached view was dropped.
                // playTrack and onStop clear it for this reason.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from getPosition means no position yet, shown as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved and
     * restored.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current in the local list, then hands the list to the service and starts it
     * with a play intent that carries the index. The item comes through the adapter, so nothing
     * happens when there is no adapter, no item at that position or no bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateProgressUi to fetch the new track's title from the service.
            trackTitleView = null;

            // After an auto-play started before binding completed, this binds with the play intent
            // and the connection callback redraws. Otherwise the redraw happens at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * The argument means playing. It only counts for this playlist, so a service playing another
     * list shows the play button here. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean visible) {
        if (visible && isPlayingThisPlaylist()) {
            visible = true;
        } else {
            visible = false;
        }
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

    private boolean isDifferentFromLastBad(String html) {
        // A null URI returns false, so such an item skips the network and shows empty info.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Radio107506.this).setMessage(text);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107506_activity_title);
        // The controls stub inflates radio_controls. With NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and cached. updatePlayPauseButtons and
        // applyToolbarTheme use the same ids.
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

        // The layout must contain R.id.recycler, because several methods call
        // recyclerView.getAdapter without a null check. Fixed size is declared since row changes
        // never resize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // showingTrackInfoLocal is also true when a fetch was in progress. That later changes the
        // load's max age from one day to 0.
        boolean showingTrackInfoLocal = false;
        if (savedInstanceState != null) {
            showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoLocal;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfoLocal = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay it. A launch
        // from the notification does not queue track 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded asynchronously and arrives
        // through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Otherwise the list is
        // built at once from the four resource arrays and shown.
        if (!Radio107506_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio107506_track_types, R.array.Radio107506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !showingTrackInfoLocal) {
                    // One day is 24*60*60*1000 = 86,400,000 ms, and 0 is passed instead while
                    // track info is showing or being fetched.
                    maxAge = 24*60*60*1000;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107506/radio_playlist_480849_504518_107506";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio107506_track_files, R.array.Radio107506_track_titles, R.array.Radio107506_track_descriptions, R.array.Radio107506_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            } 
        } else {
            if (savedInstanceState == null) {
            	needRefreshAction = Playlist.isExpandable(this, R.array.Radio107506_track_types, R.array.Radio107506_track_files);
            	playlistExpandable = needRefreshAction;
            }
            if (Radio107506_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is forced to the toolbar with its icon, or removed. The refresh entry is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and false as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a bound service, and without one the tap does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts the current index, or 0 when
                    // there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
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
                // Previous and next go to the service when it is playing this list. Otherwise only
                // the local current index moves and the rows redraw, and a toast appears when
                // there is no list.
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing list or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, then appends the
     * shareable URI after a space. For example title "News" with only artist "B" gives "News (B)".
     * A missing title uses the URI alone. Empty text is returned as is, without listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String labelText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                labelText = title;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    labelText += " (";
                    if (hasAlbum) {
                        labelText += album;
                        if (hasArtist) {
                            labelText += (", " + artist);
                        }
                        if (hasYear) {
                            labelText += (", " + year);
                        }
                    } else if (hasArtist) {
                        labelText += artist;
                        if (hasYear) {
                            labelText += (", " + year);
                        }
                    } else if (hasYear) {
                        labelText += year;
                    }
                    labelText += ")";
                }
                if (item.hasUrl()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += item.uri;
                }
            } else {
                String sourceName = item.uri;
                if (sourceName != null && sourceName.length() > 0) {
                    labelText = item.uri;
                }
            }
        }
        return (labelText.length() > 0) ? getString(R.string.listening_to, labelText) : "";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, through isPhoneAvailable.
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    /**
     * -1 means derive the text color from the toolbar theme's control color. If the theme
     * attribute is missing, textColor keeps its previous value. Any other argument is used
     * directly.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarDef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarDef != 0 && toolbarDef != 0) {
                toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarDef));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }
        // The icon color starts as the text color and becomes the theme's accent when a toolbar
        // theme exists. The buttons below are tinted with textColor.
        toolbarIconColor = textColor;
        int toolbarDef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarDef != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarDef), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDestroy() {
        // ensure that there are no further updates in nonexistent trackInfoView
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping these means no late callback can reach a dead service reference or start
        // another fetch.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index in this
     * activity's private preferences. refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        // Save list scroll position
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row returns -1, which is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // completes.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bound with the START action and player type 3, and created automatically if not
            // running. onServiceConnected then adopts the playlist and handles auto-play.
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playAudioFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            playAudioFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playAudioFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            playAudioFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            playAudioFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            playAudioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playAudioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107506.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Does nothing on the first start, because audioService is still null until the connection
        // callback, which redraws by itself.
        updateProgressUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the expanded list can reopen at the same
                // row.
                savePlaybackState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String nowPlayingText = "";
                // When the service has a current track, its text is shared even if it belongs to
                // another list. The no-track placeholder is never shared. If nothing else applies,
                // the station name for stationNameId is shared.
                if (audioService != null && audioService.hasTrack()) {
                    // The text is "listening to" plus the service's now-playing text, followed by
                    // the item's URI when it has one. For example, an empty title with a URL
                    // shares just the URL.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the local current item is formatted by
                    // getNowPlayingText, and a current index of -1 skips this.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                success = true;
                break;
            case R.id.stop:
                if ((audioService != null)) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            default:
                break;
        }
        if (!success) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * An existing menu item gets the indeterminate progress view, and progressRunning is cleared.
     * Without the item, progressRunning stays true so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            start = false;
        }
        progressRunning = start;
    }

    /**
     * Also clears progressRunning, so a recreated menu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * The first call creates the adapter with the row layout, and later calls swap its playlist.
     * The scroll is then restored from listIndex, and any pending auto-play is run.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107506));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // Auto-play waits for both a list and a service, and the flags are cleared only when
            // this block runs, so onServiceConnected can retry. An explicit track wins over track
            // 0. It starts only when the service is stopped, or paused on a different list.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = false;
                if (autoPlayTrack < 0) {
                    if (autoPlayPending) {
                        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                } else {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise no key is
        // written, and onCreate restores 0 by default.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only if the manager is not already saving or expanding, to avoid a
        // second write to the same file.
        if (playlistExpandable && !Radio107506_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is also released, because serviceBinding counts as bound
        // here.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        // The blink and the progress ticker stop here, with the time left visible;
        // onServiceConnected and updateProgressUi start them again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info
                android.support.v7.app.AlertDialog.Builder builder = null;
                Dialog alert = null;
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(Radio107506.this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(Radio107506.this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                alert = builder.create();
                return alert;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(Radio107506.this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next request builds a fresh one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return pdialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title text.
                            String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section, artist, album, year, trackInfoShoutcast and description,
                        // shows its heading, divider and text only when its field is non-empty,
                        // and all three are hidden otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                String text = trackInfoDescription;
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out.
                                    // Done directly, the view would have no height to scroll yet.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Getting metadata
                if (pendingTrackItem != null) {
                    // Live streams go through StreamInfoTask unless this URI failed last time, in
                    // which case empty info is shown at once. A failure records the URI in
                    // lastBadHtml for next time.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(pendingTrackItem.uri)) {
                            final AudioItem trackItem = pendingTrackItem;
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(TrackInfo2 info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    lastBadHtml = trackItem.uri;
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;
                        // Non-stream results clear the pending item and are handed to
                        // Radio107506InfoCallback with the item.
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                pendingTrackItem = null;
                                new Radio107506InfoCallback(Radio107506.this, trackItem).onTrackInfo(info);
                            }
                        };
                        // Assets are opened through the asset manager, and a non-empty playlist
                        // folder is prefixed. For example, folder "a" and uri "b.mp3" give
                        // "a/b.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                String audioFolderName = (playlist != null) ? playlist.folder : null;
                                if (audioFolderName != null && !"".equals(audioFolderName)) {
                                    fileName = audioFolderName + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Everything else is fetched by URL with RemoteInfoTask.
                            RemoteInfoTask loader = new RemoteInfoTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the activity was recreated after the
                    // fetch finished, the empty progress dialog is removed. The removal is posted
                    // so it runs after the current showDialog call returns.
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
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts to the main thread because loader callbacks call
     * it. The posted code fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // info is compared by reference with TrackInfo2.empty(). Only real results add
                    // the song line and the status block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // A non-empty song title is placed after a blank line. For example,
                            // "Radio X" and "Tune" give "Radio X", two line separators, then
                            // "Tune".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads online and zero reads offline. The block lists
                        // status, current and unique listeners, peak, max and bitrate, one per
                        // line.
                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineStatus = getString(resId);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = onlineStatus + sep + listeners + sep + peak + sep + max + sep + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so earlier values are not shown. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Hands the reloaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service has a list, the current index is carried over only if the
                // service's list does not match this activity's list but is the same playlist as
                // the new one. A service on an unrelated list keeps its own list.
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted when its item is the service's current
                    // item. Otherwise the item is found in the new list by identity, then by URI,
                    // for example index 6 if it moved there, and -1 when it is absent.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and savePlaybackState
                // report what is really playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, then persists it as
     * PLAYLIST_MODE, which getShuffleMode reads back. A null or empty message stays silent, as the
     * options-menu path passes.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The service gets the mode through its own setter, and the mode is stored as REPEAT_MODE. A
     * reloaded or expanded list starts with repeat OFF regardless, because PlaylistManagerReceiver
     * assigns that.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                contextGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    // Sharing one row uses getNowPlayingText, falling back to the station name,
                    // and shows a toast when the list or item is missing.
                    case 4:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String nowPlayingText = getNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                        break;
                    default:
                        // The nested switch shares the contextGroups label so the cache and
                        // playback groups can break out of both switches to the final return true.
                        // An unknown group goes to super.
                        switch (groupId) {
                            // Group 11 downloads a non-live track and then plays it. A
                            // PendingIntent with a fresh IdGenerator request code carries the play
                            // intent plus a nested PendingIntent that reloads the playlist file.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107506_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio107506_PlaylistManager.buildLoadIntent(this, "Radio107506_playlist.json");
                                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // The bound cache service is used when available, and
                                            // otherwise a DOWNLOAD intent carries the URI, the
                                            // autoplay flag and the pending intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Group 12 downloads without playing, through the bound cache service
                            // or a DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Group 13 cancels a download, and only through a bound cache service.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            // Pause (16) and stop (17) act only when the row is the service's
                            // current track on this same list.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break contextGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break contextGroups;
                            // Group 18 restarts a track. For the service's current track it resets
                            // the playback position. In every case with a cache service the stored
                            // progress for the row's URL is set to 0 and the rows redraw.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean restarted = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                                break contextGroups;
                            // Group 19 deletes the cached file, through the bound service or a
                            // DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info is requested by storing the item and showing progress dialog 3.
                // onPrepareDialog then starts the fetch.
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingTrackItem = item2;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * One private preferences file holds the shuffle and repeat modes, apart from the per-activity
     * preferences used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the local list's mode, then the
     * service's, then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode result = (saved != null) ? ShuffleMode.valueOf(saved) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void showMessage(String message) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) the WRITE_SETTINGS check does not exist, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio107506.this);
        }
        return canWrite;
    }

    /**
     * Second step after WRITE_SETTINGS. Without storage write permission, it shows a rationale
     * dialog when the system suggests one and otherwise requests directly, with the type as
     * request code. With permission it starts the service at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107506.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showPermissionDialog(messageText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. The result comes back to onActivityResult with code 50, and declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestTrack = index;
        String messageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };
        showPermissionDialog(messageText, listener, cancelListener);
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no phone.
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Checked in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for the ringtone type. Each failure shows its own toast, and
     * success sends the item, folder and type to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asynchronous: the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver. The max age is passed through unchanged.
     */
    private void loadPlaylist(long checkExpirationMillisecs) {
        Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107506.PlaylistManager.action.LOAD", null, this, Radio107506_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107506_playlist.json");
        loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", checkExpirationMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107506.PlaylistManager.action.SAVE", null, this, Radio107506_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107506_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static current playlist before the service starts.
        Radio107506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager is seeded with a list built from the path and settings only, while the resource
     * array ids travel in the intent. The manager expands it, saves it as SAVE_AFTER_EXPANDING
     * asks, and replies with PLAYLIST_EXPANDED or an ERROR status. The spinner runs until one of
     * those arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107506_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107506/radio_playlist_480849_504518_107506";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio107506_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107506_track_files);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107506_track_titles);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107506_track_descriptions);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107506_track_types);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107506_playlist.json");
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

}
