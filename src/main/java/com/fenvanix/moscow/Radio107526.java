/*
 * Shows one radio playlist in a RecyclerView, drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents, and mirrors the service's state from local broadcasts
 * into the control bar. The playlist comes either straight from resource arrays in onCreate or
 * from Radio107526_PlaylistManager. The manager is asked to LOAD a saved JSON file, falls back to
 * EXPAND on PLAYLIST_NOT_LOADED, and reports back through PlaylistManagerReceiver; each new
 * playlist then passes through syncPlaylistWithService and refreshPlaylistView. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds, unregisters and stops the
 * timers. Setting a track as a sound chains requestWriteSettingsPermission, onActivityResult,
 * requestRingtonePermission and onRequestPermissionsResult, carrying the pending request in two
 * fields.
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
 * Receives clicks from the play, pause and stop buttons wired in onCreate, and row clicks and
 * context-menu creation from the PlaylistAdapter built in refreshPlaylistView, which gets this
 * activity among its constructor arguments.
 */
public class Radio107526 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not resolved yet. onCreate() looks it up through StationNames.
     */
    int stationNameResId = -1;

    /**
     * Background color of the controls bar, taken from the toolbar swatch's muted color in
     * onToolbarSwatchReady; it stays 0 until a swatch other than -1 arrives.
     */
    private int controlsColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and it is compared with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected; null until the first
     * connection and set back to null in onDestroy, while onServiceDisconnected leaves it in
     * place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The three receivers are non-null exactly while registered with localBroadcastManager:
     * onStart creates and registers each one that is null, and onStop unregisters and clears it,
     * so a second onStart does not register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Menu item that carries the indeterminate progress spinner; null before onCreateOptionsMenu
     * runs or when the refresh entry was removed, in which case updateRefreshOption records the
     * request in refreshSpinnerPending instead.
     */
    private MenuItem refreshItem;

    private Playlist playlist;

    /**
     * Pending sound request: permissionRequestCode is 1, 2 or 3 for ringtone, notification or
     * alarm (see the switch in requestRingtonePermission) and permissionRequestType holds the
     * track index; -1 in both means nothing is pending. They survive the round trip through the
     * settings screen and the permission dialog and are reset when the flow ends or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for the play, pause, stop and text views and the derived accent color; both keep these
     * initial values until applyThemeColors replaces them.
     */
    private int controlColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;

    private static boolean firstRun = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
     * and onPrepareDialog run on the UI thread even when their caller is a task callback.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * serviceBinding goes true when bindService is called and serviceBound when onServiceConnected
     * fires. onStop unbinds when either is set, so a bind still in progress is released too, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track-info dialog state. The dialog's text is kept in these fields rather than read back
     * from the view, so onSaveInstanceState can store it and onPrepareDialog can refill a
     * recreated dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable so that onCreate treats
     * the next start as a recreation, and it is cleared when a result arrives or the lookup is
     * cancelled.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose lookup returned no info; onPrepareDialog skips a new
     * lookup for that URL and shows empty info at once. Volatile because it is written from the
     * stream task's result listener.
     */
    volatile String lastBadHtml;
    /**
     * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu applies
     * it, and it is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh menu entry stays; it is set for expandable playlists, and
     * onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean refreshNeeded;
    /**
     * These flags gate the context menu entries and their handlers; with these initial values only
     * track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * Whether the track arrays need expanding through the playlist manager, decided by
     * Playlist.isExpandable in onCreate; it governs the refresh option, the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Autoplay request from the launching intent: autoPlayTrack is a row index or -1, and
     * autoPlayPending alone asks for row 0. refreshPlaylistView and onServiceConnected each check
     * it, and the first one that sees both a playlist and a service clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Visibility that the next blink tick applies.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private static ParentChecker parentChecker =
            new ParentChecker();

    // toggles the time display while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick applies blinkVisible and then flips it, so the time alternates between
                // shown and hidden; because a tick can leave it hidden, each stop of the blink in
                // this class is followed by setVisibility(VISIBLE).
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" text for an item. A null item, or one with no title and no URL,
     * gives an empty string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses after the title, comma-separated in artist, album,
                // year order: title Song with artist A and year 1999 gives Song (A, 1999); album B
                // and year 1999 without an artist gives Song (B, 1999); year 1999 alone gives Song
                // (1999).
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }

                // With a URL the text becomes the decorated title, one space, then the URL.
                if (item.hasUrl())
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                else
                    text = title;
            }
            else
            {
                // Without a title the URL alone is used; an item with neither leaves text empty,
                // and the method returns "" instead of a listening_to sentence.
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        if (text.length() == 0)
            return "";

        // listening_to is a format string whose one argument receives the assembled text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: stores the request in the pending fields and makes sure
     * external storage can be written before setAsRingtone runs. With the permission already
     * granted it calls setAsRingtone at once; otherwise it asks, after a rationale dialog when the
     * system wants one, and onRequestPermissionsResult finishes the job under the same request
     * code.
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show explanation if needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is passed as the request code so that
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio107526.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio107526.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so a later settings result does not resume it.
                                        Radio107526.this.permissionRequestCode = -1;
                                        Radio107526.this.permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio107526.this.permissionRequestCode = -1;
                                Radio107526.this.permissionRequestType = -1;
                            }
                        });
            }
            else
            {
                // no explanation needed, so request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // already have permission, so just set the ringtone
            // (request codes: 1 ringtone, 2 notification, 3 alarm)
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON playlist, passing the age limit
     * unchanged. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to loadExpandedPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107526.PlaylistManager.action.LOAD", null,
                Radio107526.this, Radio107526_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107526_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a live stream's info. Clearing infoTask and infoItem first ends the pending lookup, so
     * a save after this point stores no item and the progress dialog's cancel listener has no task
     * to cancel. The rest is posted to uiHandler, where the progress dialog (id 3) is removed and
     * the info dialog (id 2) is shown from freshly set fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        infoItem = null;

        if (uiHandler != null)
        {
            final TrackInfo2 results = info;
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio107526.this.removeDialog(3);

                    String info = "";

                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // no data; a null result takes the same branch and shows just the title and
                    // description.
                    if (results != null && results != TrackInfo2.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is appended to the title after two line breaks.
                        if (results.getSongTitle().length() > 0)
                            Radio107526.this.trackInfoTitle = item.title + lineBreak
                                    + lineBreak + results.getSongTitle();
                        else
                            Radio107526.this.trackInfoTitle = item.title;

                        // A non-zero status selects the online text and zero the offline text; the
                        // listener counts, peak, maximum and bitrate follow, each on its own line
                        // joined with the system line separator.
                        String statusText = results.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        info = statusText
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                            results.currentListeners, results.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                        results.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners,
                                            results.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, results.bitrate);
                    }
                    else
                    {
                        Radio107526.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // a live stream fills only the title, the stream lines and the description,
                    // and the dialog opens scrolled to the top.
                    Radio107526.this.trackInfoShoutcast = info;
                    Radio107526.this.trackInfoArtist = "";
                    Radio107526.this.trackInfoAlbum = "";
                    Radio107526.this.trackInfoYear = "";
                    Radio107526.this.trackInfoDescription = item.description;
                    Radio107526.this.trackInfoScrollY = 0;
                    Radio107526.this.showingTrackInfo = true;

                    Radio107526.this.showDialog(2);
                    Radio107526.this.isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Changes the shuffle mode on the activity's playlist and on the service's playlist (the local
     * variable below shadows the field and refers to the service's copy), then stores the mode
     * name under PLAYLIST_MODE, which getPlaylistMode reads before anything else. A null or empty
     * message skips the toast, as the options menu calls do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist playlist = null;

        if (audioService != null)
            playlist = audioService.getPlaylist();

        if (playlist != null)
            playlist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
     * is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its button argument; dismissal
     * by cancelling goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Keeps exactly one of play and pause visible: pause when the argument is true and the service
     * holds this playlist, play otherwise. Each button is looked up again when its cached
     * reference is null.
     */
    private void updatePlayPauseButtons(boolean isCurrentItem)
    {
        boolean playing = isCurrentItem &&
                (Radio107526.this.isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than the last failed stream URL; a null URL gives false,
     * which onPrepareDialog treats like a known failure by showing empty info.
     */
    private boolean isNewBadHtml(String url)
    {
        return  (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when the app may not write system settings: after confirmation
     * it opens the system manage-write-settings screen for this package with request code 50.
     * onActivityResult then rechecks canWriteSettings and, if the right is granted and a request
     * is pending, continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        this.permissionRequestCode = type;
        this.permissionRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                                    startActivityForResult(intent, 50);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Radio107526.this.permissionRequestCode = -1;
                                    Radio107526.this.permissionRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Radio107526.this.permissionRequestCode = -1;
                            Radio107526.this.permissionRequestType = -1;
                        }
                    });
    }

    /**
     * Reuses one Toast so a rapid series of messages replaces the text instead of queueing several
     * toasts; null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves and applies the control tint. An argument of -1 takes the control color from the
     * toolbar theme, keeping the previous value if the theme attribute is missing; any other value
     * is used as is. toolbarColor then comes from ThemeUtils.getAccentColor on the toolbar theme
     * and the control color, or equals the control color when there is no toolbar theme.
     */
    private void applyThemeColors(int controlsColor)
    {
        if (controlsColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.controlColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
            }
        }
        else
            this.controlColor = controlsColor;

        toolbarColor = this.controlColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme),
                    this.controlColor);
        }

        // SRC_IN paints the tint wherever the icon has pixels while keeping their alpha, so the
        // drawables take the tint regardless of their own colors.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.controlColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.controlColor);

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks preconditions in order and stops at the first failure with a long toast: storage
     * mounted, playlist present, index valid with an item found, item not a live stream, and for
     * the ringtone type a phone radio. It then hands the item, the playlist folder and the sound
     * type to SetRingtoneService, whose outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null)
        {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(trackIndex))
                selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null)
            {
                if (selectedItem.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).show();
                    return;
                }

                // setting ringtone only works on a phone, not on (Wi-Fi) tablet
                if (!hasPhoneHardware() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra(
                        "com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                serviceIntent.putExtra(
                        "com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                serviceIntent.putExtra(
                        "com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                startService(serviceIntent);
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up once and keeps it; a missing view makes this a no-op.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Starts a track by index. The activity's playlist index moves first, and a null item from the
     * adapter stops everything after that. Clearing trackTitleView makes the next
     * refreshPlaybackUi write the now-playing text, since that method sets the title only when the
     * cached view is null. If the service is not bound yet, the same play intent is used to bind,
     * and onServiceConnected performs the refresh.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (playlistAdapter != null)
            item = playlistAdapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Wherever this class hands a playlist to the service it also sets playerType to this
            // same value.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                        null, Radio107526.this,
                                        audioService.getClass());
            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
            Radio107526.this.startService(playIntent);
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                Radio107526.this.bindService(playIntent,
                                             audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Records the text in statusText before touching the view, so the status survives recreation
     * even if the view is not there yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only the three types handled.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist with the fixed path through the manager's static slot before
     * starting EXPAND, so the service has it when it runs. The expanded result is saved to the
     * same JSON file and reported as PLAYLIST_EXPANDED or ERROR.
     */
    private void loadExpandedPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107526.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107526_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio107526/radio_playlist_480849_504518_107526";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; the loaded and expanded handlers also reset it to OFF.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlistObj = builder.build();
        Radio107526_PlaylistManager.setCurrentPlaylist(playlistObj);

        // The four track arrays are sent as resource ids, not as their contents.
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107526_track_files);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107526_track_titles);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107526_track_descriptions);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107526_track_types);
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107526_playlist.json");
        expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING
        // reaches hideRefreshOption, or until onStop.
        updateRefreshOption();
    }

    /**
     * Binds the current playlist to the list and then settles any pending autoplay. The first call
     * creates the adapter, and later calls only swap its playlist. The scroll position comes from
     * listIndex in this activity's own preferences, written by savePlaybackState, and is 0 when
     * absent.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                                          playlist, R.layout.audio_list_row_radio107526);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // autoplay
        if (playlist != null && audioService != null)
        {
            // A pending autoplay is consumed exactly once: both flags are cleared whether or not a
            // track was started. Here a track plays only if the service is stopped or is paused
            // on a different playlist, so music already running from this playlist is not
            // restarted.
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingSamePlaylist = playlist.isSameAs(currentPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingSamePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingSamePlaylist = playlist.isSameAs(currentPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingSamePlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat settings; getPreferences in
     * savePlaybackState and refreshPlaylistView is a separate, per-activity file.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Fallback order: stored PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name is converted with Enum.valueOf, so it has to match a ShuffleMode
     * constant exactly.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", null);
            if (mode != null)
                playlistMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row (0 when the layout manager reports -1 because no row is
     * fully visible), plus the playlist's playback state name and current index when a playlist
     * exists. It runs in onPause and before a manual refresh, so the list can return to the same
     * spot.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1)
            first = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", first);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Despite its name, true whenever the service holds a playlist that isSameAs this activity's,
     * paused or stopped included; callers check the playback state separately where it matters.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        Playlist currentPlaylist = audioService.getPlaylist();

        return playlist.isSameAs(currentPlaylist);
    }

    /**
     * Settings.System.canWrite and the write-settings screen exist from API 23; older versions
     * grant the right at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
                return false;
            else
                return true;
        }
        // only needed for API >= 23
        return true;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE, such as Wi-Fi-only tablets, count as having no phone;
     * this gates the ringtone menu entry and the ringtone type in setAsRingtone.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE)
                return true;
            else
                return false;
        }
        else
        {
            // unlikely to happen, but if TelephonyManager is null,
            // we can ignore the test
            return true;
        }
    }

    // syncs a newly loaded playlist with the one held by the audio service
    private void syncPlaylistWithService(Playlist loadedPlaylist)
    {
        // Hands the loaded playlist to the service after carrying over position and state. If the
        // service's playlist does not match the activity's field (callers have just set that field
        // to the loaded one) but isSameAs the loaded one, the service's current track is located
        // in the loaded list. The loaded copy then takes the service's playback state before
        // replacing the service's playlist. A service playlist that neither matches nor isSameAs
        // causes an early return that leaves the service untouched.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.prepare();

                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(loadedPlaylist))
                        return;

                    // remap the index from the service if it no longer points
                    // to the track the service is playing
                    int serviceIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but item 4 is no longer the track it is
                    // playing, so its current item is searched in the loaded list by item and then
                    // by URL. Found at 7, the loaded list's index becomes 7; found nowhere, -1
                    // fails isValidIndex and the loaded list keeps its own index.
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(serviceIndex),
                                                audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            int index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.url);

                            serviceIndex = index;
                        }
                        else
                            serviceIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(serviceIndex))
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                }

                // synchronize playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connect it refreshes the controls, resumes the pause blink, and reconciles playlists: a
     * missing or empty service playlist receives ours, while an isSameAs playlist replaces ours so
     * activity and service share one instance. It then settles a pending autoplay if
     * refreshPlaylistView has not already done so.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder, whose serviceRef gives the service; a null
            // result leaves audioService null, and the later blocks test for that.
            audioService = (AudioService)((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				// get the player state and adjust the button display
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHandler != null)
					{
						blinkHandler.start();
					}
				}
			}
			
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null ||
                        currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    // sync with playlist in service
                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                    
                // As in refreshPlaylistView(), the pending track plays only if the service is stopped
                // or paused on a different playlist. Whichever of the two sees both playlist and
                // service first uses up the request.
                boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingSamePlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // On connect the cache service selects one cache file and then calls loadAndMerge with
            // the playlist's cache file name; disconnecting clears the flag and cacheTask.
            audioCacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107526_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    private void updateRefreshOption()
    {
        boolean unhandled = false;

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        else
            unhandled = true;

        // if the menu is not yet set up, store a pending
        // update request, which will be processed in onCreateOptionsMenu()
        refreshSpinnerPending = unhandled;
    }

    /**
     * Removes the spinner and drops any pending request; onStop calls it, so a spinner does not
     * reach the next onCreateOptionsMenu unless restored from saved state.
     */
    private void hideRefreshOption()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        refreshSpinnerPending = false;
    }

    /**
     * Brings time, title and buttons in line with the service, but only when the service holds
     * this playlist. The title is written only when trackTitleView is null, so callers clear that
     * cache to force a refresh. A playing service starts the once-a-second progressUpdater, and a
     * position of -1 shows 0:00.
     */
    private void refreshPlaybackUi()
    {
		if (audioService != null)
        {
			if (isPlayingThisPlaylist())
			{
				// set up the position and the timer updates
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();

					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
							timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}
				// isPlaying is passed as isCurrentItem, so pause shows only while audio plays.
				updatePlayPauseButtons(audioService.isPlaying());
			}
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot and then starts SAVE to
     * the JSON file, in the same order as loadExpandedPlaylist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107526.PlaylistManager.action.SAVE", null,
                this, Radio107526_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                "Radio107526_playlist.json");

        Radio107526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the seek bar, when one is cached, and the time once, then reschedules itself one
     * second later while the service reports playing, so the loop ends by itself on pause or stop;
     * onStop also removes it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that brings cache records in line with the files on disk and, when the
     * service is connected, with what the service is doing. doInBackground reads host's playlist
     * and services on the worker thread and returns whether anything changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio107526 host;

        @Override
        protected Object doInBackground(Object[] params)
        {
            if (host.playlist == null || host.audioCacheService == null)
                return new Boolean(false);

            // With caching unavailable no file path is built, so each tracked available item is
            // marked unavailable and each tracked, not available DOWNLOADED item is reset to NONE.
            final boolean cacheAllowed = CachePolicy.isCacheAvailable();
            final boolean queueAllowed = CachePolicy.isDownloadAllowed();

            int count = host.playlist.size();
            boolean modified = false;

            boolean audioServiceReady = (host.audioService != null);
            boolean currentAudioPlaylist = false;
            // The empty item stands in for "no current track" so that isSameAs() below is never
            // given null.
            AudioItem currentAudioTrack = AudioItem.empty();

            if (audioServiceReady)
            {
                currentAudioPlaylist = host.playlist.isSameAs(
                        host.audioService.getPlaylist());
                if (currentAudioPlaylist)
                    currentAudioTrack = host.audioService.getCurrentItem();
            }

            // update cache items whose file is missing or has appeared
            if (!audioServiceReady)
            {
                for (int i = 0; i < count; i++)
                {
					if (isCancelled())
						break;
                        
                    AudioItem item = host.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.url;

                    if (host.audioCacheService.isTracked(url))
                    {
                        CacheItem cacheItem = host.audioCacheService.getItem(url);

                        // Rules: an available record whose file is gone becomes unavailable; a
                        // DOWNLOADED record that is not available becomes available when its file
                        // exists and NONE otherwise, and counts as a change in both cases.
                        if (cacheItem.available)
                        {
                            File file = null;
                            String filename = "";
                            if (cacheAllowed &&
                                host.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0)
                            {
                                filename = host.audioCacheService.getFilePath(cacheItem.fileName);
                                file = new File(filename);
                            }

                            if (file == null || !file.exists())
                            {
                                host.audioCacheService.setAvailable(url, false);
                                modified = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            File file = null;
                            String filename = "";
                            if (cacheAllowed &&
                                host.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0)
                            {
                                filename = host.audioCacheService.getFilePath(cacheItem.fileName);
                                file = new File(filename);
                            }

                            if (file != null && file.exists())
                                host.audioCacheService.setAvailable(url, true);
                            else
                                host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                            modified = true;
                        }
                    }
                }
            }
            else
            {
                // With the service connected the same file checks run, plus queued downloads,
                // stale play states and the mark for the service's current track.
                for (int i = 0; i < count; i++)
                {
					if (isCancelled())
						break;
                        
                    AudioItem item = host.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.url;

                    boolean isSameTrack = item.isSameAs(currentAudioTrack);

                    if (host.audioCacheService.isTracked(url))
                    {
                        CacheItem cacheItem = host.audioCacheService.getItem(url);

                        if (cacheItem.available)
                        {
                            File file = null;
                            String filename = "";
                            if (cacheAllowed &&
                                host.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0)
                            {
                                filename = host.audioCacheService.getFilePath(cacheItem.fileName);
                                file = new File(filename);
                            }

                            if (file == null || !file.exists())
                            {
                                host.audioCacheService.setAvailable(url, false);
                                modified = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            File file = null;
                            String filename = "";
                            if (cacheAllowed &&
                                host.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0)
                            {
                                filename = host.audioCacheService.getFilePath(cacheItem.fileName);
                                file = new File(filename);
                            }

                            if (file != null && file.exists())
                                host.audioCacheService.setAvailable(url, true);
                            else
                                host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                            modified = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // A QUEUED item goes to download only when downloads are allowed and the
                        // item is downloadable and not live.
                        if (queueAllowed && status == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLive())
                                host.audioCacheService.download(item.url);
                        }
                        else if (status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING mark on any track but the service's current
                            // one, or on any track while the service plays another playlist,
                            // becomes STOPPED.
                            if (!currentAudioPlaylist || !isSameTrack)
                            {
                                host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // mark the track the service is currently handling
                    if (currentAudioPlaylist && isSameTrack)
                    {
                        if (host.audioService.isPlaying())
                        {
                            if (host.audioService.isStreaming())
                                host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                        }
                        else if (host.audioService.isPaused())
                        {
                            host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        else
                            continue;

                        modified = true;
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean b = (Boolean)obj;

            // Redraws the whole list only when the pass changed something and was not cancelled.
            if (!isCancelled() && b == true && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {}
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring each one unless the service
     * holds this playlist. STATE_CHANGED switches buttons, blink, title and progress by state and
     * then redraws the list; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // bail out if receiver is for a different playlist than
            // the service
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
            {
                    String state = intent.getStringExtra(
                            "com.fenvanix.moscow.extra.STATE");

                    intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows pause as if playing, stops the blink and resets progress
                        // to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
                            break;

                        // Paused leaves the time where it is and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
                            break;

                        // Stopped resets progress and, unless the title already shows no_track,
                        // blanks it so the next start begins empty; the seek bar is looked up if
                        // not cached.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
							if (blinkHandler != null && timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                // empty when starting again
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                // Row states change with playback, so the list is redrawn after each state
                // broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra(
                            "com.fenvanix.moscow.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra(
                            "com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty text shows the no_track string; a real title arriving while
                // the service is stopped and the title line holds something other than no_track
                // becomes "" instead.
                String text = intent.getStringExtra(
                        "com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // empty current title if audio is stopped
                    // (delayed metadata might have updated the title)
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra(
                        "com.fenvanix.moscow.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's
     * current playlist with repeat OFF and the stored shuffle mode, sync it with the service and
     * redraw the list; LOADED also saves it, refreshes the controls and resumes the pause blink.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // samePlaylist is computed against the playlist this activity held before the
                // swap: true if the service has no playlist or holds that one. It stays false
                // without a service, so the setPlaylist call below runs only on a connected
                // service.
                boolean samePlaylist = false;
                if (audioService != null)
                    samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs before the field is replaced, so its fallback to the
                // playlist's own mode reads the old playlist.
                Playlist.ShuffleMode oldShuffleMode =
                        getPlaylistMode();

                Playlist newPlaylist =
                        Radio107526_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // synchronize playlist with current state
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    // always update the list view with the new playlist
                    refreshPlaylistView();

                    // Writes the just-loaded playlist back to the same JSON file.
                    savePlaylist();

					if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

                    refreshPlaybackUi();
					
			        if (audioService != null && isPlayingThisPlaylist())
			        {
				        // get the player state and adjust the button display
				        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				        {
					        if (blinkHandler != null)
					        {
						        blinkHandler.start();
					        }
				        }
			        }
                }
            }
            else if ("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadExpandedPlaylist();
            }
            else if ("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = false;

                if (audioService != null)
                    samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode =
                        getPlaylistMode();

                Playlist newPlaylist =
                        Radio107526_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case there is no save here; the EXPAND intent already asked
                // the manager to save after expanding.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // synchronize playlist with current state
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    // always update the list view with the new playlist
                    refreshPlaylistView();

					if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshOption();
            }
            else if ("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING changes the
                    // UI, because only expansion shows a spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshOption();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's group id picks the action in onContextItemSelected (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row index.
     * The ringtone entry also needs phone hardware.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (!playlist.isValidIndex(index))
                return;

            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneHardware())
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio107526_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission; if the right is now granted and a request is pending, the
     * flow continues to the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionRequestType != -1)
                        requestRingtonePermission(permissionRequestCode, permissionRequestType);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop only send their actions.
     * Previous and next go to the service when it holds this playlist, and otherwise just move
     * this playlist's index and redraw, so the following Play starts from the new track.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
			if (audioService != null)
			{
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 3;

	            Intent playIntent = new Intent(audioService.getPlayAction(),
	                                        null, Radio107526.this,
	                                        audioService.getClass());
	            int index = playlist != null ? playlist.getCurrentIndex() : 0;
	            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
	            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
	            Radio107526.this.startService(playIntent);

	            getAnalyticsEvent();
	            getActivityTitleForAnalytics();
			}
        }
        else if (id == R.id.pause)
        {
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
											null, Radio107526.this,
											audioService.getClass());
				Radio107526.this.startService(pauseIntent);
			}
        }
        else if (id == R.id.stop)
        {
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
											null, Radio107526.this,
											audioService.getClass());
				Radio107526.this.startService(stopIntent);
			}
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                                            null, Radio107526.this,
                                            audioService.getClass());

                Radio107526.this.startService(previousIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio107526.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                            null, Radio107526.this,
                                            audioService.getClass());

                Radio107526.this.startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio107526.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null)
                repeat = playlist.repeatMode;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            switch (repeat)
            {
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
     * The item id is the row index set in onCreateItemContextMenu, and the group id picks the
     * action. Cases that break out of the switch still return true at the end, so the event counts
     * as handled even when nothing was done; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        if (index == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLive();

                        infoItem = selectedItem;

                        // Showing dialog 3 makes onPrepareDialog start the lookup for infoItem.
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                if (ringtoneAllowed)
                {
                    // Without the right to write system settings the settings screen comes first;
                    // with it, the storage permission step runs directly.
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Same text as the options-menu share uses when no track is playing;
                            // an item with no title and no URL falls back to the station name.
                            String shareText = describeNowPlaying(item);

                            // start with station name if nothing else was found
                            if (shareText.length() == 0)
                            {
                                String stationName = StationNames.getName(this, stationNameResId);

                                shareText = getString(R.string.listening_to, stationName);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (share != null)
                    {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() &&
                        !item.type.isLive())
                    {
                        // Fresh request codes keep this PendingIntent and the load PendingIntent
                        // below from matching earlier ones, since PendingIntents whose intents
                        // differ only in extras and share a request code are treated as the same.
                        int id = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        
        				// The play intent carries the row index, player type, playlist id, the
        				// manager's action prefix, the title and a pending LOAD intent for the
        				// JSON file, and is passed along as the autoplay intent of the download.
        				Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
        				                           null, this,
        				                           AudioService.class);

                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

            			if (currentPlaylist != null)
            				playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
            				                 currentPlaylist.id);
            				                 
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107526_PlaylistManager.getActionPrefix());

            			if (title != null && !title.isEmpty())
            				playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);

            	        Intent loadIntent = Radio107526_PlaylistManager.createLoadIntent(this,
            	                                                   "Radio107526_playlist.json");
            	        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                                loadIntent, 0);

            	        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
            	                         loadPendingIntent);
                        
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, id, playIntent, 0);

                        if (pendingIntent == null)
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly; otherwise the same
                        // download is started through an intent carrying the URL, the autoplay
                        // flag and the autoplay intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.url, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                            intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() &&
                        !item.type.isLive())
                    {
                        // Download only: the intent path sets autoplay to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                            intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;

            case 16:
                if (audioService != null && playlist != null)
                {
                	// Pause and stop apply only to the row that is current in the playlist the
                	// service holds.
                	boolean canPause =
            				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (canPause)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, Radio107526.this,
                                                    audioService.getClass());
                        Radio107526.this.startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                	boolean canStop =
            				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canStop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, Radio107526.this,
                                                    audioService.getClass());
                        Radio107526.this.startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    // For the current row the service position is reset as well as the cache
                    // progress; for other rows only the cache progress, and only with a cache
                    // service. The list is redrawn when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // clear state of current track
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up views, restores saved state, decides on autoplay and starts loading the playlist.
     * Loading is synchronous for non-expandable playlists and otherwise goes through the manager,
     * whose answer is handled by PlaylistManagerReceiver once onStart registers it. When the
     * manager is already loading, no new request is made and only the flags and the spinner are
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107526_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated layout declares for its root.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            // if there is a problem inflating, render controls as invisible
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameResId == -1)
            stationNameResId = StationNames.getDefaultId(this);

        boolean isRecreating = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isRecreating marks a recreation with the info dialog open or a lookup in progress;
            // it selects the zero age limit for the load below.
            isRecreating = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                isRecreating = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinnerPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        boolean cancelAutoplay = false;
        if (intent != null)
        {
            // AutoPlayTrack names a row index; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            cancelAutoplay = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay if:
        // a) activity was not re-created (prevent autoplay on rotation)
        // b) activity wasn't started from the notification
        autoPlayPending = (savedInstanceState == null && ! cancelAutoplay);
        if (!autoPlayPending)
            autoPlayTrack = -1;

        // A load already running is not restarted; its broadcast is handled by the receiver
        // registered in onStart.
        if (!Radio107526_PlaylistManager.isLoading(this))
        {
            int playlistTypes = R.array.Radio107526_track_types;
            int playlistFiles = R.array.Radio107526_track_files;
            playlistExpandable = Playlist.isExpandable(this, playlistTypes, playlistFiles);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A fresh start accepts a saved file up to one day old; a start with the info
                // dialog or a lookup involved passes 0.
                loadPlaylistFile(
                        !showingTrackInfo && !isRecreating ?
                                86400000L :      // one day in milliseconds
                                0L);
            }
            else
            {
                // Playlists that need no expansion are built synchronously from the resource
                // arrays. The path matches the one in loadExpandedPlaylist().
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio107526/radio_playlist_480849_504518_107526";
                builder = builder.withResources(this,
                        R.array.Radio107526_track_files,
                        R.array.Radio107526_track_titles,
                        R.array.Radio107526_track_descriptions,
                        R.array.Radio107526_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // The flags are recomputed only on a fresh start; after recreation they come from the
            // saved state read above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio107526_track_types,
                        R.array.Radio107526_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio107526_PlaylistManager.isExpanding(this))
            {
                // keep the spinner visible while expanding the playlist
                updateRefreshOption();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the two managed dialogs: 2 is the track info dialog over audio_track_info, whose
        // fields onPrepareDialog fills, and 3 is the indeterminate progress dialog shown while a
        // lookup runs. Both the OK button and cancelling the info dialog clear showingTrackInfo,
        // so it is not saved and reopened afterwards.
        android.support.v7.app.AlertDialog dlg;
        ProgressDialog progressDlg;

        switch (dialogId)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(this);
                builder2.setCancelable(true);
                builder2.setView(trackInfoView);

                builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        Radio107526.this.showingTrackInfo = false;
                    }
                });

                builder2.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio107526.this.showingTrackInfo = false;
                    }
                });

                dlg = builder2.create();

                return dlg;

            case 3:
                progressDlg = new ProgressDialog(this);

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);

                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup and forgets its
                        // item; with no task it does nothing, and the dialog is removed rather
                        // than dismissed so it is rebuilt next time.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);

                            infoTask = null;
                            infoItem = null;

                            Radio107526.this.removeDialog(3);
                        }
                    }
                });

                return progressDlg;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share entry is kept and forced into the action bar when shareOptionVisible holds,
        // and removed otherwise. The refresh entry survives only for expandable playlists; its
        // reference is kept so a spinner requested before the menu existed can be applied now.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareOptionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // process a pending update request
            if (refreshSpinnerPending)
                updateRefreshOption();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info lookup and drops the service reference; the binding itself is
        // released in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Shuffle choices set no processed flag, so the superclass also sees them; repeat choices
        // need a playlist. Share prefers the service's now-playing text plus its URL, then the
        // current playlist item, then the station name. Refresh saves the scroll position before
        // expanding again.
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;

		int id = menuItem.getItemId();
		boolean processed = false;

		switch (id)
		{
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // Example: now-playing text X with URL U gives listening_to(X), a space, then U; a
                // no_track text is left out, so only the URL remains.
                if (audioService != null && audioService.hasTrack())
				{
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
				}
				else
				{
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = describeNowPlaying(playlist.getCurrentItem());
				}

                // start with station name if nothing else was found
                if (shareText.length() == 0)
                {
                    String stationName = StationNames.getName(this, stationNameResId);

                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                processed = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                loadExpandedPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                processed = true;

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio107526.this, audioService.getClass());
                    Radio107526.this.startService(stopIntent);
                }

                processed = true;
                break;
		}

        // Unhandled ids go to the superclass, whose result is returned.
        if (! processed)
        {
            return (super.onOptionsItemSelected(menuItem)) ? true : false;
        }
        else
            return true;
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position and playback state whenever the activity leaves the
        // foreground, and clears the retaining flag.
        super.onPause();

        savePlaybackState();

        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Fills dialog 2 from the track-info fields and starts the lookup for dialog 3. Each info
        // section (artist, album, year, stream lines, description) shows its heading, rule and
        // text only when its value is non-empty, and hides all three otherwise.
        TextView tv;
        View view5;
        String info;

        super.onPrepareDialog(dialogId, dialog);

        // populate the text fields
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String title = trackInfoTitle;
                    // A missing title shows the track_has_no_title string.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                view5 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                info = trackInfoArtist;
                if (info != null && info.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view5 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                info = trackInfoAlbum;
                if (info != null && info.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view5 = trackInfoView.findViewById(R.id.year_heading);
                View view4 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                info = trackInfoYear;
                if (info != null && info.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (view4 != null)
                        view4.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view5 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view6 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                info = trackInfoShoutcast;
                if (info != null && info.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (view6 != null)
                        view6.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view5 = trackInfoView.findViewById(R.id.description_heading);
                View view7 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                info = trackInfoDescription;
                if (info != null && info.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the view has been laid out with the new text.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (view7 != null)
                        view7.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            // Chooses a lookup by item kind. Live streams use StreamInfoTask unless their URL is
            // the last one that gave nothing, in which case empty info is shown at once. Other
            // items use AssetInfoTask on an asset file descriptor or RemoteInfoTask on the URL;
            // their callback clears infoItem and passes the result to Radio107526InfoCallback.
            if (infoItem != null)
            {
                final AudioItem item = infoItem;
                if (item.type.isLive())
                {
                    if (isNewBadHtml(item.url))
                    {
                        infoItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(
                            new StreamInfoTask.ResultListener()
                            {
                                public void onResult(TrackInfo2 info)
                                {
                                    // A stream that gave no info is not looked up again.
                                    if (info == null || info == TrackInfo2.empty())
                                        lastBadHtml = item.url;
                                    showTrackInfo(item, info);
                                }
                            });
                        infoTask = streamTask;

                        streamTask.execute(new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else
                {
                    this.infoItem = item;

                    InfoCallback callback = new InfoCallback()
                    {
                        public void onTrackInfo(TrackInfo info)
                        {
                            infoItem = null;
                            new Radio107526InfoCallback(Radio107526.this, item).onTrackInfo(info);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try
                        {
                            String url = item.url;

                            // Asset paths are prefixed by the playlist folder when it is set:
                            // folder f and url a.mp3 open f/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // progress dialog removed.
                            e.printStackTrace();

                            infoTask = null;

                            this.infoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Radio107526.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;

                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is closed.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            Radio107526.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 finish the storage permission step for ringtone, notification
        // and alarm, using the track index kept in permissionRequestType. A denied or empty result
        // does nothing, and the pending fields are cleared for each code, the ones passed to the
        // superclass included.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


        permissionRequestCode = -1;
		permissionRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

		// On return from the stopped state an expandable playlist is refreshed from the manager:
		// status EXPANDED runs the expansion again, SAVED reloads the file with a one-day age
		// limit, and other statuses change nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107526_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadExpandedPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L;
				loadPlaylistFile(maxAgeMillis);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the state that onCreate reads back, so the keys must stay identical on both
        // sides, "LastBad7Html" included. The scroll offset is read from the live view only while
        // the info dialog shows; otherwise no offset is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshSpinnerPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Loads the player type, binds the service if no bind is in progress, registers the three
        // local receivers and refreshes the controls. Binding with BIND_AUTO_CREATE creates the
        // service but delivers no start command; playback intents later go through startService.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null,
										Radio107526.this, AudioService.class);

            // set the proper stream mode
            startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // handle audio state broadcasts from AudioService
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // handle set-ringtone broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // handle playlist broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107526.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. The playlist is saved unless the manager is already saving or expanding,
        // the cache sync is cancelled, the service is unbound, the receivers are unregistered and
        // the timers stop. Cached title and seek bar views are cleared so they are looked up
        // again, and the spinner is dropped.
        super.onStop();
        
        if (playlistExpandable && !Radio107526_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding while serviceBinding is still true also cancels a connection that has not
            // arrived yet.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and the position updates stop here; onServiceConnected() starts them again.
        if (timeCurrentView != null)
        {
            if (blinkHandler != null)
                blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor)
    {
        // A muted color other than -1 paints the controls bar; the text color goes to
        // applyThemeColors, where -1 again means use the theme.
        if (mutedColor != -1)
        {
            controlsColor = mutedColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
