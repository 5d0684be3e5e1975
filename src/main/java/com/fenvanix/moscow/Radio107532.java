/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService to play it, updating
 * the title, time, seek bar and play/pause buttons from the service's local broadcasts. The
 * playlist comes from a playlist manager service or is built directly from resource arrays. Load,
 * expand and save requests go out as intents, and the result is read back from the manager's
 * shared current-playlist slot when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
 * onStart binds the service and registers three receivers, and onStop undoes both. The connection
 * callback gives the local playlist to the service and may auto-play. Context-menu actions set
 * ringtones after permission checks, share text, show a track-info dialog and manage cached
 * downloads, and PrefetchTask reconciles cache entries with files on disk.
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
 * The activity is its own click listener for the play, pause and stop buttons. PlaylistAdapter
 * calls back into it for row clicks through onItemClick and for row context menus through
 * onCreateItemContextMenu, so the adapter must be built with this activity as both listeners.
 */
public class Radio107532 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //  Constants
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The request codes are passed to requestPermissions, come back in onRequestPermissionsResult,
     * and are mapped there to a RingtoneManager type. While the system write-settings screen is
     * open, they also wait in pendingRequestCode.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it so it can
     * resume the ringtone request stored in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs. 3 is the indeterminate progress dialog shown while information
     * is fetched. 2 is the information dialog, which onCreateDialog inflates and onPrepareDialog
     * fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO2_LOADING_ID = 3;

    // Variables
    private static boolean initialized = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames' default id. The share
     * actions use it to build fallback text when no track can be described.
     */
    int stationNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingItemIndex record which ringtone action and which playlist row
     * are waiting on a confirm dialog, the settings screen or the permission prompt; -1 means
     * nothing is waiting. The dialogs' cancel paths and onRequestPermissionsResult put both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The playlist shown in the list. A manager broadcast replaces it with a newly loaded or
     * expanded playlist, and onServiceConnected may swap it for the service's own instance when
     * isSameAs says both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
     * so nearly all playback code checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheLoader;
    private PrefetchTask prefetchTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the existing
     * toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and their text; applyThemeColors overwrites it with the toolbar
     * theme's control color or with the swatch text color.
     */
    private int themeColorValue = 0xDFFFFFFF;
    /**
     * applyThemeColors derives it from themeColorValue through ThemeUtils.getAccentColor when the
     * toolbar theme attribute resolves; otherwise it equals themeColorValue.
     */
    private int toolbarTint = 0xDFFFFFFF;                           // themeColorValue to use for toolbar tinting

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The three sound flags start false; canShare and
     * showShareAction start true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Constructed with the looper of the thread that creates the activity, which is the main
     * thread. Runnables posted from callbacks therefore touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation at the end of onCreate; -1 means the display was
     * not available.
     */
    private int rotation = -1;
    //   menu option items
    private MenuItem refreshMenuItem;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem.
     * It is set when the playlist is expandable and survives recreation through the saved instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. onStop saves
     * the playlist only in this case, and onRestart re-expands or reloads only in this case.
     */
    private boolean playlistExpandable;

    // Dialog variables (needed to preserve state on screen orientation change)
    /* package */ boolean showingTrackInfo;
    /**
     * The inflated info layout, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingTrack;
    /* package */ TrackInfoTask pendingTask;
    /* package */ volatile String lastBadHtml;
    /**
     * Records that the refresh spinner should be running while no menu item exists yet to show it.
     * onCreateOptionsMenu applies it once it finds the item, and the value is saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * The last text given to setTitleText, kept even when no title view exists. The Stopped and
     * now-playing branches of AudioServiceReceiver compare against it, and onCreate restores it
     * after recreation.
     */
    private String statusText;

    /**
     * autoPlayPending asks for row 0 to start once both the playlist and the service are
     * available. autoPlayTrack, read from the AutoPlayTrack extra with -1 meaning none, asks for a
     * particular row and takes priority over it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * A preference saved under PLAYLIST_MODE wins. Without one, the mode comes from the local
     * playlist if there is one, otherwise from the service, otherwise SEQUENTIAL. The stored text
     * must be a ShuffleMode constant name, because valueOf throws IllegalArgumentException for any
     * other name.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Views are looked up lazily with findViewById and cached here. onStop clears titleView and
     * seekBar so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Lower-cases the type name and appends the suffix, so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Format a track title description
     * @param item the AudioItem to describe
     * @return description
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A linked item
        // then gets a space and its URL. With no title the URL alone is used. A non-empty result
        // passes through R.string.listening_to; an empty one is returned as is.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = albumYear != null && albumYear.length() > 0;
                // Only the details that are non-empty go inside the parentheses, in the order
                // artist, album, year. For example, album "B" and year "2001" with no artist give
                // "Song (B, 2001)", and a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses, separated by commas
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artistName;
                        if (hasAlbum) {
                            details = details + ", " + albumName;
                        }
                        if (hasYear) {
                            details = details + ", " + albumYear;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + albumName;
                        if (hasYear) {
                            details = details + ", " + albumYear;
                        }
                    }
                    else if (hasYear) {
                        details = details + albumYear;
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    // The title is non-empty in this branch, so the URL always follows after a
                    // single space, e.g. "Song (A) http-url".
                    description = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    description = title;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // Callers treat an empty result as nothing to describe and then fall back to the station
        // name, so an empty input must stay empty rather than be wrapped in the format string.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    // set the Ringtone
    private void requestRingtonePermission(int permissionRequest, int itemIndex) {
        // The request is stored before any dialog appears, because the rationale dialog's listener
        // and onRequestPermissionsResult read it back later, after this method has returned.
        pendingRequestCode = permissionRequest;
        pendingItemIndex = itemIndex;
        int storagePermission;
        storagePermission = ContextCompat.checkSelfPermission(Radio107532.this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        // Storage permission is not yet granted. If the system says a rationale should be shown,
        // the confirm dialog asks first and only its OK button leads to the system request.
        // Otherwise the system request is made at once with the caller's code.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio107532.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the result returns under
                                // the code saved when the request began and
                                // onRequestPermissionsResult can map it to a ringtone type.
                                ActivityCompat.requestPermissions(Radio107532.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                // Cancel or any other button clears the pending state, so a later
                                // permission result or settings return cannot apply the action to
                                // a row the user abandoned.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okButtonListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio107532.this, new String[]{"android.permission."
                        + "WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        }
        else {
            // Permission is already held: the request code is mapped directly to its
            // RingtoneManager type and acted on now, then the pending state is cleared because no
            // callback will follow.
            switch (permissionRequest) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // playListManager.load
     private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager's LOAD action for the saved JSON file and passes
        // maxAgeMillis as the file's maximum age. onCreate passes one day, or 0 while a track-info
        // dialog is showing or pending, and onRestart passes one day. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.fenvanix.moscow.Radio107532.PlaylistManager.action.LOAD", null,
                Radio107532.this, Radio107532_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107532_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //  TrackInfo
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The lookup counts as finished here, so the pending task and track are cleared and
        // onSaveInstanceState no longer records a track as being fetched. The dialog work is
        // posted to the handler so it runs on the main thread whatever thread delivers the result.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed rather than dismissed, so the managed dialog
                    // is discarded and onCreateDialog builds a fresh one the next time it is
                    // requested.
                    removeDialog(DIALOG_TRACK_INFO2_LOADING_ID);
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Without stream info only the item title is shown. With it, a non-empty
                    // song title goes under the item title after two line separators, e.g.
                    // "Station\n\nNow Song". Online status, listener counts and bitrate fill the
                    // extra section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title
                                + separator + separator + info.getSongTitle() : item.title;
                        shoutcast = getString(
                                (info.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Every dialog field is reset together so nothing from a previously shown
                    // track carries over. The description comes from the playlist item itself, and
                    // the saved scroll position returns to the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog and calls onPrepareDialog, which copies
                    // these fields into the inflated view; the fields must therefore be set before
                    // this call.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Methods
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // The mode goes to the local playlist and separately to the service's playlist, which may
        // be a different object, then is saved under PLAYLIST_MODE where getPlaylistShuffleMode
        // looks first. Passing null or empty toastText changes the mode silently, as the options
        // menu does.
        Playlist targetPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            targetPlaylist = audioService.getPlaylist();
        }
        if (targetPlaylist != null) {
            targetPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is already on disk when this method
                // returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like setPlaylistMode for repeat mode, but sets the service's mode through
     * audioService.setRepeatMode and stores the name under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the button argument, so
     * callers must treat any non-positive button as a refusal. Dismissing with Back or an outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okButtonListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Playing is shown only when the caller says so and the service is using this activity's
     * playlist. For example, a service playing some other playlist still leaves the play button
     * visible here. When both buttons exist, exactly one of play and pause is visible.
     */
    private void updateControls(boolean playing) {
        if (!playing || !isPlaybackActive()) {
            playing = false;
        }

        // Update the state of the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that is not the one whose last stream-info lookup came back empty.
     * onPrepareDialog uses it to skip a new network fetch for such a URL.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings. OK opens the system screen for this
     * package under REQUEST_WRITE_SETTINGS, and onActivityResult then resumes the stored request
     * if permission was granted meanwhile. Any other button, or cancelling, drops the request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int itemIndex) {
        pendingRequestCode = permissionRequest;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okButtonListener,
                cancelListener);
    }

    // Makes the service use the newly loaded playlist, keeping the current track if it is still there
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the current one, index work is
                // needed. A service playlist that is also not the same as the new one makes the
                // method return without changing the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's recorded index is kept only while it still points at the item
                    // being played. Otherwise the playing item is searched for in the new
                    // playlist, first with indexOf and then by its URL; -1 means it was not found,
                    // or nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so replacing the
                // playlist does not make a playing service look stopped to the UI.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text, then on each call
     * its text is replaced and it is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio107532.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //  applyThemeColors():
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch color. The control color then comes from the toolbar theme attribute
        // when it resolves, and otherwise themeColorValue keeps its previous value. toolbarTint is
        // derived afterwards from the theme and that color. The play, pause and stop images use
        // SRC_IN, which keeps each icon's shape and replaces its colors; the title and time text
        // take the same color.
        int color;
        if (swatchColor == -1) {                //  No swatch color provided
            int attr = ThemeUtils.getThemeResId(Radio107532.this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(Radio107532.this, attr));
                themeColorValue = color;
            }
        } else {
            themeColorValue = swatchColor;
        }
        toolbarTint = themeColorValue;
        int attr = ThemeUtils.getThemeResId(Radio107532.this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(Radio107532.this, attr),
                    themeColorValue);
        }
        // Apply tint to the controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColorValue);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColorValue);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist present, a valid index,
     * an item that is not a live stream, and a telephony-capable device for the ringtone type.
     * Each failure shows a long toast naming the reason. On success SetRingtoneService receives
     * the item, the playlist folder and the type, and SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Check if storage is ready
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio107532.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio107532.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio107532.this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio107532.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio107532.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Radio107532.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the track's current seek time display
     * @param timeText new time text
     */
    private void setTimeText(String timeText) {
        // Looked up lazily. If the layout has no time view, it stays null and time updates are
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current, gives the service the whole playlist with auto-start off, and
     * starts it with the play action and TRACK_INDEX. The local current index moves even when the
     * adapter cannot return an item for the row, but in that case nothing is sent to the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Start playing the new track
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio107532.this,
                        audioService.getClass());
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi write the now-playing
                // text again, because it sets the title only when titleView is null.
                titleView = null;
                // If the service is not bound yet, binding follows and onServiceConnected
                // refreshes the UI. If it is already bound, no connection callback will come, so
                // the refresh happens now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {

                    // Service is already started, so we have to do stuff ourself
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Set the player title
     * @param text new title text
     */
    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so later comparisons and saved
        // state still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // getRingtoneTypeName(type)
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps one of the three RingtoneManager types to its display string. Any other value
        // throws IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION
        // or TYPE_RINGTONE.
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Implement AndromoActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107532_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // End implement AndromoActivity

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, and onContextItemSelected reads
     * both back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The
     * ringtone entry also requires telephony. An invalid index adds nothing, so the menu stays
     * empty.
     */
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
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds a playlist description with the current shuffle mode, repeat off and this class's
     * name as id, and publishes it through setCurrentPlaylist before starting the manager. The
     * manager receives the four resource array ids and the file to save to. The spinner starts now
     * and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107532.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107532_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio107532.this);
        expander.path = "Radio107532/radio_playlist_480849_504518_107532";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio107532_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107532_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107532_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107532_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107532_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107532_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call; later calls only hand it the new playlist. The
     * scroll position saved by savePlaylistState is restored, with 0 as default. Auto-play
     * follows: a requested row beats autoPlayPending, and playback starts only if the service is
     * stopped, or paused on another playlist. Without a service or playlist the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio107532.this, Radio107532.this,
                    playlist, R.layout.audio_list_row_radio107532));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Position list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }

        // Auto-start playing first track
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean mine = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !mine)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean mine = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !mine)) {
                        playTrack(0);
                    }
                }
                else {
                    // Nothing is requested, so the method returns; autoPlayPending is already
                    // false on this path.
                    return;
                }
                // Reached after either request, so the pending auto-play is consumed once a
                // service was present, even when its state prevented playback from starting.
                autoPlayPending = false;
            }
        }
    }


    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and the current index, in this activity's private preferences. refreshPlaylistView
     * reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0; // No valid position found, so use 1st position
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // playerConnection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // The service instance is taken from the binder's serviceRef. refreshPlaybackUi then
            // does nothing unless the service is already using this activity's playlist.
            audioService = (AudioService) ((ServiceBinder)iservice).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist makes the time display start blinking at once,
                // matching what a Paused broadcast would do.
                if (isPlaybackActive() &&
                        (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Paused) ) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist targetPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with this one. If the service
                // already holds the same playlist, this activity adopts the service's instance and
                // points the adapter at it, so both share one current index and state. A different
                // playlist in the service is left alone.
                if ((targetPlaylist == null) || (targetPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(targetPlaylist)) {
                        playlist = targetPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(targetPlaylist);
                        }
                    }
                }
                // Auto-start playing first track
                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific row takes priority over the row-0 request. Both flags are cleared
                // whether or not the service state allowed playback to start.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * On connect, selectFile is called with the shared cache data file and loadAndMerge with this
     * activity's own cache file. Disconnecting clears the bound flag and the cacheLoader
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)iservice).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107532_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };


    // Play/Pause UI
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each blinker tick applies blinkVisible to the time view and then flips it, so the view
     * alternates between visible and invisible. Wherever the blinker is stopped, the view is also
     * set back to VISIBLE, since the last tick may have left it hidden.
     */
    private boolean blinkVisible = false;

    // progress
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position, where -1 means unknown and shows "0:00". While the
            // service is playing, the runnable reposts itself every 1000 ms on the seek bar if one
            // exists, otherwise on the time view, so the chain ends by itself when playback stops.
            // onStop removes it from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // isPlaybackActive
    private boolean isPlaybackActive() {
        // True only when both objects exist and the service is using this activity's playlist.
        // Broadcast handling and control updates are skipped otherwise.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // canWriteSettings()
    private boolean canWriteSettings() {
        // Before API level 23 (Build.VERSION_CODES.M) there is no runtime check for this, so
        // writing is assumed to be allowed.
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    // hasTelephony:  checks if there is a telephony network, for the sake of
    // deciding whether to enable or disable the "Set as ringtone" menu option
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE makes
        // this false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh item exists, its action view becomes an indeterminate progress layout at
     * once. Otherwise progressRunning records the request so onCreateOptionsMenu can apply it once
     * the item is found.
     */
    private void showRefreshAction() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startLater = false;
        }

        progressRunning = startLater;
    }

    /**
     * Restores the refresh item's normal look and cancels any deferred start recorded in
     * progressRunning.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Acts only while this playlist is the active one. When the service has a track, it sets the
     * title if the title view was cleared, shows the position, and starts the one-second progress
     * chain if playing. Without a track the time reads "0:00". The play and pause buttons are
     * updated in both cases.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }

    /**
     * The current playlist is published through the manager's shared slot before the SAVE action
     * starts, so the manager writes this object to the JSON file. The PLAYLIST_SAVED broadcast
     * that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107532.PlaylistManager.action.SAVE", null,
                Radio107532.this, Radio107532_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107532_playlist.json");
        Radio107532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for null or for any other name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time display and
                    // zeroed progress before any audio position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless statusText is null or already shows the
                        // no_track text.
                        if ((statusText != null) &&
                               !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused switches to the play button and starts the blinking time display;
                    // Playing and Preparing stop it again.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is rebound after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent, which shows "0:00".
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text arriving over an existing
                // title, such as an error message, keeps that title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string
                            .no_track))) {
                    text = statusText;
                }
                setTitleText(text);
            } else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // The error text becomes the title and statusText. A later now-playing broadcast
                // that arrives while the service is stopped keeps it in place instead of
                // overwriting it.
                String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, a playlist that could not be loaded triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the old local one, meaning the service should follow to the
                // new playlist.
                boolean isBoundToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF and shuffle mode restored from preferences, whatever
                // modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio107532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (isBoundToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if ( isPlaybackActive() &&
                                (audioService.getPlaybackState()
                                        == AudioService.PlaybackState.Paused) ) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the resource
                // arrays; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isBoundToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio107532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isBoundToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared slot holds no playlist, so the spinner always stops
                // after an expansion broadcast.
                hideRefreshAction();
            } else if ("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr = intent.getStringExtra(
                        "com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error needs the spinner stopped; load and save errors change nothing on
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts from its current index, or 0 without a
     * playlist. Pause and stop only send the service's actions. Previous and next go to the
     * service only while this playlist is active; otherwise they move the local current index and
     * redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio107532.this,
                        audioService.getClass());
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Radio107532.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio107532.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio107532.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio107532.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, Radio107532.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio107532.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistShuffleMode, and shows the matching toast.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a
            // null mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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

    /**
     * The item id is the playlist row and the group id the action, as set in
     * onCreateItemContextMenu. An item id of -1 and any unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and opens the loading dialog. onPrepareDialog starts the actual fetch,
        // and pendingTrack lets the request survive recreation through the saved instance state.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_TRACK_INFO2_LOADING_ID);
                }
            }
            return true;
        }
        // Each sound type follows two steps: without permission to write system settings the
        // settings screen comes first, then the storage permission request, then setRingtone.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
                    }
                }
                return true;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                    }
                }
                return true;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemIndex);
                    }
                }
                return true;

            // Shares describeItem's text for the row, or the listening_to text with the station
            // name when the row has nothing to describe.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(Radio107532.this, stationNameId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio107532.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio107532.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Builds a PendingIntent that plays the row with this playlist's id, the manager's
            // action prefix, the title and a nested PendingIntent that reloads the playlist file.
            // The row's URL is then downloaded with that intent as the autoplay callback, through
            // the bound cache service or a DOWNLOAD intent. Downloadable, non-stream items only.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched to an earlier PendingIntent built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null,
                                Radio107532.this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107532_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio107532_PlaylistManager.createLoadIntent(Radio107532.this,
                                "Radio107532_playlist.json");
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio107532.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(Radio107532.this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(Radio107532.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Downloads without autoplay, through the bound cache service when there is one, or
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                return true;

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;

            // Both groups play the row the same way as a row click.
            case 14:
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop in group 17, act only when the row is the current one in this
            // activity's active playlist; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio107532.this,
                            audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio107532.this,
                            audioService.getClass()));
                }
                return true;

            case 18:
                // Resetting the stored position of the playing track rewinds playback first.
                // Without a cache service nothing changes for other tracks.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file through the bound cache service, or otherwise through a
            // DELETE intent to AudioCacheService.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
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
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * After the settings screen returns, the stored action continues with the storage permission
     * step if writing is now allowed. Otherwise the stored action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    // onCreate *******************************************************************************************
    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The LocalBroadcastManager is fetched first, because onStart registers every receiver
        // through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Radio107532.this);
        setToolbarTitle(R.string.Radio107532_activity_title);

        // The control bar layout is inflated into the stub. NO_ID keeps the ids defined in that
        // layout, so the lookups for R.id.play, pause and stop below find the inflated controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio107532.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio107532.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio107532.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio107532.this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so an id already set is kept.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(Radio107532.this);
        }

        // Restores the dialog fields, status text and spinner flags written by
        // onSaveInstanceState; the key names must match the ones used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play applies only to a fresh start. A recreated activity gets -1 and false, and
            // a launch from the notification does not auto-play row 0, though it still honours an
            // AutoPlayTrack extra.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Load the playlist
        if (!Radio107532_PlaylistManager.isLoadingOrExpanding(Radio107532.this)) {
            // If the manager is already loading or expanding, its broadcast will deliver the
            // playlist later. Otherwise an expandable playlist is loaded from its saved file, and
            // a plain one is built from the resource arrays at once and shown.
            playlistExpandable = Playlist.isExpandable(Radio107532.this,
                    R.array.Radio107532_track_types, R.array.Radio107532_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist if it hasn't been saved recently
                long maxAgeMillis = !showingTrackInfo && (pendingTrack == null) ? 24 * 3600 * 1000 : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio107532.this);
                expander.path = "Radio107532/radio_playlist_480849_504518_107532";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Radio107532.this,
                        R.array.Radio107532_track_files,
                        R.array.Radio107532_track_titles,
                        R.array.Radio107532_track_descriptions,
                        R.array.Radio107532_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh start while the manager is busy has no saved state, so expandability is
            // worked out here. The spinner is shown only if an expansion is the work in progress.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(Radio107532.this,
                        R.array.Radio107532_track_types, R.array.Radio107532_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio107532_PlaylistManager.isExpanding(Radio107532.this)) {
                showRefreshAction();
            }
        }

        // Volume Stream control (changes the outgoing volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Call AdHelper for ad support
        AdHelper.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Figure out what orientation device is running
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the theme's control color until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }
    // onCreateOptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when showShareAction is set and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
        // deferred by showRefreshAction is applied to it here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu to finish the setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Re-call AdHelper for ad support
        AdHelper.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task, drops the pending track and releases the service reference
     * before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; unhandled items, and repeat items when there is no playlist,
     * go to the superclass. The shuffle items change the mode but leave handled false, so they
     * also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio107532.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can restore it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Prefers the service's now-playing text, wrapped by listening_to, followed by a space
            // and the current item's URL when it has one. Without a service track it describes the
            // playlist's current item, and when the text is still empty it uses the station name.
            case R.id.share:
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                            }
                        trackText = trackText + audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = describeItem(audioItem);
                }
                if (trackText.length() == 0) {
                    String stationName = StationNames.getName(Radio107532.this, stationNameId);
                    trackText = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio107532.this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved on each pause, so they are current even if the
     * activity never reaches onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds each managed dialog only once; later showDialog calls reuse it until removeDialog
     * discards it. Unknown ids fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO2_LOADING_ID:
                ProgressDialog progressDialog = new ProgressDialog(Radio107532.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog aborts the lookup only while a task is
                        // still running. The dialog is removed so the next request builds it
                        // fresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO2_LOADING_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(Radio107532.this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(Radio107532.this)).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog's scroll position.
                                showingTrackInfo = false;;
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
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, so each time the loading dialog is shown a fresh lookup starts,
     * and the info dialog is refilled from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO2_LOADING_ID:
                    final AudioItem audioItem = pendingTrack;
                    if (audioItem != null) {
                        // Live streams fetch stream info unless the same URL last came back empty,
                        // in which case the dialog shows at once with the title only. A null or
                        // empty result records the URL in lastBadHtml; any other result clears it.
                        if (audioItem.type.isLiveStream()) {
                            if (isNewHtml(audioItem.url)) {
                                pendingTrack = audioItem;
                                StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(TrackInfo2 trackInfo) {
                                        showTrackInfo(audioItem, trackInfo);
                                        if ((trackInfo == null) ||
                                                (trackInfo == TrackInfo2.empty())) {
                                            lastBadHtml = audioItem.url;
                                        }
                                        else {
                                            lastBadHtml = null;
                                        }
                                    }
                                };

                                StreamInfoTask task = new StreamInfoTask(callback);
                                pendingTask = task;
                                task.execute(new String[]{audioItem.url});
                            }
                            else {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        }
                        else {
                            // Other items get track information from the asset itself or from the
                            // remote URL. The callback clears pendingTrack and passes the result
                            // to Radio107532InfoCallback for display.
                            pendingTrack = audioItem;
                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    pendingTrack = null;
                                    new Radio107532InfoCallback(Radio107532.this, audioItem).onTrackInfo(trackInfo);
                                }
                            };
                            // Asset paths get the folder in front when it is set, e.g. folder
                            // "radio" and url "a.mp3" give "radio/a.mp3".
                            if (audioItem.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(callback);
                                pendingTask = task;
                                try {
                                    String filename = audioItem.url;
                                    String folder = (playlist != null) ? playlist.folder : null;
                                    if ((folder != null) && !"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    task.execute(new AssetFileDescriptor[]{afd});
                                }
                                catch (IOException e) {
                                    // A failed asset open clears the pending state, then removes
                                    // the loading dialog on the main thread and shows a toast
                                    // naming the track.
                                    e.printStackTrace();
                                    pendingTask = null;
                                    pendingTrack = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO2_LOADING_ID);
                                                Toast.makeText(Radio107532.this,
                                                    getString(R.string.track_info_unable_to_get,
                                                        audioItem.title), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } else {

                                RemoteInfoTask taskR = new RemoteInfoTask(callback);
                                pendingTask = taskR;
                                taskR.execute(new String[]{audioItem.url});
                            }
                        }
                    }
                    else {
                        // No pending track
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO2_LOADING_ID);
                                }
                            });
                        }
                    }
                break;

            case DIALOG_TRACK_INFO_ID:
                // Each section's heading, divider and text are shown only when its value is
                // non-empty. Artist, album and year are blank after showTrackInfo, so those rows stay
                // hidden for streams.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleString = ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(titleString);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out;
                            // it restores the position saved across recreation, or the top after
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
        }
    }

    /**
     * Only for expandable playlists, the manager's stored status decides what happens: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107532_PlaylistManager.readStatus(Radio107532.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A grant runs setRingtone for the stored row with the type matching the request code. A
     * denial, or an empty result from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Writes the keys onCreate reads back. pendingTrack is saved only while a lookup is pending,
     * and its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key string must match the one onCreate reads exactly.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog is showing.
        // Otherwise the key is not written, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
    // onStart


    @Override
    protected void onStart() {
        // The player type is read from preferences on every start.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START action intent and BIND_AUTO_CREATE; onServiceConnected finishes the
        // setup. The two flags keep a second onStart from binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, Radio107532.this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so the pairs stay balanced. The closing
        // refreshPlaybackUi does nothing until a service reference exists.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107532.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }
    // End on Start

    @Override
    protected void onStop() {
        // Saving uses the manager's current state, so a save or expansion already in progress is
        // not started a second time.
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio107532_PlaylistManager.isSavingOrExpanding(Radio107532.this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets doInBackground's isCancelled checks end its loops
        // early, and onPostExecute then skips the redraw.
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // A completed or still-connecting bind is undone. serviceBinding is reset too, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The blink and progress updates stop here; the service connection restarts them.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing these makes the next start look them up again and rewrite the title through
        // refreshPlaybackUi.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // onToolbarSwatchReady
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color. A real swatch colors the control bar background, and the
        // swatch's text color, or -1, is passed to applyThemeColors, where -1 means use the
        // theme's color instead.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            if (toolbarColor != -1) {
                LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null) {
                    controls.setBackgroundColor(toolbarColor);
                }
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Background pass that reconciles each tracked cache entry with its file on disk and with
     * current playback, returning true when anything changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, because doInBackground reads through it.
     */
    final class PrefetchTask extends AsyncTask<Object, Void, Boolean> {
        Radio107532 activity;

        @Override
        protected void onCancelled() {
        }
        // onPostExecute: if we changed the cache status in doInBackground, refresh the adapter to
        // update each list item's appearance
        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and reported a change.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null)  {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean updated = false;
            // Needs both a playlist and the bound cache service. Without a service only the file
            // checks run.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean doStreams = CachePolicy.isCacheAvailable();
                boolean doDownloads = CachePolicy.isDownloadAllowed();
                int count;
                AudioItem current = null;
                boolean isCurrent = false;

                if (activity.audioService != null) {
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, current is an empty item, so no row
                    // counts as the one playing.
                    current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked available loses that flag when stream caching is
                                // off, its file name is missing or blank, or the file no longer
                                // exists.
                                if (cacheItem.available) {
                                    boolean finished = (!doStreams || (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                            (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists()));
                                    if (finished) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean finished = (doStreams && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (finished) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Queued entries start downloading when downloads are allowed and
                                // the item is a downloadable non-stream. A PLAYING or STREAMING
                                // mark on a row that is not the current one becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (doDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row is then marked STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused. This happens even when
                            // the row has no cache entry yet.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the availability and DOWNLOADED checks run; no
                    // download starts and no playback marks change.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean canceled = (doStreams && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (!canceled) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean complete = (doStreams && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (complete) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxes the flag for onPostExecute, which redraws only when it is true.
            return new Boolean(updated);
        }
    }

}
