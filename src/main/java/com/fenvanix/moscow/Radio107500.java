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
import android.content.res.Resources;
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

import com.fenvanix.moscow.AudioService.PlaybackState;
import com.fenvanix.moscow.Playlist.AdvanceReason;
import com.fenvanix.moscow.Playlist.RepeatMode;
import com.fenvanix.moscow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates.
 */
public class Radio107500 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Codes 1 to 3 serve twice: as pendingRequestCode, naming the sound type to set, and as the
     * runtime-permission request code, so onRequestPermissionsResult can map a grant straight back
     * to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns with this code.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a task fetches the details that
     * DIALOG_TRACK_INFO then displays.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each menu item's id is the playlist position and its group is the
     * action, so onContextItemSelected reads the index from getItemId and the action from
     * getGroupId. onCreateItemContextMenu adds the info, ringtone, notification, alarm and sharing
     * groups; onContextItemSelected also handles the remaining groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARING = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_OFFLINE_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static and shared by every instance; isParentReachable asks it with this activity.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * Static, so every instance reports the same value from isToolbarEnabled.
     */
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share actions
     * use the matching name when no track text is available.
     */
    int stationNameId = -1;
    private View trackInfoView = null;
    /**
     * Holds the visibility to apply on the next blink tick; the blink runnable applies it and then
     * flips it, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * shareAllowed gates the sharing context item and its handler; shareVisible decides whether
     * onCreateOptionsMenu keeps the share action.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * These three flags gate both the context-menu items and their handlers; while they stay
     * false, onCreateItemContextMenu adds no ringtone, notification or alarm item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction = false;
    /**
     * True only on a fresh creation not launched from the notification; cleared once playback has
     * been tried, so a reconnect does not start it again.
     */
    private boolean autoPlayOnStart = false;
    private boolean configurationRetained = false;    // Whether configuration was retained (onRetainCustomNonConfigurationInstance)
    /**
     * True when the playlist comes from the playlist manager rather than from fixed resources; it
     * drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable = false;
    private int toolbarColor;
    /**
     * A pending sound request: the request code and the row index. Both are -1 when nothing is
     * pending, and they are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row to start from the launch intent's AutoPlayTrack extra, or -1; it takes precedence over
     * autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Placeholder colours; onCreate calls applyThemeColors, which replaces both before any view is
     * tinted.
     */
    private int themeTextColor = -1 ^ 0x20000000;
    private int themeAccentColor = -1 ^ 0x20000000;
    /**
     * The last text given to setTrackTitle, kept so the title survives recreation through
     * STATUS_TEXT and so the receiver can tell whether the no_track text is showing.
     */
    private String statusText = null;
    /**
     * Updates the seek bar and time label from the service position, then reposts itself one
     * second later for as long as the service reports playing.
     */
    private Runnable progressRunnable;
    private Toast toast = null;
    /**
     * Created with the activity on its thread, so task callbacks post their dialog work through it
     * to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh action; the spinner methods change
     * its action view.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Null until built in onCreate or delivered by the playlist manager. When the service already
     * holds an equal playlist, this field is switched to the service's instance so both work on
     * one object.
     */
    private Playlist playlist = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Receivers are non-null exactly while registered: onStart creates and registers them, and
     * onStop unregisters them and sets them back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Bound in onStart and in playTrack. On connection it adopts the service, reconciles the
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it shows whatever the
            // service was already doing.
            refreshPlayerUi();

            // A service that is paused on this playlist starts the blinking time label.
            if (audioService != null)
            {
                // A service paused on this playlist makes the time blink.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists: an empty or missing service playlist receives ours; an
            // equal one replaces ours so both share one object; a different one is left alone.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service without a playlist, or with an empty one, is given this activity's
                    // playlist and told not to start by itself.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // Taking the service's instance means index changes made by the service
                        // appear in this list without copying state across.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // An explicit track from the launch intent wins over plain auto-play. Both are
                    // cleared, so a later reconnect does not start playback again. Either plays
                    // only when the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && (playlist.isSameAs(audioService.getPlaylist()) == false));
                    // Worked example: launched with AutoPlayTrack 2 while the service is stopped,
                    // this plays row 2. If the service is playing anything, nothing starts, but
                    // both requests are still cleared.
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart == true)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last value, so the other
            // methods still see the old service until onDestroy clears it.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service; on connect it selects the shared cache file and merges
     * this activity's cache data into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file is selected before loadAndMerge, so the merged entries go into the selected
            // cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A lost connection also drops the prepare task, so a new one is needed after a
            // reconnect.
            cacheBound = false;
            cachePrepareTask = null;
        }
    };
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound = false;
    private CacheLoader cachePrepareTask = null;
    private CacheSyncTask cacheSyncTask;                                        // Background tasks
    /**
     * The task fetching details for the info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set back to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields hold the dialog's content outside the dialog, so onPrepareDialog can refill it
     * after recreation and onSaveInstanceState can store it.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, and a non-null value
     * in onCreate marks that the info dialog is being restored.
     */
    AudioItem pendingTrack = null;
    /**
     * URL of the last live stream whose info came back null or empty; onPrepareDialog skips a
     * fresh fetch for that URL. Volatile because it is read and written from posted callbacks.
     */
    volatile String lastBadHtml;
    /**
     * Each tick applies blinkVisible to the time label and flips it; ticks are ignored until the
     * label has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                // Example: with blinkVisible false the label is hidden and the flag becomes true,
                // so the next tick shows it again.
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the progress runnable; nothing else is initialised here.
     */
    public Radio107500()
    {
        // Uses the seek bar when it exists and only the time label otherwise, and reposts on
        // whichever view it used.
        progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none, which is shown as 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // Repeats only while playing; a pause or stop ends the cycle until
                        // refreshPlayerUi posts it again.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressRunnable, (1 * 1000));
                        }
                    }
                    else
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressRunnable, (1 * 1000));
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Title "Song", album "A", artist "B", year "1999" gives
     * "Song (A, B, 1999)". For a stream, a space and the URL follow. A null item, or one with no
     * title and no URL, yields empty text.
     */
    private String describeTrack(AudioItem selected)
    {
        String message = "";

        if (selected != null)
        {
            String title = selected.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = selected.album;
                String artist = selected.artist;
                String year = selected.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Worked example: no album, artist "B", year "1999" gives "Song (B, 1999)"; with
                // none of the three the parentheses are left out entirely.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // For a stream, the URL is appended after a space, so the shared text carries a
                // link as well as the title.
                if (selected.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += selected.url;
                }

                message += title;
            }
            else
            {
                // Without a title the URL alone is used, and with neither the message stays empty.
                String url = selected.url;
                if ((url != null) && (url.length() > 0))
                {
                    message += selected.url;
                }
            }
        }

        // Empty text is returned unchanged, so callers can test its length and fall back to the
        // station name.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Records the request, then checks external-storage write permission. When it is missing, it
     * either shows a rationale dialog first or asks at once, and returns; the grant arrives in
     * onRequestPermissionsResult with the same code and uses the stored index. When it is granted,
     * the code is mapped to a ringtone type and setSound runs now.
     */
    private void requestSetSound(int requestCode, int index)
    {
        // Stored first, because the permission result and the rationale dialog both read these
        // fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button asks for the permission with the stored code;
            // Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Uses pendingRequestCode, not the parameter, since this runs later
                            // from the dialog.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // User wants to enable the permission now
                                ActivityCompat.requestPermissions(Radio107500.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            // Cancel, and any other button, drop the pending request so a later
                            // grant does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // User does not want to enable the permission now. Do nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the dialog without a button also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Returns while keeping the pending fields, which onRequestPermissionsResult needs.
            return;
        }

        // Maps each request code to its ringtone type; an unknown code sets nothing.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        // With the permission already granted the request is complete, so the pending fields are
        // cleared here.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts playback of the tapped row.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id picks the action and the item id is the
     * row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // An index outside the playlist leaves the menu empty.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                // A missing item gets a generic header and no info entry.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone item also needs telephony, as judged by hasPhoneService.
                if ((ringtoneAllowed) && (hasPhoneService()))
                {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundAllowed)
                {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundAllowed)
                {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(MENU_GROUP_SHARING, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the activity title string used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio107500_activity_title);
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

    /**
     * Returns the class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * Reports the static enabled flag.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return enabled;
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is pending, requestSetSound resumes it, which still checks storage permission;
     * otherwise the pending request is dropped. Other request codes pass straight to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
            {
                // Resumes only when both pending values are set; a result arriving with nothing
                // pending is ignored.
                if (canWriteSettings() == true)
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        // The superclass sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, dispatching on the view
     * id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist; an unbound service means the tap does nothing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set up and start playing
                audioService.setPlaylist(playlist);
                // Each start tells the service the player type, both on the object and as the
                // PLAYER_TYPE extra below.
                audioService.playerType = 3;

                // The action string comes from the service, and the explicit component makes
                // startService reach that same service class.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send intents; the state broadcast that follows updates the
            // buttons and label.
            if (audioService != null)
            {
                // Pause playing.
                // The receiver will update the playback status (e.g. text) so we don't have to do it here.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Stop playing.
                // The receiver will update the playback status (e.g. text) so we don't have to do it here.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the local current index moves and the list is redrawn so the highlight follows.
            if (isPlayingThisPlaylist() == true)
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // Without a playlist the user gets an error toast instead.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next works like previous: through the service when it plays this playlist, otherwise
            // by advancing the local index with reason MANUAL.
            if (isPlayingThisPlaylist() == true)
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode switches to
            // SEQUENTIAL. The new mode is saved and a toast confirms it.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF.
            RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, from ONE_TRACK the
            // next tap selects ALL_TRACKS.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu; the item id is the row index and the group
     * id is the action. Returns true for the groups handled here and defers the rest to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Items with id -1 did not come from a row, so the superclass handles them.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Each group below reads the row index from the item id set in onCreateItemContextMenu.
        switch (item.getGroupId())
        {
            // Both play groups start the chosen row the way a tap does.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PAUSE:
            {
                // Pause acts only when the service holds this playlist and the row is its current
                // track; any other row is ignored.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) == true) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case MENU_GROUP_STOP:
            {
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) == true) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Reset puts the saved position of a track back to zero and redraws the list when
            // anything changed.
            case MENU_GROUP_RESET:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean doReset = false;

                    // For the row the service is on, the service's own position is reset, together
                    // with the cache progress when the cache service is bound.
                    if ((playlist.isSameAs(audioService.getPlaylist()) == true) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }

                        doReset = true;
                    }
                    else
                    {
                        // For any other row only the cache progress can be reset, so without a
                        // bound cache service nothing changes and the list is not redrawn.
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            doReset = true;
                        }
                    }

                    // Redraws every row so progress indicators show the reset.
                    if (doReset == true)
                    {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Queues a download of a downloadable, non-live item, through the bound cache service
            // or else through a DOWNLOAD intent with auto-play off.
            case MENU_GROUP_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    // Live streams and items that are not downloadable are skipped without any
                    // message.
                    if ((item2 != null) && (item2.isDownloadable()))
                    {
                        if (item2.type.isLive() == false)
                        {
                            if (audioCacheService != null)
                            {
                                // The bound service is used directly when present; otherwise the
                                // intent starts the cache service to do the same job.
                                audioCacheService.download(item2.url);
                            }
                            else
                            {
                                // The application context is used, so the started service is not
                                // tied to this activity.
                                Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                                cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }

                break;
            }

            // Cancels a running download; this needs a bound cache service and does nothing
            // otherwise.
            case MENU_GROUP_STOP_CACHE:
            {
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                }

                break;
            }

            // Deletes the cached file for the row, through the bound service or else through a
            // DELETE intent.
            case MENU_GROUP_DELETE_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item2.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Downloads the item and then plays it: a PLAY intent for this row is wrapped in a
            // PendingIntent and given to the cache service to fire once the download completes.
            case MENU_GROUP_OFFLINE_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if ((item2 != null) && (item2.isDownloadable()))
                    {
                        if (item2.type.isLive() == false)
                        {
                            // A fresh request code per PendingIntent matters, because
                            // PendingIntents that differ only in their extras are otherwise
                            // treated as the same one, and an earlier download's intent would be
                            // reused.
                            int requestCode = IdGenerator.next();

                            // Create a PendingIntent that will start us playing the track
                            // after it is downloaded.
                            String trackTitle = item2.title;

                            // Carries the row index, the player type, the playlist id and the
                            // manager's action prefix, so the audio service can find the track
                            // after this activity is gone.
                            Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                            {
                                // This null check repeats the outer one; at this point the
                                // playlist is never null.
                                playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The title is added only when it is non-empty.
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107500_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && (trackTitle.isEmpty() == false))
                            {
                                playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", trackTitle);
                            }

                            // Pass along a PendingIntent for loading the playlist from disk if necessary
                            Intent loadIntent = Radio107500_PlaylistManager.createLoadIntent(this, "Radio107500_playlist.json");
                            // The service receives a second PendingIntent that can reload the
                            // playlist file through the playlist manager; it gets its own fresh
                            // request code as well.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            // With flags 0 an existing matching PendingIntent would be reused,
                            // which is why the request code is fresh.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null)
                            {
                                // A null PendingIntent skips the download and shows an error toast
                                // instead.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item2.url, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item2.url);
                                    cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }

            // Each sound group checks its allowed flag. If system settings can be written it goes
            // straight to requestSetSound; otherwise it first asks for write-settings access and
            // keeps the request pending.
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed == true)
                {
                    // canWriteSettings is always true below API 23, so there only the storage
                    // permission is checked.
                    if (canWriteSettings() == true)
                    {
                        requestSetSound(REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        // The request and index are stored, and onActivityResult resumes them when
                        // the settings screen returns.
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationSoundAllowed == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestSetSound(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }

                break;
            }

            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmSoundAllowed == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestSetSound(REQUEST_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                }

                break;
            }

            // Shares text for the chosen row, falling back to the station name when describeTrack
            // gives nothing.
            case MENU_GROUP_SHARING:
            {
                if (shareAllowed == true)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null)
                        {
                            String message = describeTrack(shareItem);
                            // Empty text means the item has neither title nor URL.
                            if (message.length() == 0)
                            {
                                String name = StationNames.getName(this, stationNameId);
                                message = getString(R.string.listening_to, name);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        // Returns as soon as the chooser is started; the error paths fall through
                        // to break and still return true.
                        return true;
                    }
                }
                break;
            }

            // Info stores the row as pendingTrack and shows the progress dialog; onPrepareDialog
            // then picks and starts the task that fetches the details.
            case MENU_GROUP_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null)
                    {
                        trackItem.type.isLive();
                        // Must be set before showDialog, because onPrepareDialog closes the dialog
                        // at once when pendingTrack is null.
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            // Groups not listed here, including the ones never added, go to the superclass.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached by every handled group, whether or not its action could run.
        return true;
    }

    /**
     * Inflates the radio controls, wires the buttons and the list, restores saved state, works out
     * auto-play from the intent, and either builds the playlist from resources or asks the
     * playlist manager for it. It ends by capturing the rotation and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);   // Create our LocalBroadcastManager

        setToolbarTitle(R.string.Radio107500_activity_title);

        // Inflate the radio controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the radio_controls layout; if inflation yields no view the stub
        // is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id its layout
            // gives it.
            stub.setInflatedId(-1);
            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Find our UI elements
        if (playButton == null)
        {
            // Each button is looked up only if still null, and gets a listener only if found, so a
            // layout without one of them still works.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Unlike the buttons, the list view is assumed present; a layout without it would fail on
        // the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an id already set and otherwise takes the default station.
        if (stationNameId == -1)
        {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Restore state
        boolean restoringTrackInfo = false;
        // Restores the dialog contents, the status text and the menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Info restoration is true when the info dialog was open or a fetch was still pending.
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending fetch counts as restoring too, so the playlist is then loaded without an
            // age limit.
            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title view may not be bound yet; setTrackTitle looks it up and stores the text
            // either way.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags decide whether the menu shows the refresh action and its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play only on a fresh start that was not launched from the notification.
        Intent intent = getIntent();
        // Worked example: a fresh launch with fromNotification true gives autoPlayOnStart false,
        // while a fresh launch without the extra gives true.
        boolean fromNotification = false;
        if (intent != null)
        {
            // The intent's auto-play row counts only on a fresh creation; after recreation it
            // would replay a track chosen long before.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Any recreation from a bundle turns auto-play off.
        autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));

        // Playlist setup - get the current playlist, or expand a new one.
        if (Radio107500_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Runs only when the playlist manager is neither loading nor expanding; otherwise its
            // broadcast will deliver the playlist.
            boolean needExpandPlaylist = Playlist.isExpandable(this, R.array.Radio107500_track_types, R.array.Radio107500_track_files);

            playlistExpandable = needExpandPlaylist;

            // An expandable playlist is loaded from file, and the result arrives through
            // PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is 86,400,000 ms (24 × 3600 × 1000, one day) unless the info
                // dialog is showing or being restored, in which case 0 is passed.
                long maxPlaylistAgeMillis = (((showingTrackInfo == false) && (restoringTrackInfo == false)) ? 86400000L : 0L);
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // Create the playlist on startup immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Builds the playlist straight from the four resource arrays under this path;
                // nothing needs to be loaded.
                expander.path = "Radio107500/radio_playlist_480849_504518_107500";
                expander = expander.withResources(this, R.array.Radio107500_track_files, R.array.Radio107500_track_titles,
                        R.array.Radio107500_track_descriptions, R.array.Radio107500_track_types);
                // Shuffle comes from getShuffleMode, so the saved preference applies, while repeat
                // starts OFF.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                // The class name is the playlist id, which the isSameAs checks and the
                // offline-play intent rely on.
                expander.id = getClass().getName();
                playlist = expander.build();

                // Creates the adapter and may start auto-play right away if the service is already
                // bound.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start computes these flags; a restored bundle already supplied them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107500_track_types, R.array.Radio107500_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown while an expansion runs; if the menu does not exist yet, the
            // request is kept until it does.
            if (Radio107500_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, adLayout);

        // Capture our display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // getRotation returns a Surface rotation constant.
            displayRotation = display.getRotation();
        }

        // Apply theme colors to views
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill; the progress dialog's cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            // The dialog is cancelable, and both OK and cancel clear showingTrackInfo so the
            // dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task with interruption, forgets the item, and
                        // removes the managed dialog so the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                // Unknown ids go to the superclass.
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or drops the share and refresh actions according to
     * the flags; any spinner that was requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share action is pinned to the toolbar with the share icon.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when the playlist can be refreshed; otherwise it is
        // removed and the reference cleared, so the spinner methods do nothing.
        if (needRefreshAction)
        {
            // Stored so showRefreshSpinner and hideRefreshSpinner can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we were in the process of expanding the playlist, we need to start the "refreshing" animation
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info task and drops the references it and the service connection left behind,
     * then stops the blink before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        if (blinkController != null)
        {
            blinkController.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Items this method leaves unhandled go to the superclass, and
     * its answer decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position and current track before asking the manager to rebuild the
            // playlist.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Prefers the service's now-playing text and current URL. Without a service track it
            // describes the playlist's current item, and with no text at all it names the station.
            case R.id.share:
            {
                String message = "";

                // When the service has a track, its now-playing text is used unless it is empty or
                // the no_track text.
                if ((audioService != null) && (audioService.hasTrack() == true))
                {
                    String text = audioService.getNowPlayingText();
                    // Example: now-playing "Song" with URL "u" gives the listening_to text for
                    // "Song", then a space and "u".
                    if ((text != null) && (text.length() > 0) && (text.equals(getString(R.string.no_track)) == false))
                    {
                        message = getString(R.string.listening_to, text);
                    }

                    // The URL is appended even when no text was found, leaving the URL alone.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasUrl()))
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentTrack.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the playlist has a current index.
                    message = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to the station name so the share never sends empty text.
                if (message.length() == 0)
                {
                    String name = StationNames.getName(this, stationNameId);
                    message = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Shuffle items set the mode without a toast and report unhandled, so the superclass
            // also receives the item.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat items need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // Unknown items go to the superclass below.
            default:
            {
                handled = false;
                break;
            }
        }

        // Only unhandled items reach the superclass; a true answer from it wins.
        if (handled == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * Persists the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs after super.onPause, so the state is written every time the activity pauses.
        savePlaybackState();

        configurationRetained = false;
    }

    /**
     * Starts the right fetch for the progress dialog, or fills the info dialog from the stored
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The superclass prepares the dialog first.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (pendingTrack != null)
                {
                    AudioItem trackItem = pendingTrack;

                    // Live streams are queried with StreamInfoTask; other items get file metadata
                    // from an asset or a remote URL.
                    if (trackItem.type.isLive())
                    {

                        // If scraping fails, the fallback is to use whatever metadata the service provides.
                        // However, if we've already tried and failed once we don't do it again.

                        if (isNewBadHtml(trackItem.url) == false)
                        {
                            // Reached when the URL is null or equals lastBadHtml: the dialog opens
                            // with only the item's own fields, and no new query is made.
                            showTrackInfo(trackItem, TrackInfo2.empty());
                            break;
                        }

                        // Kept so a recreation during the query can restore it.
                        pendingTrack = trackItem;
                        StreamInfoTaskListener listener = new StreamInfoTaskListener(trackItem);

                        // The listener passes the result to showTrackInfo, which also records
                        // empty results in lastBadHtml.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;

                        // Runs with the stream URL as its only parameter.
                        streamInfoTask.execute(trackItem.url);
                    }
                    else
                    {
                        // Get full metadata from the local file
                        pendingTrack = trackItem;
                        // One listener serves both the asset task and the remote task.
                        AudioFileMetadataTaskListener listener = new AudioFileMetadataTaskListener(trackItem);

                        // Bundled assets are read from the APK through a file descriptor; other
                        // items are fetched by URL.
                        if (trackItem.isAsset())
                        {
                            // The task is stored before the file is opened, so an opening failure
                            // must clear it again.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            // We need to read the asset file, too
                            try
                            {
                                // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the url as it is.
                                String path = trackItem.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when no asset exists at that path,
                                // which the catch below handles.
                                assetInfoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and the dialog removal is
                                // posted, so it runs after the current showDialog call returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                };

                                // Without a handler the progress dialog would stay open.
                                if (handler != null)
                                {
                                    handler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            // For non-asset files the task reads metadata from the URL; results
                            // arrive in AudioFileMetadataTaskListener.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;

                            remoteInfoTask.execute(trackItem.url);
                        }
                    }
                }
                else
                {
                    // Posted for the same reason as above: the dialog is removed after showDialog
                    // finishes.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    };

                    if (handler != null)
                    {
                        handler.post(runnable);
                    }
                }

                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo)
                {
                    // Every view lookup below is null-checked, so a layout without one of them
                    // still works.
                    if (trackInfoView != null)
                    {
                        View subView;
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleTextView != null)
                        {
                            String message;

                            // An empty title shows the track_has_no_title text instead.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                message = trackInfoTitle;
                            }
                            else
                            {
                                message = getString(R.string.track_has_no_title);
                            }

                            titleTextView.setText(message);
                        }

                        // Optional Artist
                        subView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, rule and text only when its
                        // field is non-empty, and hides all three otherwise; album, year,
                        // shoutcast and description follow the same pattern.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // GONE rather than INVISIBLE, so hidden sections take no space.
                            if (subView != null)
                            {
                                subView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Optional Album
                        subView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        // Album follows the same show-or-hide pattern.
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Optional Year
                        subView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        // Year follows the same pattern.
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Optional Shoutcast metadata
                        subView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView =trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        // The shoutcast section holds the stream details built by showTrackInfo.
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Optional Description
                        subView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description is the only section that also restores the scroll
                        // position.
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (subView != null)
                            {
                                subView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the content
                                // height is known and the saved offset can be reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // trackInfoScrollY is 0 for fresh dialogs and carries the
                                    // saved offset after recreation.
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
                            if (subView != null)
                            {
                                subView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Adds nothing to the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer. A grant for one of the three sound codes sets that
     * sound for the pending row; other codes go to the superclass. The pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each request code maps to the ringtone type to set
        int mediaType;

        // An empty grantResults array, as when the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // The row comes from pendingTrackIndex, stored by requestSetSound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    mediaType = RingtoneManager.TYPE_RINGTONE;
                    setSound(pendingTrackIndex, mediaType);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    mediaType = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(pendingTrackIndex, mediaType);
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    mediaType = RingtoneManager.TYPE_ALARM;
                    setSound(pendingTrackIndex, mediaType);
                }

                break;
            }

            // Codes not used by this activity belong to the superclass.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on grant, denial or foreign code alike, so a stale request cannot fire later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A fixed, resource-built playlist needs no refresh.
        if (playlistExpandable == true)
        {
            AdHelper.refresh();
            // EXPANDED triggers a fresh expansion, and SAVED reloads the file with a one-day
            // limit; other statuses do nothing.
            PlaylistStatus status = Radio107500_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 × 3600 × 1000 = 86,400,000 ms, the same limit onCreate uses.
                final long ONE_DAY = (24L * 3600L * 1000L);
                loadPlaylist(ONE_DAY);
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

    /**
     * Notes that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stores the dialog state, status text and menu flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // pendingTrack is written only when set, so a missing key means no fetch was running.
        if (pendingTrack != null)
        {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        // Keeping this prevents a re-query of a stream already known to return nothing.
        bundle.putString(LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Get the current scroll position of the track info view
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise the key is not written and onCreate falls back to 0.
            View subView = trackInfoView.findViewById(R.id.scrollview);

            if (subView != null)
            {
                trackInfoScrollY = subView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // All dialog fields are saved even when they are null or empty.
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Restored in onCreate so the menu and spinner come back in the same state.
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service, registers the three local receivers, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read the player type on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if ((serviceBound == false) && (serviceBinding == false))
        {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind twice.
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then adopts
            // it.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /*
            Set up to notify us about player actions. Each of these has a unique IntentAction.
        */
        if (audioServiceReceiver == null)
        {
            // These broadcasts drive AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            // A category is added to each filter, so incoming intents must match it as well as the
            // action.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist manager reports load, no-load, save, expansion and error through these
            // actions.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with a service that is already bound.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters the
     * receivers and stops the time updates; onStart reverses each step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is itself saving or expanding, so two writes do not
        // overlap.
        if ((playlistExpandable == true) && (Radio107500_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            savePlaylist();
        }

        // The running sync is cancelled and dropped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unlink to the service so it can stop if it wants to
        if ((serviceBound == true) || (serviceBinding == true))
        {
            // Unbinding even during a pending bind releases the connection started in onStart.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for service broadcasts
        if (audioServiceReceiver != null)
        {
            // Each receiver is set back to null after unregistering, so onStart registers a fresh
            // one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink and the progress updates stop here; onStart and the service connection restart
        // them.
        if (blinkController != null)
        {
            blinkController.stop();
        }
        // The label is left visible so a blink stopped mid-cycle does not leave it hidden, and its
        // pending progress updates are removed.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
            // The seek bar's own progress callbacks are removed below.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Ensure references are cleared in case we won't be recreated
        trackTitleView = null;
        // The next calls look these views up again through their lazy getters.
        seekBar = null;

        // The spinner stops, and any spinner request still waiting for the menu is dropped.
        hideRefreshSpinner();
    }

    /**
     * Receives the toolbar colour derived from the artwork palette. A colour other than -1 becomes
     * the controls' background; the text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        // -1 means no colour was found, so the background is left unchanged.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        // applyThemeColors treats -1 as a request to read the toolbar theme instead.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null URL that differs from the last stream that returned no info; for
     * example, with lastBadHtml "u", the URL "u" gives false and "v" gives true.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newHtml = false;

        if (html != null)
        {
            // A null lastBadHtml makes every non-null URL count as new.
            if (html.equals(lastBadHtml) == false)
            {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system screen, and onActivityResult resumes the request on return; Cancel or dismissal drops
     * it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Stored before the dialog opens, because onActivityResult reads these values after the
        // screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the settings page for this app's package, where the user can
                        // switch write access on.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        // The result comes back under REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Both non-OK paths clear the request so a later result does not act on
                        // it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so rapid toggles replace the text on screen instead of queueing several
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Created with empty text on first use; each call sets the text before showing it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
        Apply the body text color (or the toolbar theme's text color) to the player controls.
    */
    private void applyThemeColors(int bodyTextColor)
    {
        // -1 means no body colour was supplied, so the toolbar theme's control colour is used if
        // that attribute resolves; otherwise the previous value stays.
        if (bodyTextColor == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                // Reads the control colour from the styles of the resolved toolbar theme.
                themeTextColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, attr));
            }
        }
        else
        {
            themeTextColor = bodyTextColor;
        }

        // The accent colour starts as the text colour and is replaced when the theme provides one.
        themeAccentColor = themeTextColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            // themeTextColor is passed as the fallback for when the theme has no accent.
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, attr), themeTextColor);
        }

        // Set the colors for the buttons and text
        View subView = findViewById(R.id.play);
        if (subView != null)
        {
            ImageView imageView = (ImageView) subView;
            // SRC_IN recolours the button icons to the text colour while keeping their shapes.
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        subView = findViewById(R.id.pause);
        if (subView != null)
        {
            ImageView imageView = (ImageView) subView;
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        subView = findViewById(R.id.track_title);
        if (subView != null)
        {
            TextView textView = (TextView) subView;
            textView.setTextColor(themeTextColor);
        }
        subView = findViewById(R.id.time_current);
        if (subView != null)
        {
            TextView textView = (TextView) subView;
            textView.setTextColor(themeTextColor);
        }
        subView = findViewById(R.id.stop);
        if (subView != null)
        {
            ImageView imageView = (ImageView) subView;
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks storage, the playlist, the index and the item type, then hands the item, its folder
     * and the ringtone type to SetRingtoneService; each failure shows a toast instead.
     */
    private void setSound(int trackIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        // Requires mounted external storage; otherwise the toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                // An index outside the playlist yields a null item and the "could not get selected
                // item" toast.
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null)
                {
                    boolean canSetSound = true;
                    String errorMessage = null;

                    // Live streams cannot become sounds; the message uses getSoundTypeName for the
                    // requested type.
                    if (trackItem.type.isLive())
                    {
                        canSetSound = false;
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    }
                    else if ((hasPhoneService() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Ringtones need telephony, so a device without it gets an error;
                        // notification and alarm sounds are still allowed there.
                        canSetSound = false;
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }

                    if (canSetSound == true)
                    {
                        // Hand it all off to the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder goes along so the service can locate the item's file the same
                        // way the playlist does.
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // errorMessage is always set when canSetSound is false.
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Example: for TYPE_ALARM the message is built with the alarm_sound text.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            default:
            {
                // Any other type throws, so callers must pass one of the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Sets the time label's text, looking the label up first if it is not yet bound.
     */
    private void setCurrentTimeText(String timeText)
    {
        // Once found, the view stays cached until the activity is recreated.
        if (currentTimeView == null)    // Try again to bind because the ViewStub layout may be set after these are initialized, so they're null until we try again
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes the row current and asks the service to play it, binding first if needed; nothing
     * plays when the adapter has no item at that index or the service is unbound.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;

        if (playlist != null)
        {
            // The index changes even when nothing ends up playing.
            playlist.setCurrentIndex(index);
        }

        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        // The item comes from the adapter rather than the playlist, so the row shown on screen is
        // the one that decides.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // No item, or no service, means playback does not start.
        if (item != null)
        {
            // The service receives this playlist and is told not to start by itself before the
            // play intent is sent.
            if (audioService != null)
            {
                // Set up and start playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Clearing the view makes refreshPlayerUi take the title from the service again,
                // because it updates the title only when this view is null.
                trackTitleView = null;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                // The TRACK_INDEX extra tells the service which row to play.
                startService(playIntent);

                // When not yet bound, the same intent is used to bind, and the connection callback
                // refreshes the UI; otherwise it is refreshed now.
                if (serviceBound == false)
                {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Stores the text and shows it, looking the view up first if needed.
     */
    private void setTrackTitle(String trackTitle)
    {
        // Stored even when the view is missing, so the title can be shown later and saved with the
        // instance state.
        statusText = trackTitle;   // Keep this around in case we're paused

        if (trackTitleView == null)    // Try again to bind because the ViewStub layout may be set after these are initialized, so they're null until we try again
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Preferences shared by name, holding the shuffle and repeat modes; savePlaybackState and
     * refreshList use the activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Returns the saved shuffle mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved string is the enum's name, as written by setShuffleMode.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;

        // Without a saved mode, the first available source decides.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Default when there is neither a playlist nor a service.
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the shuffle mode on both playlists, persists it, and shows the message if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Both playlists are updated because they can be separate objects; when the connection
            // adopted the service's instance, they are one and the same.
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // Only the mode is changed; the service's playlist is not replaced.
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, then persists it like the
     * shuffle mode.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service is told directly rather than through its playlist, unlike
            // setShuffleMode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Written under REPEAT_MODE in the same preferences as PLAYLIST_MODE.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Writes the first fully visible row, the playlist's playback state and its current index to
     * this activity's preferences; refreshList scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
            {
                firstIndex = 0;
            }

            // getPreferences is private to this activity, unlike getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        // Stored only when a playlist exists; the list position is written
                        // regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch state and posts a runnable that builds the info dialog from the stream
     * details, then shows it. Empty or null details leave only the item's own fields and record
     * the URL in lastBadHtml.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo)
    {
        // Cleared at once, so a late cancel of the progress dialog finds no task to stop.
        trackInfoTask = null;
        pendingTrack = null;

        // Posted so the dialog calls run on the activity's thread.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String details = "";

                // Details count only when they are non-null and not the shared empty instance,
                // compared by reference.
                if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                {
                    String lineSeparator = System.getProperty("line.separator");

                    // The item title comes first, with the song title two line breaks below when
                    // there is one.
                    trackInfoTitle = trackItem.title;
                    String description = trackInfo.getSongTitle();
                    if (description.length() > 0)
                    {
                        trackInfoTitle += (lineSeparator + lineSeparator + description);
                    }

                    // A status of 0 shows the offline text; any other value shows online.
                    String statusString = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    details += statusString + lineSeparator;

                    int currentListeners = trackInfo.currentListeners;
                    int listenerLimit = trackInfo.uniqueListeners;
                    // Both listener numbers fill one text: the current count and the count taken
                    // from uniqueListeners.
                    String currentListenersString = getString(R.string.metadata_current_listeners, currentListeners, listenerLimit);
                    details += currentListenersString + lineSeparator;

                    int peakListeners = trackInfo.peakListeners;
                    String peakListenersString = getString(R.string.metadata_peak_listeners, peakListeners);
                    details += peakListenersString + lineSeparator;

                    int maxListeners = trackInfo.maxListeners;
                    String maxListenersString = getString(R.string.metadata_max_listeners, maxListeners);
                    details += maxListenersString + lineSeparator;

                    int bitrate = trackInfo.bitrate;
                    String bitrateString = getString(R.string.metadata_bitrate, bitrate);
                    // The bitrate line is last and has no trailing separator, so the text has five
                    // lines in all.
                    details += bitrateString;
                }
                else
                {
                    // Without details only the item title is shown, and the shoutcast section
                    // stays empty.
                    trackInfoTitle = trackItem.title;
                }

                // An empty string hides the shoutcast section in onPrepareDialog.
                trackInfoShoutcast = details;

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Artist, album and year are cleared so that onPrepareDialog hides those sections;
                // the description comes from the item.
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // Recorded after showing, so the next request for the same stream skips the query.
                if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
                {
                    lastBadHtml = trackItem.url;
                }
            }
        };

        // Show the new dialog with the track info
        if (handler != null)
        {
            handler.post(runnable);
        }
    }

    /*
        Adopt the service's playlist position and playback state for a newly loaded playlist.
    */
    private void syncWithService(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            // Without a service playlist only the hand-over below happens, with no index or state
            // copied.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The index search runs only when the service's playlist does not already match
                // the current field. If it is not the same playlist as the new one either, the
                // service keeps its own.
                if (servicePlaylist.matches(playlist) == false)
                {
                    // The return skips setPlaylist, so a service playing another playlist is left
                    // alone.
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service's index is used only when it points at the item the service is
                    // actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if index 3 holds a different item from the service's current one,
                    // the search falls back to looking the item up in the new playlist.
                    if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The item is looked up first; then its URL is tried, which finds
                            // tracks that are equal in content but different objects.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // -1 from both searches leaves the new playlist's index unchanged.
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Invalid indexes, including -1, are never applied.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied so the list rows show paused or playing correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new playlist becomes the service's, unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when both exist and the service holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()) == true));
    }

    /**
     * Below API 23 no permission is needed to write settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // From API 23 (M) writing system settings needs the user's explicit grant, checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, yields false.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * One listener serves OK and Cancel and tells them apart through its which argument; the
     * cancel listener covers dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; without the item, the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            // The request is satisfied, so onCreateOptionsMenu will not start the spinner again.
            startProgressWhenReady = false;
        }
        else
        {
            // The menu is not ready yet; start the spinner once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any waiting spinner request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, so a later menu creation will not start a spinner.
        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time, progress ticking and play/pause buttons in line with the service,
     * but only while the service plays this playlist.
     */
    private void refreshPlayerUi()
    {
        // For another playlist, or no service, the controls are left as they are.
        if ((audioService != null) && (isPlayingThisPlaylist() == true))
        {
            if (audioService.hasTrack() == true)
            {
                // The title is taken only when the view is unbound; playTrack clears it to force
                // this.
                if (trackTitleView == null)
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int position = audioService.getPosition();
                // A position of -1 shows 0:00, the same rule the progress runnable uses.
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second update cycle when playing. The label's callbacks are not
                // cleared first, so repeated calls can queue more than one update cycle.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressRunnable, (1 * 1000));
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // The buttons follow isPlaying in every branch, with or without a track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107500.PlaylistManager.action.SAVE", null, this, Radio107500_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107500_playlist.json");
        // The playlist goes through a static slot rather than the intent, so it is set before the
        // service starts and reads it.
        Radio107500_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The answer comes back as PLAYLIST_SAVED or ERROR with ERROR_SAVING.
        startService(intent);
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107500.PlaylistManager.action.LOAD", null, this, Radio107500_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107500_playlist.json");
        // Passed as a long, matching the values onCreate and onRestart supply.
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this activity's path, modes and id, passes it to the manager,
     * and asks it to fill the playlist from the four resource arrays, save it, and report
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107500_PlaylistManager.class);
        // Unlike onCreate, the expander gets no resources; the resource ids travel in the intent
        // instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio107500/radio_playlist_480849_504518_107500";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        // A local variable here, so the field keeps the old playlist until the EXPANDED broadcast
        // replaces it.
        Playlist playlist = expander.build();
        // Set before startService, like savePlaylist, so the manager reads this playlist.
        Radio107500_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107500_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107500_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107500_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107500_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107500_playlist.json");
        // The saved file is what a later loadPlaylist reads.
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter or gives the existing one the current playlist, scrolls to the saved
     * row, and runs any pending auto-play when a service is present.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView recyclerView = this.recyclerView;
        LinearLayoutManager layoutManager;
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter adapter;

        // The first call creates the adapter with this activity as its click, context-menu and
        // host listener.
        if (recyclerAdapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107500);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Later calls keep the adapter and only swap the playlist.
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row saved by savePlaybackState; 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            layoutManager = this.layoutManager;
            if (layoutManager != null)
            {
                // Example: a stored listIndex of 12 scrolls the list so row 12 is shown.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service; otherwise the requests stay set for the
        // service connection to handle.
        if ((playlist != null) && (audioService != null))
        {
            // An explicit row from the intent takes precedence over plain auto-play.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);

                // Auto-play starts only when the service reports stopped, or is paused on a
                // different playlist. Either way the request is consumed below, so it is tried at
                // most once.
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (isSame == false)))
                {
                    playTrack(autoPlayTrack);
                }
                // Both requests are cleared whether or not playback started, so they are tried at
                // most once.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart == true)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (isSame == false)))
                {
                    playTrack(0);
                }
                // Cleared here too, matching the explicit-row branch.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, looking the buttons up if needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing this playlist; playing another playlist
        // shows play.
        boolean showPause = ((isPlaying == true) && (isPlayingThisPlaylist() == true));

        if (playButton == null)    // This can potentially be called on play or pause within some life cycles without onStart() being called on the service connection
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)    // This can potentially be called on play or pause within some life cycles without onStart() being called on the service connection
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the fixed event name "radio_event".
     */
    private static String getEventName()
    {
        String name = "Radio";
        return(name.toLowerCase() + "_event");
    }

    /**
     * Receives the playlist manager's results: installs loaded or expanded playlists, starts an
     * expansion when nothing could be loaded, and hides the spinner when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action is compared against a literal string; unknown actions fall through with
            // no effect.
            String action = intent.getAction();

            // A loaded playlist replaces the field, gets the saved shuffle mode with repeat OFF,
            // is synced with the service, shown, saved again and handed to the service when
            // needed.
            if ("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: the service is updated when it had none or was on this same
                // playlist.
                boolean serviceNeedsUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // Repeat is reset to OFF on every load, whatever was stored.
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio107500_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The field changes before syncWithService, so that method compares against
                    // the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's position and state into the new playlist before the
                    // list is drawn.
                    syncWithService(playlist);

                    refreshList();
                    // Saving right after loading refreshes the stored file.
                    savePlaylist();

                    // serviceNeedsUpdate is true only with a non-null service, so this dereference
                    // is covered.
                    if (serviceNeedsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI is refreshed before the blink check, as in the service connection.
                    refreshPlayerUi();

                    // A service paused on this playlist starts the blinking time label.
                    if ((audioService != null) && (isPlayingThisPlaylist() == true))
                    {
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from resources, which also
                // saves it.
                expandPlaylist();
            }
            else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same pattern as PLAYLIST_LOADED, minus the extra save, since expandPlaylist
                // asked the manager to save after expanding.
                boolean serviceNeedsUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio107500_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    // The list shows the expanded tracks before the service is updated.
                    refreshList();

                    if (serviceNeedsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.moscow.Radio107500.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum name; a missing extra ignores the error.
                String statusString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf expects an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion failure changes the UI, by stopping the spinner; save and
                    // load failures are ignored.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            // Other statuses are not error states.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so they cannot overwrite this screen.
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            // A state change updates the seek bar, time label, buttons and blink, then redraws the
            // list.
            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Stopped resets progress to 0:00, shows play, and starts blinking from a
                    // visible label.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // The label is forced visible after the blink starts, so the blink begins
                        // from a shown state.
                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track text.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing takes the title from the service, shows pause and blinks until
                    // playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown during preparation so the user can stop the load.
                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Playing refreshes everything from the service and stops the blink with the
                    // label left visible.
                    case Playing:
                    {
                        // This also restarts the one-second progress cycle.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows play and blinks the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if ((blinkController != null))
                        {
                            blinkController.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Update the track in the list for e.g. the pause button
                RecyclerView recyclerView = Radio107500.this.recyclerView;
                // Redraws every row so the row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                if (seekBar != null)
                {
                    // The seek bar uses the same units as the formatter.
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While stopped, any new text is blanked unless
                // no_track is already showing.
                String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) &&
                    (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                {
                    // Keeps the title blank after a stop even if the service still reports text.
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title; a null one changes nothing.
                String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Checks, in the background, the cache service's records for every playlist track against the
     * files on disk and the service's playback state. It returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Radio107500 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache record is changed.
            boolean updateNeeded = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            else
            {
                // The two policy checks are read once and used for every track.
                boolean allowCache = CachePolicy.isCacheAvailable();
                boolean allowQueue = CachePolicy.isDownloadAllowed();

                // With a service the file checks are also matched with playback state; without
                // one, only the file checks run.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, compare against an empty item.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    String url;
                    boolean isCurrentTrack;

                    // The loop ends early when the task is cancelled.
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        url = item.url;
                        // With an empty currentItem this is false for every track.
                        isCurrentTrack = item.isSameAs(currentItem);

                        // Only tracks the cache service already tracks are checked against disk.
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            boolean cacheItemExists;
                            // An available entry stays available only if caching is allowed and
                            // its named file exists at the service's path.
                            if (cacheItem.available)
                            {
                                cacheItemExists = ((allowCache == true) && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                // A missing file marks the entry unavailable.
                                if (cacheItemExists == false)
                                {
                                    activity.audioCacheService.setAvailable(url, false);
                                    updateNeeded = true;
                                }
                            }
                            else
                            {
                                // Example: state DOWNLOADED, not available, file present: the
                                // entry becomes available. With the file missing, its state drops
                                // to NONE; either way the list needs a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheItemExists = ((allowCache == true) && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (cacheItemExists == true)
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries begin downloading only when the policy allows it and
                            // the item is downloadable and not live.
                            if ((allowQueue == true) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && (item.type.isLive() == false))
                                {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark on anything other than the current
                                // track of this playlist becomes STOPPED.
                                if ((playlistMatch == false) || (isCurrentTrack == false))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (playlistMatch == true)
                        {
                            if (isCurrentTrack == true)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming separates a stream from playback of a cached
                                    // file.
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk checks run; no playback marks change.
                    int trackCount = activity.playlist.size();
                    String url;

                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        url = item.url;

                        // Same availability rules as the branch above.
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            boolean cacheItemExists;
                            if (cacheItem.available)
                            {
                                cacheItemExists = ((allowCache == true) && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (cacheItemExists == false)
                                {
                                    activity.audioCacheService.setAvailable(url, false);
                                    updateNeeded = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheItemExists = ((allowCache == true) && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (cacheItemExists)
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask result type.
            return (new Boolean(updateNeeded));
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean updateNeeded = (Boolean) result;

            if ((isCancelled() == false) && (updateNeeded == true))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView recyclerView = activity.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives file metadata from the asset or remote task and shows it in the info dialog.
     */
    class AudioFileMetadataTaskListener implements InfoCallback
    {
        AudioItem item;

        AudioFileMetadataTaskListener(AudioItem item)
        {
            this.item = item;
        }

        /**
         * A null trackInfo still opens the dialog, with artist, album and year blank.
         */
        @Override
        public void onTrackInfo(final TrackInfo trackInfo)
        {
            // Cleared at once, so a cancel of the progress dialog no longer finds this task.
            trackInfoTask = null;
            pendingTrack = null;

            // Posted so removing and showing dialogs happens on the activity's thread.
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = item.title;
                    // Unreadable tags come as null, which leaves artist, album and year blank.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    // Shoutcast details are cleared because file metadata has none, which hides
                    // that section.
                    trackInfoDescription = item.description;
                    trackInfoShoutcast = "";
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };

            // Without a handler the dialog would not change.
            if (handler != null)
            {
                handler.post(runnable);
            }
        }
    }

    /**
     * Passes stream details to showTrackInfo, which handles empty and null results.
     */
    class StreamInfoTaskListener implements StreamInfoTask.ResultListener
    {
        AudioItem item;

        StreamInfoTaskListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onResult(TrackInfo2 trackInfo)
        {
            showTrackInfo(item, trackInfo);
        }
    }
}
