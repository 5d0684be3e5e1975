/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onStart binds the service and registers local broadcast receivers
 * for playback state, ringtone results and playlist manager results; onStop saves the playlist,
 * cancels the cache sync task, unbinds the service and unregisters the receivers. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio107498_PlaylistManager,
 * whose broadcasts install it, hand it to the service and refresh the list. Context menu and
 * options menu actions start services for playback, downloads, sharing and setting system sounds,
 * with permission steps tracked in permissionRequestCode and pendingTrackIndex. Track info dialogs
 * are filled by async info tasks, and their contents survive recreation through the saved instance
 * state.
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
 * Displays the radio playlist and its playback controls.
 */
@SuppressWarnings("deprecation")
public class Radio107498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** One ParentChecker instance per Java process */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** String resource id of the station name */
    int stationNameId = -1;

    /**
     * Class CacheSyncTask
     * <p/>
     * Async task that checks registered files and updates their status to ensure that they
     * match the state of files on disk and used on the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        /** Reference to the owner activity */
        Radio107498 owner;

        /**
         * Synchronizes the cached files registered in the AudioCacheService with files on disk.
         * @param params array of params passed to the task, not used
         * @return a boolean value indicating if any changes were made to the file list
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            // Work happens only when both the playlist and the cache service are present. With the
            // audio service bound, the first branch reconciles cached files and also the play
            // state of the current track; without it, the second branch reconciles files only. The
            // Boolean returned tells onPostExecute whether the list must be redrawn.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both policies are read once per run, so every item in this pass is judged by the
                // same rules; when caching is not available, no cached file is treated as
                // existing.
                final boolean cachingAllowed = CachePolicy.isCacheAvailable();
                final boolean syncEnabled = CachePolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean updated = false;
                    // Play states are written back only when the service holds this same playlist;
                    // otherwise currentItem is AudioItem.empty(), and the per-item isSameAs
                    // comparison decides whether a row is the active track.
                    final boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    // isCancelled is checked between items, so the cancel(true) issued in onStop
                    // ends a pass early; whatever was changed so far is still reported in the
                    // result.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean playThis = item.isSameAs(currentItem);
                            // Untracked items skip all cache checks, but they can still receive a
                            // play state in the block further down, because that block does not
                            // depend on tracking.
                            if (owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // A cached file counts as present only when caching is
                                    // allowed, the item has a non-empty file name and the path
                                    // resolved by the cache service exists on disk.
                                    final boolean exists = cachingAllowed && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        // item is marked available but its cached file is missing
                                        owner.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet marked available is promoted to
                                    // available when its file exists, or reset to NONE when the
                                    // file is gone; in both cases the list needs redrawing.
                                    final boolean exists = cachingAllowed && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        // item was downloaded but the file no longer exists
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while the download policy
                                // allows it, and only if the item is downloadable and not a live
                                // stream.
                                if (syncEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // queued item, verify it's downloadable then start the download
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // no longer playing or the current item changed
                                    if (!playingThisPlaylist || !playThis) {
                                        // A track left in PLAYING or STREAMING is moved to STOPPED
                                        // when this playlist is no longer in the service or the
                                        // service has moved to another track, so the row stops
                                        // showing it as active.
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playingThisPlaylist && playThis) {
                                // if this playlist is active and the current item is active,
                                // ensure that the correct state is set
                                if (owner.audioService.isPlaying()) {
                                    // Streaming versus local playback decides which of the two
                                    // active states the cache records. These writes mark the list
                                    // as changed on every pass while the track plays, so the row
                                    // keeps being redrawn.
                                    CacheItem.CacheState s = (owner.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setStatus(uri, s);
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    // A paused current track is recorded as PAUSED; when the
                                    // service is neither playing nor paused, the track's cache
                                    // state is left as it was.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                    // Returned boxed so the untyped AsyncTask result can be cast back to Boolean
                    // in onPostExecute.
                    return new Boolean(updated);
                } else {
                    // Without the audio service there is no current track to compare against, so
                    // only file presence is reconciled and play states are left untouched.
                    boolean updated = false;
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    final boolean exists = cachingAllowed && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        continue; // item cache synced, no need to update further
                                    }
                                    // item is marked available but its cached file is missing
                                    owner.cacheService.setAvailable(uri, false);
                                    updated = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = cachingAllowed && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        // item was downloaded but the file no longer exists
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                    return new Boolean(updated);
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // Reached when the playlist or the cache service is missing; reporting no change keeps
            // onPostExecute from redrawing the list.
            return new Boolean(false);
        }

        /**
         * Should call the file list adapter to update the displays if any of the files changed.
         * @param result boolean true if there were changes that should be displayed
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Every return path of doInBackground yields a Boolean, so this cast holds; the value
            // is unboxed in the condition below.
            final Boolean updated = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw; notifyDataSetChanged
            // rebinds every row so each track shows its updated cache state.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Called on the UI thread when the background task is canceled, not used.
         */
        @Override
        protected final void onCancelled() {

        }

    }

    // task to update the cache status of playlist items
    private Radio107498.CacheSyncTask cacheTask;

    /**
     * Receives broadcast intents from the AudioService object that signal when the playing
     * state of the service has changed
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Determines the type of broadcast intent received and updates the controls.
         * @param context context in which the receiver is running
         * @param intent the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds the playlist shown here, so playback
            // started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the playback state as the name of a PlaybackState constant in
            // the STATE extra.
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so the service must
                // always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new track's text, switches to the pause button, stops
                    // any pause blinking with the time made visible, and resets the seek bar and
                    // elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        // true asks for the pause button; updatePlayPauseButtons shows it only
                        // when the service holds this playlist, which the check at the top has
                        // already confirmed.
                        updatePlayPauseButtons(true);
                        // Stopping the blink timer alone could leave the elapsed time hidden in
                        // the middle of a blink, so the view is made visible explicitly.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it does not already show the no-track
                        // text, so that placeholder stays on screen.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayback reloads the position and schedules the progress updater
                        // before the buttons switch to the pause state.
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink timer, which toggles the
                    // elapsed time between visible and invisible until a later state change stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow the
                // service's playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, used both as the seek
                // bar progress and as the value formatted into the elapsed time text; without a
                // seek bar only the text is updated.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String elapsedString = TimeFormatter.format(seekPosition);
                    setElapsedText(elapsedString);
                } else {
                    final int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    String elapsedString = TimeFormatter.format(seekPosition);
                    setElapsedText(elapsedString);
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the no-track string. A text that arrives
                // while the service is stopped clears the title instead, unless the title already
                // holds the no-track string.
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // ERROR shows its message in the title line; a missing message leaves the title as
                // it was. TRACK_CHANGED passes the filter but matches no branch here.
                final String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives broadcast intents from the AudioCacheService class
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Cache broadcasts are accepted and ignored by this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts between onStart and onStop.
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

    /**
     * Applies results of the playlist manager service: a loaded or expanded playlist replaces the
     * one on screen, a missing saved playlist triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replace is decided before the playlist field changes: the service adopts the new
                // list only when it has no playlist or holds the old on-screen one, so playback of
                // another screen's list is left alone. With no service bound it stays false.
                boolean replace = false;
                if (audioService != null) {
                    final Playlist current = audioService.getPlaylist();
                    replace = current == null || current.isSameAs(playlist);
                }
                // Repeat is reset to OFF while shuffle follows the saved preference, so a loaded
                // playlist does not keep the repeat mode stored with it.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlayMode();
                // The manager hands the playlist over through a static holder; null means no
                // playlist is ready and nothing on screen changes.
                Playlist pl = Radio107498_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist runs before the list refresh and the save, so the new
                    // list already carries the service's current index and playback state when it
                    // is shown and written.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving after a load writes the playlist back through the manager with the
                    // modes just set.
                    savePlaylist();
                    // replace can only be true when audioService was non-null, so the service is
                    // used here without another check; player type 3 is the value this activity
                    // uses in its play requests.
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    // If the service is paused on this playlist, the elapsed time starts blinking,
                    // as it does after binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED means the manager had no usable saved copy, so the playlist
                // is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like the loaded case but without saving here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean replace = false;
                if (audioService != null) {
                    final Playlist current = audioService.getPlaylist();
                    replace = current == null || current.isSameAs(playlist);
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlayMode();
                Playlist pl = Radio107498_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back, so a finished expansion does
                // not leave it spinning.
                stopRefreshSpin();
            } else if (!"com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by
                // stopping the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // the current playlist
    private Playlist playlist;

    // preference of the player type to use to stream
    private PlayerType playerType = PlayerType.STREAM;

    // toast used to display status messages
    private Toast toast = null;

    // contrast accent text color (may be overridden by theme color)
    private int accentColor = 0xDFFFFFFF;
    // the tint color for toolbar indicator buttons
    private int toolbarTintColor = 0xDFFFFFFF;
    // background color of the controls, taken from the toolbar swatch
    private int swatchColor;

    // reference to the audio service
    private AudioService audioService;
    // true if we are bound to the audio service, false otherwise
    private boolean audioBound = false;
    // true if we have requested binding to the audio service, false otherwise
    private boolean audioBindRequested = false;
    // receiver for broadcasts from the audio service
    private AudioServiceReceiver audioReceiver;
    // reference to the audio cache service
    private AudioCacheService cacheService;
    // true if we are bound to the cache service
    private boolean cacheBound;
    // receiver for broadcasts from the set ringtone service
    private Radio107498.SetRingtoneReceiver ringtoneReceiver;
    // receiver for broadcasts from the playlist manager service
    private Radio107498.PlaylistManagerReceiver playlistReceiver;

    // local broadcast manager used to register for service broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheRequest;

    // these can be enabled independently per view type, activity classes and activity instances
    private boolean ringtoneEnabled = false;
    /**
     * Off, so the notification sound entry is not added to a track's context menu and group 2
     * actions are not carried out.
     */
    private boolean notificationEnabled = false;
    /**
     * Off, so the alarm sound entry is not added to a track's context menu and group 3 actions are
     * not carried out.
     */
    private boolean alarmEnabled = false;
    /**
     * On, so every long-pressed track gets a share entry, handled as group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    // true if the elapsed time is shown in the next blink step
    private boolean blinkOn = false;

    // used to post calls to the UI thread
    private final Handler handler = new Handler();

    // rotation of the display when the activity was created
    private int lastRotation = -1;

    // if >= 0 then we should auto-play this track on the next appropriate callback
    private int autoPlayTrack = -1;
    // if true we should auto-play the first or selected item on the next appropriate callback
    private boolean autoPlayOnStart;

    // true, if the current instance is being retained
    private boolean retainingInstance;

    // displays the playlist tracks
    protected RecyclerView recyclerView;
    // layout manager used to manage the layout of the recycler view
    protected LinearLayoutManager layoutManager;

    // the current status text of the AudioService or its active MediaPlayer
    private String statusText;

    // the text view that shows the elapsed time of the active track
    private TextView timeCurrentView;
    // the text view that shows the status text
    private TextView trackTitleView;
    // the seek bar to show progress of the active track
    private SeekBar seekBar;

    // controls
    private ImageButton playButton;
    /**
     * Shown in place of the play button while this playlist is active in the service; see
     * updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    /**
     * updatePlayPauseButtons never changes this button's visibility.
     */
    private ImageButton stopButton;

    // refresh action item
    private MenuItem refreshItem;
    // true if we should start the progress spinner animation when the action item is ready,
    // false to force the progress not to animate when the action item is created
    private boolean refreshSpinning;

    // true if this activity requires a refresh action item
    private boolean needRefreshAction;

    // true if the playlist can be expanded from another source
    private boolean playlistExpandable;

    /**
     * Dialog id used with the activity's showDialog API; the info dialog is shown by showTrackInfo
     * after a fetch completes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id of the progress dialog; preparing it in onPrepareDialog starts the info fetch for
     * pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the track info dialog is open; saved with the instance so the dialog contents can
     * be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, saved in onSaveInstanceState and reapplied in a
     * posted scroll.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog; a null or empty value hides its heading, divider line
     * and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription;
    /**
     * Stream status block built in showTrackInfo, one value per line.
     */
    String trackInfoShoutcast;

    /**
     * Track whose info is being fetched; non-null means a fetch is pending, and it is saved across
     * recreation so the fetch restarts.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    // the last HTML provided by the server but not properly parsed
    volatile String lastBadHtml;

    private static boolean enabled = true;

    /**
     * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm), also used as
     * the permission request code; -1 when none.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index of the track to set as a sound; -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // dialog view for the track info
    private View trackInfoView;

    /**
     * Extracts a readable description of the given audio item, including title and any other
     * artist/album info that's available.
     * @param item audio item to extract the text description from
     * @return readable description of the given audio item
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item or an item with neither title nor URI ends as an empty
        // description.
        String trackString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts and their commas are left out: title Song with artist A and year
                // 1999 but no album gives Song (A, 1999); an album alone gives Song (Album).
                if (hasArtist || hasAlbum || hasYear) {
                    // list artist, album and year, if we got them
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // title is non-empty here, so a space always separates it from the appended URI.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackString = title;
            } else {
                // Without a title the bare URI is used, if present; otherwise the description
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format; a null item or an empty
        // description gives "".
        return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : "";
    }

    /**
     * A URI counts as new unless it equals lastBadHtml, the last live stream that returned no
     * info; this stops repeated fetches for the same stream within one session and across
     * recreation.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called by the system when a dialog is being created (not restored)
     * @param id dialog id, one of the DIALOG_xxxx constants
     * @return the created dialog object
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        LayoutInflater inflater;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so later prepares and
                            // saves stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task, drops pendingItem and
                // removes the dialog, so the next showDialog creates it afresh; with no running
                // task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                // Ids this activity does not own are created by the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Receives the result of an info fetch: the pending fetch state is cleared at once, and the
     * dialog work is posted to the handler created with the activity, so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog is shown, so only one is
                // on screen.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String title;
                String shoutcast;
                // TrackInfo2.empty() is compared by reference, so it works as a shared marker
                // meaning no info; the item's own title is shown then.
                if (info == null || info == TrackInfo2.empty()) {
                    title = item.title;
                    shoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    // A song title reported by the stream is placed below the item title after a
                    // blank line.
                    if (info.getSongTitle().length() > 0) {
                        title = item.title + eol + eol + info.getSongTitle();
                    } else {
                        title = item.title;
                    }
                    // A non-zero status is reported as online. Listener counts and bitrate
                    // follow, one per line.
                    shoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast = shoutcast + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    shoutcast = shoutcast + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners);
                    shoutcast = shoutcast + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutcast = shoutcast + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoTitle = title;
                // Artist, album and year are cleared so their rows are hidden; only title, status
                // and description are shown for these results.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = item.description;
                // A newly filled dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A live stream that produced no info records its URI in lastBadHtml, so
                // hasNewHtml skips fetching it again and the next request shows the empty info
                // directly.
                if (item.type.isLive() && (info == null || info == TrackInfo2.empty())) {
                    lastBadHtml = item.uri;
                }
            }

        });
    }

    /**
     * Called by the system when a dialog is about to be displayed, allowing the activity
     * to update the contents in response to state changes.
     * @param id the dialog id, one of the DIALOG_xxxx constants
     * @param dialog the Dialog object to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Runs on every showDialog, including dialogs the system restores after
                // recreation; the view is filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoView;
                    View headingView;
                    View lineView;

                    // Each section below follows one rule: non-empty text shows heading, divider
                    // line and text; null or empty text hides all three.
                    infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        infoView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out; ScrollView.scrollTo clamps to the current content
                            // height, so scrolling earlier could stop short.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch; pendingItem, set before showDialog
            // or restored from the saved state, decides what is fetched.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem currentItem = pendingItem;
                // With no pending item the progress dialog is removed in a posted call rather than
                // during this prepare step.
                if (currentItem == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    break;
                }
                // Live items query the stream itself; other items read tags either from a bundled
                // asset or from a remote URL.
                boolean stream = currentItem.type.isLive();
                if (stream) {
                    // A stream that returned nothing before skips the network and shows the empty
                    // info at once.
                    if (hasNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        // The result goes to showTrackInfo, which clears infoTask and pendingItem
                        // before showing the dialog.
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final TrackInfo2 info) {
                                showTrackInfo(currentItem, info);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = currentItem;
                    // For non-live items the result is handed to Radio107498InfoCallback, after
                    // pendingItem is cleared.
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            pendingItem = null;
                            new Radio107498InfoCallback(Radio107498.this, currentItem).onTrackInfo(info);
                        }
                    };
                    boolean isAsset = currentItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = currentItem.uri;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder a with uri b.mp3 opens a/b.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                            args[0] = afd;
                            assetTask.execute(args);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(currentItem, TrackInfo2.empty());
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles click events from the controls on the audio activity.
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service first, so pressing play takes over from any
        // other playlist, then starts the track at the playlist's current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as startService intents built from the service's own action
            // names.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist; otherwise only the
            // selected index of the local playlist moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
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
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as shuffled and is switched off.
            Playlist.ShuffleMode m = getPlayMode();
            if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode m = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (m) {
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

    /**
     * Called the first time the activity is created; creates UI & handlers, and initializes
     * important members
     * @param savedInstanceState bundle with the previous activity state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107498_activity_title);

        // The controls layout replaces the stub; setInflatedId(-1) leaves the inflated root with
        // the id from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and kept in fields that updatePlayPauseButtons also uses.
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

        // A fixed size tells RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationNameId is resolved only once. -1 means not resolved yet.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Restores the dialog fields and refresh flags written by onSaveInstanceState; the key
        // strings must match those used there exactly.
        if (savedInstanceState != null) {
            boolean showing;
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // set based on whether the progress should show when the action item is created
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent is honoured only on first creation; after
            // recreation it is -1, so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // we auto-play on start when the activity opens for the first time (not recreated)
        autoPlayOnStart = (savedInstanceState == null && fromNotification == false);
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built at once from resource arrays. While the manager is busy, its later
        // broadcast supplies the playlist.
        if (!Radio107498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio107498_track_types, R.array.Radio107498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists up to one day old are accepted: 1000 * 60 * 60 * 24 = 86,400,000
                // ms, the same value onRestart passes; an open or pending info dialog lowers it to
                // 0.
                long validDuration = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || pendingItem != null) {
                    validDuration = 0;
                }
                loadPlaylist(validDuration);
            } else {
                // Non-expandable playlists are built synchronously here, so the list can be filled
                // without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107498/radio_playlist_480849_504518_107498";
                expander = expander.withResources(
                        this, R.array.Radio107498_track_files, R.array.Radio107498_track_titles,
                        R.array.Radio107498_track_descriptions, R.array.Radio107498_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A recreated instance keeps the expandable and refresh flags restored from its saved
            // state; only a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio107498_track_types, R.array.Radio107498_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner now; the PLAYLIST_EXPANDED or
            // ERROR broadcast stops it.
            if (Radio107498_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // lastRotation records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Handles a selection from the context menu of a track.
     * @param item the item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index, as set by menu.add in onCreateItemContextMenu. -1 is left
        // to the superclass.
        final int contextItemId = item.getItemId();
        if (contextItemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent intent;
        String text;
        // The group id selects the action: 1 to 3 set a system sound, 4 shares, 6 shows info, 11
        // to 19 handle downloads and playback. Disabled or unmet groups break out and still return
        // true; unknown groups go to the superclass.
        switch (groupId) {
            case 1:
                // Sound actions first need write-settings access; without it the user is sent to
                // the system settings screen and the request resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, contextItemId);
                    } else {
                        requestWriteSettings(1, contextItemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, contextItemId);
                    } else {
                        requestWriteSettings(2, contextItemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, contextItemId);
                    } else {
                        requestWriteSettings(3, contextItemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Share uses the track description, or the station name when the track yields
                // none, and sends it as plain text with ACTION_SEND.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null) {
                            text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = StationNames.getName(this, stationNameId);
                                text = getString(R.string.listening_to, text);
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
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(contextItemId);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the fetch.
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Group 11 downloads a downloadable, non-live track and plays it afterwards: a play
            // intent, wrapped in a PendingIntent, is handed to the cache service to fire when the
            // download is done.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(contextItemId);
                if (downloadItem == null) {
                    break;
                }
                if (!downloadItem.isDownloadable()) {
                    break;
                }
                if (downloadItem.type.isLive()) {
                    break;
                }
                // A fresh request code keeps this PendingIntent distinct from those created for
                // other tracks, since request code 0 flags would otherwise return a matching
                // existing one.
                int actionId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = downloadItem.title;
                Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", contextItemId);
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio107498_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                }
                // The manager's load intent for the saved playlist file is attached as its own
                // PendingIntent, with another fresh request code.
                Intent loadIntent = Radio107498_PlaylistManager.createLoadIntent(this, "Radio107498_playlist.json");
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, actionId, playIntent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes to the
                // cache service as a DOWNLOAD intent carrying the play PendingIntent as
                // AUTOPLAY_INTENT.
                if (cacheService != null) {
                    cacheService.startDownload(downloadItem.uri, false, true, service);
                } else {
                    intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                    intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", service);
                    startService(intent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(contextItemId);
                if (downloadItem == null) {
                    break;
                }
                if (!downloadItem.isDownloadable()) {
                    break;
                }
                if (downloadItem.type.isLive()) {
                    break;
                }
                // Group 12 downloads without playing, either through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.download(downloadItem.uri);
                } else {
                    intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the event falls through and
                // is still reported as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(contextItemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
                // fall through
            case 15:
                playTrackAt(contextItemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service holds this playlist and this track is
                // its current one; auto-start is turned off before the intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // For the active track the service position is reset; for any track with a bound
                // cache service, its cached progress is set to 0. The list is redrawn only if
                // something was reset and an adapter exists.
                boolean bActive = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(contextItemId), 0);
                    }
                    bActive = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUrl(contextItemId), 0);
                    bActive = true;
                }
                if (bActive) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(contextItemId);
                if (deleteItem == null) {
                    break;
                }
                // The cached file is deleted through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(deleteItem.uri);
                } else {
                    intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Disabled or unmet cases land here and still consume the event.
        return true;
    }

    /**
     * Called when the user selects a track in the list, starts playing it
     * @param trackIndex index in the track list of the item that was clicked
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the user long presses on a list item, creates a context menu
     * @param menu the menu to inflate and display
     * @param trackIndex index in the track list of the item that was clicked
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;

        // A missing playlist or invalid index leaves the menu empty.
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) {
            return;
        }

        item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track index is stored as the item id and the action as the group id;
            // onContextItemSelected reads both back.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, so devices without a phone radio do not offer
        // it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu and sets up the share and refresh items
     * @param menu the menu that will be displayed
     * @return true if the menu should be displayed, false to prevent display
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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
        // The refresh item is kept so the spinner can be attached to it; a spin requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the activity is ready to load its delayed ads
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before the activity is destroyed, cancels any pending track info request
     */
    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the service reference dropped as the activity
        // goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item from the options menu is selected
     * @param item the menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These defaults feed the fall-through cases: shuffle_mode_off uses SEQUENTIAL and
        // repeat_mode_off uses OFF.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text plus the current URL, then a
            // description of the selected playlist item, then the station name.
            case R.id.share: {
                String trackString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        trackString = title;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackString.length() > 0) {
                            trackString = trackString + " ";
                        }
                        trackString = trackString + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackString = describeTrack(currentItem);
                }
                // use the station name if there is no track text
                if (trackString.length() == 0) {
                    trackString = StationNames.getName(this, stationNameId);
                    trackString = getString(R.string.listening_to, trackString);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // fall through to set shuffle mode...
            case R.id.shuffle_mode_off:
                setPlayMode(shuffleMode, null);
                break;
            // repeat_mode_all falls through to setRepeatMode with ALL_TRACKS only when a playlist
            // exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // fall through to set repeat mode...
                } else {
                    break;
                }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is paused, saves the list position
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved here so they are kept even if the
        // activity is then stopped or destroyed.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a permission request made by this screen
     * @param requestCode code originally supplied to request permission to perform the operation
     * @param permissions array of the originally requested permissions
     * @param grantResults result of the permission request user action
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound type stored with the request; a grant sets the track
        // at pendingTrackIndex as that sound. Both pending fields are cleared afterwards, whatever
        // the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear the permission fields, we've processed both pending permission and result
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called after onStop when the current activity is being redisplayed to the user, always
     * followed by onStart
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synchronised: an EXPANDED status expands again, and a
        // SAVED one reloads the file with the one-day limit of 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107498_PlaylistManager.readStatus(this);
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
     * Notes that the instance is being retained for a configuration change
     * @return the value returned by the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh state
     * @param savedInstanceState bundle for which the activity can save its state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View showView;
        // pendingItem is saved only while a fetch is pending, so onCreate restores null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the open dialog so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            showView = trackInfoView.findViewById(R.id.scrollview);
            if (showView != null) {
                trackInfoScrollY = showView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;

        // The player type preference is read again on every start, so a changed preference applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start; audioBindRequested blocks a second bind before
        // onServiceConnected sets audioBound.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.fenvanix.moscow.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when onStop has cleared them, so no receiver
        // is registered twice.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.moscow.Radio107498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio107498.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls at once if the service is still bound; otherwise
        // onServiceConnected refreshes them.
        refreshPlayback();
    }

    /**
     * Called if the activity is no longer visible to the user, saves the playlist, unbinds
     * services and clears all controls
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio107498_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the cache sync loop between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bound or pending connection is unbound. Both flags are reset, so the next onStart
        // binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink and progress updates stop here; onStart and the service connection restart
        // them.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cached title view and seek bar are dropped; setTrackTitle, refreshPlayback and the
        // Stopped state look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gets the activity title for use with analytics
     * @return the activity title to be used by the analytics module
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107498_activity_title);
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
     * Called when an activity you launched exits; retries setting a sound once the write
     * settings permission was granted
     * @param requestCode code originally supplied to startActivityForResult
     * @param resultCode value returned by the child activity through its setResult
     * @param data an Intent, which can return result data to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings; with access granted the pending
        // sound request resumes, and without it the request is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a confirmation dialog
     * @param message message to display to the user
     * @param listener listener that responds to click events
     * @param cancelListener listener that allows us to intercept the back button
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; the
        // cancel listener covers the back button.
        Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Sets the item as a sound if the storage permission is granted, otherwise requests it
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex index of the track to set
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so the rationale dialog and the permission result can find
        // it later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog comes first and only its OK
            // button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio107498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The sound type doubles as the permission request code, as onRequestPermissionsResult
            // expects.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With the permission already held, the sound is set at once and the pending fields are
        // cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to allow this app to modify the system settings
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex index of the track to set
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; onActivityResult continues with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks whether this app may modify the system settings
     * @return true if the settings can be written
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the current one instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called when the toolbar colors are known, applies them to the playback controls
     * @param primaryDarkColor background color for the controls, -1 if none
     * @param controlColor color for the control icons and text
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int controlColor) {
        // -1 means no swatch color; the controls keep their background but still receive the
        // control color.
        if (primaryDarkColor != -1) {
            this.swatchColor = primaryDarkColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(controlColor);
    }

    private void applyThemeColor(int color) {
        // With -1 the accent comes from the toolbar theme's control color when a toolbar theme is
        // set; otherwise the previous accent, 0xDFFFFFFF at first, is kept.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int textColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarThemeId));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = color;
        }
        // The toolbar tint starts as the accent and is replaced by the theme's accent color when a
        // toolbar theme exists, with the accent as its fallback.
        this.toolbarTintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarThemeId), this.accentColor);
        }
        ImageView tintView;
        TextView textView;
        // Play, pause, stop, the track title and the elapsed time are tinted with the accent,
        // SRC_IN keeping each icon's shape.
        tintView = (ImageView) findViewById(R.id.play);
        if (tintView != null) {
            tintView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if (tintView != null) {
            tintView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        tintView = (ImageView) findViewById(R.id.stop);
        if (tintView != null) {
            tintView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that sets the given track as a system sound.
     * @param trackIndex index of the track in the playlist
     * @param soundType RingtoneManager sound type
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Nothing starts unless external storage is mounted; the message names the sound type via
        // soundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be set, and ringtones need telephony; otherwise
                    // SetRingtoneService receives the item, its playlist folder and the sound
                    // type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the text for the given ringtone type
     *
     * @param ringtoneType
     *            ringtone type
     * @return the text representing the given ringtone type
     */
    private String soundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this activity are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private boolean isPlayingThisPlaylist() {
        // True when a bound service holds a playlist that isSameAs the one shown; many control
        // updates depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track if the
     * service is playing the same playlist.
     * @param newPlaylist the newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds the old on-screen playlist, the new one is handed over with the
        // service's playback state. If the service holds another copy of the new playlist, its
        // current track is carried over: the service index is kept when it still points at the
        // service's current item, otherwise that item is looked up in the new list by item, then
        // by URI, so a current track found at position 2 sets index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    // A service holding an unrelated playlist is left untouched.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so row indicators stay correct.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or after the current track was carried
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshSpin() {
        // Without a menu item yet, refreshSpinning records the request so onCreateOptionsMenu can
        // start the spinner; once it is shown the flag is cleared.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing the flag also drops a spin still waiting for the menu to be created.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private void refreshPlayback() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            String elapsedString;
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, which is
                // after onStop or playTrackAt cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (seekPosition != -1) {
                    elapsedString = TimeFormatter.format(seekPosition);
                } else {
                    elapsedString = "0:00";
                }
                setElapsedText(elapsedString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The progress updater starts one second later and reposts itself while
                        // playback continues.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                elapsedString = "0:00";
                setElapsedText(elapsedString);
            }
            boolean wasPlaying = audioService.isPlaying();
            updatePlayPauseButtons(wasPlaying);
        }
    }

    private void setElapsedText(String timeString) {
        // The view is looked up lazily and kept for later calls.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Blinks the elapsed time display, alternating on and off, while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // set or clear this view's visibility flag, alternating on and off
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // blinkOn flips after each tick, so the time is visible on every other tick.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called to update the position of the current track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs about once a second while the service plays; it reposts itself on the seek bar
            // when present, else on the time view, so onStop's removeCallbacks on both views stops
            // it.
            if (audioService != null) {
                String elapsedString;
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        elapsedString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        elapsedString = "0:00";
                    }
                    setElapsedText(elapsedString);
                    if (audioService.isPlaying()) {
                        // periodically update the elapsed text as long as we're still active
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the elapsed text is updated.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        elapsedString = TimeFormatter.format(seekPosition);
                    } else {
                        elapsedString = "0:00";
                    }
                    setElapsedText(elapsedString);
                    if (audioService.isPlaying()) {
                        // periodically update the elapsed text as long as we're still active
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // statusText mirrors the text shown and is saved in onSaveInstanceState to restore the
        // title after recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when requested and the service holds this playlist; otherwise play
        // is shown, so the two buttons are not visible together.
        boolean hasTrack = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // A saved preference wins; without one the playlist's mode, then the service's mode, then
        // SEQUENTIAL is used.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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

    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to the local playlist, the service's playlist and the preference, so
        // playlists built later in onCreate and expandPlaylist pick it up through getPlayMode.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlayMode reads the new value.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service, the local playlist and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the manager a LOAD request with the file name and maxAgeMillis; its answer arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String filename = "Radio107498_playlist.json";
        Intent serviceIntent = new Intent("com.fenvanix.moscow.Radio107498.PlaylistManager.action.LOAD", null, this,
                Radio107498_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenvanix.moscow.Radio107498.PlaylistManager.action.SAVE", null, this,
                Radio107498_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107498_playlist.json");
        // The playlist reaches the manager through its static holder before the SAVE intent is
        // sent, since the intent carries only the file name.
        Radio107498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.fenvanix.moscow.Radio107498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107498_PlaylistManager.class);
        // A playlist with path, modes and id but no tracks is placed in the manager; the resource
        // array ids in the intent supply the tracks, and SAVE_AFTER_EXPANDING writes the result to
        // the file loadPlaylist reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107498/radio_playlist_480849_504518_107498";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107498_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107498_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107498_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107498_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107498_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107498_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR broadcast arrives.
        startRefreshSpin();
    }

    /**
     * Sets the playlist on the list adapter, restores the list position and starts auto-play
     * if requested.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107498));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the index stored by saveListIndex, or 0 when none is stored.
            int firstindex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstindex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play runs once, here or in onServiceConnected, whichever first has both
            // playlist and service: a requested track, or track 0 on a first start, plays only if
            // the service is stopped or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && same == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart == false) {
                return;
            } else {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && same == false)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Saves the list position and player state to shared preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // -1, meaning no fully visible row, is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        // The playback state and current index are stored with the scroll position
                        // in the activity's own preferences.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Returns the SharedPreferences object used to store the playlist and repeat modes
     * @return SharedPreferences object shared by the audio activities
     */
    private SharedPreferences getPrefs() {
        // Opened by name, so every screen using this name shares the shuffle and repeat
        // preferences.
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    private static String getAnalyticsEvent() {
        // Yields radio_event: "Radio".toLowerCase() gives radio, then _event is appended.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Selects the given track and asks the audio service to play it.
     * @param idx track position in the list to start
     */
    private void playTrackAt(final int idx) {
        if (playlist != null) {
            // The index is set on the playlist before the adapter is asked for the item; an index
            // with no item, or no service, stops here.
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(idx) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist, so starting a track takes over from any other
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", idx);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlayback reload the title from the
            // service.
            trackTitleView = null;
            // If not bound, the same play intent is also used to bind; onServiceConnected then
            // refreshes the controls.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    /**
     * Invoked by the system after binding with the audio service, this is where we update the UI
     * to show the correct metadata and playback state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the service is connected, refreshes the current status of the UI and
         * hands the playlist to the service.
         * @param name name of the component that was connected to
         * @param service Binder with a reference to the connected service
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which stays in audioService until
            // onDestroy.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            refreshPlayback();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // An empty service receives the on-screen playlist; a service holding the same
            // playlist supplies its own instance, which replaces the local one so both share index
            // and state.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(current)) {
                    playlist = current;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // After binding, auto-play runs only when the service is stopped, or paused on
                // another playlist, as in refreshList.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Both flags are cleared after binding, so refreshList does not auto-play a second
                // time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        /**
         * Called when the service was disconnected unexpectedly, clears the bound flag
         * @param name name of the component that was disconnected
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the audio cache service, selects the cache files once connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the service is connected.
         * @param name name of the component that was connected to
         * @param service Binder with a reference to the connected service
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The shared cache file is selected, then this screen's cache file is loaded and
            // merged into it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio107498_cache.dat");
        }

        /**
         * Called when the service was disconnected unexpectedly
         * @param name name of the component that was disconnected
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRequest is dropped together with the connection.
            cacheRequest = null;
        }
    };
}
