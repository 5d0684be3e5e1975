/*
 * Shows one radio playlist built from resource arrays, drives an audio playback service through
 * start intents, and mirrors its state in play, pause and stop buttons, a title line and an
 * elapsed-time view. When the playlist is expandable, a playlist manager service loads, expands
 * and saves it as a JSON file and reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist handed to the view and the service.
 * AudioServiceReceiver updates the controls from playback broadcasts, and background tasks fetch
 * track or stream details that fill two managed dialogs. The service binding and all three
 * receivers are set up in onStart and released in onStop, so live UI updates only happen between
 * those calls.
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
 * Serves as its own click, item-click and context-menu listener; refreshPlaylistView passes this
 * instance three times to the PlaylistAdapter, so row taps and long presses land in onItemClick
 * and onCreateItemContextMenu here.
 */
public class Radio107523 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle, kept apart from the view so it survives in the saved
     * bundle and so the receivers can compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader pendingLoader;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set as soon as bindService is called, before any connection callback, so onStart does not
     * bind a second time and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    private SeekBar progressBar;
    private CacheSyncTask cacheSyncTask;
    /**
     * The ringtone, notification and alarm flags start false and the share flags true;
     * onCreateItemContextMenu and onContextItemSelected offer or act on an entry only when its
     * flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareShown = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a fresh launch that did not come from a notification; the first point that has
     * both a playlist and a connected service consumes it and clears it.
     */
    private boolean startPlaybackPending;
    private Playlist playlist;
    /**
     * Track position from the AutoPlayTrack extra, read only when there is no saved bundle; -1
     * means no request, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Despite its name this holds the playlist position of the item to use as a sound, passed
     * through from the context menu; -1 means no request is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Context-menu group that started the sound request (1, 2 or 3); it doubles as the permission
     * request code, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRequestCode = -1;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private int lastRotation = -1;
    int stationNameId = -1;
    /**
     * Default colour for controls until applyToolbarColors replaces it with a theme or swatch
     * colour; tintColor starts from the same value.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int swatchColor;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private View infoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after the description is laid out.
     */
    int infoScrollY;
    /**
     * These track info strings are what dialog 2 displays; setTrackInfo or the info callback fills
     * them, and they travel through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way, which onCreate
     * uses after recreation to pick a zero max age for the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running background fetch for track details, cancelled from the progress dialog or onDestroy
     * and cleared by every result callback.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata request failed; written from a task callback,
     * hence volatile, and read by isNewHtml so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Connection for the playback service: stores the service, syncs the playlist between activity
     * and service, then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The service is reached through a reference held by the binder; audioService may
            // still be null afterwards, which every later check here allows for.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance, so both share one current index and
                // playback state; a different non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given ours without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track requested through the AutoPlayTrack extra wins over the default start at
                // track 0; both requests are consumed so a later rebind does not restart playback.
                // As in refreshPlaylistView, playback starts only when the service is stopped or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on another station's playlist, so samePlaylist is
                // false and canStart is true; paused on this playlist, canStart is false, so
                // rebinding never restarts a paused track.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service; it sets audioCacheService, which the cache menu actions
     * and CacheSyncTask use when it is non-null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            // The file is selected first, then the activity's own cache file is merged into it;
            // the order matters because the merge targets the selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107523_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            pendingLoader = null;
        }

    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the view, so two ticks make one full blink; a null view skips
                // the tick without flipping the flag.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }

    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00"
                    // instead of a formatted value.
                    if (i != -1) {
                        progressBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        progressBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead of the bar.
                int i = audioService.getPosition();
                if (i != -1) {
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Also the base of getEventName, which lower-cases it to "radio_event".
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107523_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of classes that may act as this screen's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A shareable item then gets " " plus its URL appended. With no title
     * the URL alone is used, and a null item gives an empty string. A non-empty result is passed
     * through the listening_to format string; an empty one is returned as is.
     */
    private String getListeningText(AudioItem audioitem) {

        String s = "";
        if (audioitem != null) {
            String title = audioitem.title;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Parentheses are added only when at least one detail exists. Example: album "B"
                // and year "2001" with no artist give "Song (B, 2001)"; no artist, album or year
                // leaves "Song" unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist && hasAlbum) {
                        String details = (new StringBuilder()).append(text).append(artist).append(", ").append(album).toString();
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                        text = details;
                    } else if (hasArtist) {
                        String details = (new StringBuilder()).append(text).append(artist).toString();
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                        text = details;
                    } else if (hasAlbum) {
                        String details = (new StringBuilder()).append(text).append(album).toString();
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                        text = details;
                    } else if (hasYear) {
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }
                    title = (new StringBuilder()).append(text).append(")").toString();
                }
                if (audioitem.hasUrl()) {
                    if (title.length() > 0) {
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    }
                    title = (new StringBuilder()).append(title).append(audioitem.url).toString();
                }
                s = title;
            } else {
                // Without a title no details are used at all, even when artist or album are set;
                // only a non-empty URL counts.
                String url = audioitem.url;
                s = "";
                if (url != null) {
                    int urlLength = audioitem.url.length();
                    s = "";
                    if (urlLength > 0) {
                        s = audioitem.url;
                    }
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, new Object[] {
                s
        }) : "";
    }

    /**
     * Entry point for setting an item as ringtone, notification or alarm sound once writing
     * settings is allowed. It first needs external storage write permission; without it, it either
     * explains via a dialog or asks at once, using the group code as request code, and the grant
     * is handled in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int i, int j) {
        pendingRequestCode = i;
        pendingSoundType = j;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; only
                        // the positive button keeps the pending values, because the permission
                        // result handler still needs the stored position.
                        switch(j) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case -1:
                                ActivityCompat.requestPermissions(Radio107523.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }

                });
                // Pending values stay set here until the dialog resolves or the permission result
                // arrives.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // Group code maps to the sound type setAsSound expects: 1 stays 1, 2 stays 2, 3 becomes 4.
        // Example: group 3 for position 5 calls setAsSound(5, 4).
        switch(i) {
            default:
                break;

            case 1:
                setAsSound(j, 1);
                break;

            case 2:
                setAsSound(j, 2);
                break;

            case 3:
                setAsSound(j, 4);
                break;
        }
        // Reached only when permission was already held, so the request is finished and cleared.
        pendingRequestCode = -1;
        pendingSoundType = -1;
        return;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long l) {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107523.PlaylistManager.action.LOAD", null, this, Radio107523_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107523_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called from the stream info task callbacks, which may run off the UI thread: the task fields
     * are cleared at once and all dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem audioitem, final TrackInfo2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // infoScrollY is reset so a new result opens at the top.
                    removeDialog(3);
                    setTrackInfo(audioitem, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.url);
                }

            });
        }
    }

    /**
     * Fills the info fields for a live stream; streams carry no artist, album or year, so those
     * are blanked, and the stream statistics go into the shoutcast text.
     */
    private void setTrackInfo(AudioItem audioitem, TrackInfo2 metadata) {
        String s;
        // The value from TrackInfo2.empty() is compared by reference and treated the same
        // as null. Example: item title "Station" with song title "X" gives "Station", two line
        // separators, then "X".
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioitem.title + separator + separator + metadata.getSongTitle() : audioitem.title;
            // Status 0 gives the offline string and any other value the online one; each count
            // follows on its own line, current and unique listeners sharing one line.
            s = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, whether or not metadata arrived.
        trackInfoDescription = audioitem.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist (which may be the same
     * object), then stores the enum name under PLAYLIST_MODE so getPlaylistMode picks it up later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        Playlist playlist1;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
        }
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // Menu actions pass null, so only the indicator button shows a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern for repeat mode: service first, then the local playlist, then the enum name
     * under REPEAT_MODE in the settings preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist; while the service plays
     * another playlist, play stays visible. Buttons are looked up lazily because callers may run
     * before onCreate stored them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if(playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL gives false.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Asks for consent, then opens the system screen for writing settings with result code 50;
     * onActivityResult resumes the stored request if access was granted.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRequestCode = i;
        pendingSoundType = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Targets this package's own settings page so the user lands on its entry
                        // directly.
                        intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }

        });
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the previous text instead
     * of queueing another toast; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Accepts the sound types setAsSound receives (1, 2 and 4); 3 and every other value throw
     * IllegalArgumentException. Example: 4 returns the alarm_sound string.
     */
    private String getSoundTypeName(int i) {
        int j;

        switch(i) {
            case 2:
                j = R.string.notification_sound;
                break;

            case 4:
                j = R.string.alarm_sound;
                break;

            case 3:
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                j = R.string.ringtone;
                break;
        }
        return getString(j);
    }

    /**
     * Always yields "radio_event"; callers call it and discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist descriptor built from the asset path, current shuffle mode, repeat off
     * and the class name as id, then sends EXPAND with the four resource array IDs and asks for a
     * save afterwards. The PLAYLIST_EXPANDED broadcast later installs the result and hides the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107523_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio107523/radio_playlist_480849_504518_107523";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        // The descriptor is handed to the manager before the intent is sent, so the expand request
        // has it in place when it runs.
        Radio107523_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107523_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107523_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107523_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107523_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107523_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }


    /**
     * Binds the current playlist to the list, restores the saved scroll row, then consumes a
     * pending auto-play or start request under the same rule as onServiceConnected. Without a
     * connected service the requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(playlistView != null) {
            if(playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107523));
            }  else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Row saved by savePlaybackState; 0 when nothing was saved.
                int j = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(j);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean flag = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !flag) {
                        playTrackAt(autoPlayTrack);
                    }
                    // An explicit track request also clears startPlaybackPending below, so the
                    // default start at track 0 never follows it.
                    autoPlayTrack = -1;
                } else {
                    if (!startPlaybackPending) {
                        return;
                    }
                    boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !flag1) {
                        playTrackAt(0);
                    }
                }
                startPlaybackPending = false;
                return;
            }
        }
    }


    /**
     * A named preferences file, unlike getPreferences used for the list row, which is private to
     * this activity class.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved name, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedPreferences = getSettingsPrefs();
        String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shufflemode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shufflemode == null) {
            if(playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else
            if(audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row (-1 when none is fully visible becomes 0), plus the
     * playlist's playback state and current index when a playlist exists; nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1) {
                i = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", i);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this, so a service playing another playlist does not drive this
     * screen's controls.
     */
    private boolean isPlayingPlaylist() {
        boolean flag = false;
        if(audioService != null && playlist != null) {
            AudioService audioservice = audioService;
            flag = playlist.isSameAs(audioservice.getPlaylist());
        }
        return flag;
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions need no runtime grant, so the
     * result is true there.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE
     * (0); setAsSound needs it true for ringtone type 1.
     */
    private boolean isNotGsmPhone() {
        boolean flag = false;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if(telephonymanager == null || telephonymanager.getPhoneType() != 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * If the menu is not built yet, the request is stored in startProgressWhenReady and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean flag;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    private void hideRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when both the timer and the time view exist; the view is forced visible so it
     * cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a cache service or a file name; otherwise checks that the file exists at the
     * path the cache service reports.
     */
    private boolean isCachedFilePresent(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only when the
     * title view has been dropped (playTrackAt and onStop null it), and position polling restarts
     * while playing.
     */
    private void updatePlayerUi() {
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                String s;
                if(i != -1) {
                    s = TimeFormatter.format(i);
                } else {
                    s = "0:00";
                }
                setCurrentTimeText(s);
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the JSON file; the
     * PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107523.PlaylistManager.action.SAVE", null, this, Radio107523_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107523_playlist.json");
        Radio107523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * After a load or expand produces a new playlist object, carries the service's current track
     * and playback state over to it, then gives it to the service. If the service's playlist
     * matches neither the old nor the new one, the service is left untouched.
     */
    private void setCurrentPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches the old one skips the index search; only the
                // playback state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item equals the item the
                    // service is playing. Example: index 3 but a different item there means the
                    // list was reordered, so the playing item is searched in the new list by item,
                    // then by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioitem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if(i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        // The item id of every entry is the playlist position, which onContextItemSelected reads
        // back; the group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries also require isNotGsmPhone to be true.
            if(ringtoneAllowed && isNotGsmPhone()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Code 50 comes from requestWriteSettingsPermission; the settings are checked again
        // instead of trusting the result code, and a granted request continues with the storage
        // permission step.
        if(i == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * i is the playlist position and j the sound type (1, 2 or 4). Requires mounted external
     * storage, a playlist and a non-live item; type 1 also needs isNotGsmPhone. The actual work is
     * left to SetRingtoneService, which receives the item, folder and type.
     */
    private void setAsSound(int i, int j) {
        boolean flag = "mounted".equals(Environment.getExternalStorageState());
        if(flag && playlist != null) {
            boolean flag1 = playlist.isValidIndex(i);
            AudioItem audioitem = null;
            if(flag1) {
                audioitem = playlist.getItem(i);
            }
            if(audioitem != null) {
                // Live streams cannot become a sound; the toast names the requested type via
                // getSoundTypeName.
                if(audioitem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                    }), Toast.LENGTH_LONG).show();
                } else if(isNotGsmPhone() || j != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else if(flag) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getSoundTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * The playlist index moves even when nothing else happens; playback starts only if the adapter
     * has an item at that position and the service exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerUi fetch the now-playing
            // text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the activity is not bound yet, it binds with the same play intent and stops
                // here; onServiceConnected then updates the UI.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Routes the control bar buttons and the shuffle and repeat indicators by view id; views with
     * other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        int i;
        AudioService audioservice;
        Intent intent;
        String s;
        Playlist.RepeatMode repeatmode;
        if(view != null) {
            i = view.getId();
            if(i == R.id.play) {
                // Play hands this playlist to the service and starts it at the current index, or 0
                // without a playlist; pause and stop only send the matching action and need a
                // service.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if(playlist != null) {
                        j = playlist.getCurrentIndex();
                    } else {
                        j = 0;
                    }
                    intent1.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", j);
                    intent1.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    startService(intent1);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(i == R.id.pause) {
                if(audioService != null) {
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if(i == R.id.stop) {
                if(audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
            } else if(i == R.id.prev) {
                // When the service plays this playlist, it moves the track itself; otherwise only
                // the local index moves and the list is redrawn, with no playback.
                if(isPlayingPlaylist()) {
                    audioservice = audioService;
                    intent = new Intent(audioservice.getPreviousAction(), null, this, audioservice.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(i == R.id.next) {
                if(isPlayingPlaylist()) {
                    audioservice = audioService;
                    intent = new Intent(audioservice.getNextAction(), null, this, audioservice.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(i == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the effective mode from
                // getPlaylistMode, not only the local playlist.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    s = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, s);
                } else {
                    s = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, s);
                }
            } else if(i == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF, so the first press turns on ONE_TRACK.
                repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatmode) {
                    case OFF:
                        repeatmode = Playlist.RepeatMode.ONE_TRACK;
                        s = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatmode, s);
                        break;

                    case ONE_TRACK:
                        repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatmode, s);
                        break;

                    case ALL_TRACKS:
                        repeatmode = Playlist.RepeatMode.OFF;
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatmode, s);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action; -1 as id is passed to the
     * base class. A case that breaks without acting still reports the item as handled through the
     * final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if(i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int k = menuitem.getGroupId();
        // Info only stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        if(k == 6) {
            if(playlist != null) {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null) {
                    audioitem5.type.isLive();
                    trackInfoItem = audioitem5;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first make sure settings can be written, then go through the storage
        // permission step in setSoundWithPermission.
        switch(k) {
            case 1:
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                    return true;
                }
                break;

            case 2:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                    return true;
                }
                break;

            case 3:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                    return true;
                }
                break;

            case 4:
                if(shareAllowed) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if(audioitem2 != null) {
                            String s6 = getListeningText(audioitem2);
                            // An item with neither title nor URL is shared as listening to the
                            // station's name.
                            if(s6.length() == 0) {
                                s6 = getString(R.string.listening_to, new Object[] {
                                        StationNames.getName(this, stationNameId)
                                });
                            }
                            Intent intent3 = new Intent(Intent.ACTION_SEND);
                            intent3.setType("text/plain");
                            intent3.putExtra("android.intent.extra.TEXT", s6);
                            intent = intent3;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads a non-live item and plays it when done: a PLAY intent carrying index,
            // playlist id, manager prefix, title and a pending playlist LOAD intent is wrapped in
            // a PendingIntent for the cache service to fire.
            case 11:
                if(playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
                        // Request codes come from IdGenerator, so each PendingIntent gets its own
                        // code and is not merged with an earlier one for an equivalent intent.
                        int l2 = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String s2 = audioitem.title;
                        Intent intent1 = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                        intent1.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", i);
                        intent1.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                        if(playlist1 != null) {
                            intent1.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent1.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107523_PlaylistManager.getActionPrefix());
                        if(s2 != null && !s2.isEmpty()) {
                            intent1.putExtra("com.fenvanix.moscow.extra.TITLE", s2);
                        }
                        Intent intent5 = Radio107523_PlaylistManager.createLoadIntent(this, "Radio107523_playlist.json");
                        intent1.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent5, 0));
                        PendingIntent pendingintent6 = PendingIntent.getService(this, l2, intent1, 0);
                        if(pendingintent6 == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent with the autoplay flag set.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioitem.url, false, true, pendingintent6);
                        } else {
                            Intent intent6 = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem.url);
                            intent6.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                            intent6.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingintent6);
                            startService(intent6);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                if(playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if(audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLive()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioitem1.url);
                            return true;
                        }
                        Intent intent2 = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem1.url);
                        intent2.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                        startService(intent2);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; there is no intent fallback here.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if(audioitem3 != null) {
                        audioCacheService.cancelDownload(audioitem3.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(i);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the track currently selected in this playlist while
                // the service plays it; any other position breaks without acting.
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent7 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent7);
                    return true;
                }
                break;

            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent8 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent8);
                    return true;
                }
                break;

            // Resets the stored progress to 0: for the current track the service position too,
            // otherwise only the cache record; the list is redrawn only when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean updated = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(i), 0);
                        }
                        updated = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(i), 0);
                        updated = true;
                    }
                    if(updated) {
                        RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                        if(adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete uses the connected cache service, or sends a DELETE intent to it when not
                // connected.
                if(playlist != null) {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if(audioitem4 != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioitem4.url);
                            return true;
                        }
                        Intent intent4 = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem4.url);
                        startService(intent4);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Builds the controls, restores saved state, then chooses how to get the playlist: from the
     * manager's JSON file when it is expandable, straight from resource arrays when not, or
     * nothing new while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107523_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own layout id.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if(view == null &&viewstub != null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if(stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }
        // flag ends up true when a track info fetch was in progress before recreation.
        boolean flag = false;
        if(bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            AudioItem audioitem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            trackInfoItem = audioitem;
            if(audioitem != null) {
                flag = true;
            } else {
                flag = false;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean flag1 = false;
        if(intent != null) {
            // The extra is read only on a fresh create, so a rotation does not replay the
            // requested track.
            if(bundle == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            flag1 = intent.getBooleanExtra("fromNotification", false);
        }
        boolean flag2;
        // Example: a fresh launch from a notification gives false, so playback is not restarted at
        // track 0.
        if(bundle == null && !flag1) {
            flag2 = true;
        } else {
            flag2 = false;
        }
        startPlaybackPending = flag2;
        if(!Radio107523_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107523_track_types, R.array.Radio107523_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                boolean flag3;
                long l;
                // The file is accepted up to 86,400,000 ms (24 hours) old, but with a track info
                // dialog shown or being fetched the max age is 0.
                if(showingTrackInfo || flag) {
                    flag3 = false;
                } else {
                    flag3 = true;
                }
                l = 0L;
                if(flag3) {
                    l = 86400000L;
                }
                loadPlaylistFile(l);

            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio107523/radio_playlist_480849_504518_107523";
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander resourcesBuilder = playlistexpander.withResources(this, R.array.Radio107523_track_files,
                        R.array.Radio107523_track_titles, R.array.Radio107523_track_descriptions,
                        R.array.Radio107523_track_types);
                resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcesBuilder.shuffleMode = getPlaylistMode();
                resourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourcesBuilder.id = getClass().getName();
                playlist = resourcesBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its result broadcast will arrive later; only the flags are
            // set, and the spinner only for an expansion.
            if(bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio107523_track_types, R.array.Radio107523_track_files);
            }
            if(Radio107523_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // Only the rotation at create time is stored.
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * i of -1 takes the control colour from the toolbar theme; any other value is used as is.
     * tintColor starts as the text colour and becomes the theme's accent when a toolbar theme
     * exists.
     */
    private void applyToolbarColors(int i) {
        if(i == -1) {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(j != 0) {
                int k = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, j));
                textColor = k;
            }
        } else {
            textColor = i;
        }
        tintColor = textColor;
        int l = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(l != 0) {
            int i1 = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, l), textColor);
            tintColor = i1;
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null) {
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null) {
            imageview1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null) {
            textview.setTextColor(textColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null) {
            textview1.setTextColor(textColor);
        }
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null) {
            imageview2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch(i) {
            case 2:
                // The inflated view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not reopen the
                // dialog state.
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i1) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh one whose preparation starts a new fetch; without a task nothing
                // is removed.
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressdialog.setOnCancelListener(oncancellistener);
                return progressdialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
        if(shareShown) {
            MenuItem menuitem2 = menu.findItem(R.id.share);
            if(menuitem2 != null) {
                menuitem2.setShowAsAction(2);
                if(menuitem2 != null) {
                    menuitem2.setShowAsAction(2);
                    menuitem2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded, and a spinner requested
        // before the menu existed is shown now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callbacks do not post dialog work after destruction.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        switch(menuitem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;

            case R.id.refresh:
                // Saves the scroll row and playback state before re-expanding, so
                // refreshPlaylistView can restore the row after the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case R.id.share:
                String s = "";
                // With a track in the service, the share text is built from its now-playing text
                // plus the URL, whichever playlist it comes from. Example: now playing "X" at URL
                // "u" gives the listening_to text for "X", a space, then "u". The no_track text is
                // never quoted.
                if(audioService != null && audioService.hasTrack()) {
                    String s1 = audioService.getNowPlayingText();
                    if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, new Object[] {
                                s1
                        });
                    }
                    AudioItem audioitem1 = audioService.getCurrentItem();
                    if(audioitem1 != null && audioitem1.hasUrl()) {
                        if(s.length() > 0) {
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        }
                        s = (new StringBuilder()).append(s).append(audioitem1.url).toString();
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    s = getListeningText(playlist.getCurrentItem());
                }
                if(s.length() == 0) {
                    s = getString(R.string.listening_to, new Object[] {
                            StationNames.getName(this, stationNameId)
                    });
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                flag = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the base class also sees them.
                flag = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        if(!flag) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the saved row and track are current whenever the activity leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 is filled from the track info fields; every section hides its heading, divider
        // line and text together when its value is empty.
        if(i == 2) {
            if(showingTrackInfo && infoView != null) {
                TextView textview = (TextView)infoView.findViewById(R.id.title_text);
                if(textview != null) {
                    String s1;
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s1 = trackInfoTitle;
                    } else {
                        s1 = getString(R.string.track_has_no_title);
                    }
                    textview.setText(s1);
                }
                View view = infoView.findViewById(R.id.artist_heading);
                View view1 = infoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)infoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if(textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if(textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                View view2 = infoView.findViewById(R.id.album_heading);
                View view3 = infoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)infoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if(view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if(textview2 != null) {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if(view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if(textview2 != null) {
                        textview2.setVisibility(View.GONE);
                    }
                }
                View view4 = infoView.findViewById(R.id.year_heading);
                View view5 = infoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)infoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if(view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                    }
                    if(textview3 != null) {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                    if(view5 != null) {
                        view5.setVisibility(View.GONE);
                    }
                    if(textview3 != null) {
                        textview3.setVisibility(View.GONE);
                    }
                }
                View view6 = infoView.findViewById(R.id.shoutcast_heading);
                View view7 = infoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(view6 != null) {
                        view6.setVisibility(View.VISIBLE);
                    }
                    if(view7 != null) {
                        view7.setVisibility(View.VISIBLE);
                    }
                    if(textview4 != null) {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view6 != null) {
                        view6.setVisibility(View.GONE);
                    }
                    if(view7 != null) {
                        view7.setVisibility(View.GONE);
                    }
                    if(textview4 != null) {
                        textview4.setVisibility(View.GONE);
                    }
                }
                View view8 = infoView.findViewById(R.id.description_heading);
                View view9 = infoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)infoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(view8 != null) {
                        view8.setVisibility(View.VISIBLE);
                    }
                    if(view9 != null) {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if(textview5 != null) {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }

                            });
                    }
                } else {
                    if(view8 != null) {
                        view8.setVisibility(View.GONE);
                    }
                    if(view9 != null) {
                        view9.setVisibility(View.GONE);
                    }
                    if(textview5 != null) {
                        textview5.setVisibility(View.GONE);
                    }
                }
            }
        } else if(i == 3) {
            // Dialog 3 starts the fetch for trackInfoItem: a stream info task for live items, an
            // asset task for bundled files, otherwise a remote task; without an item it only shows
            // an error toast.
            final AudioItem audioitem = trackInfoItem;
            if(audioitem != null) {
                if(audioitem.type.isLive()) {
                    // A live URL that failed last time is not queried again; empty metadata is
                    // shown at once instead.
                    if(isNewHtml(audioitem.url)) {
                        trackInfoItem = audioitem;
                        StreamInfoTask.ResultListener streaminfocallback = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(TrackInfo2 metadata) {
                                showTrackInfo(audioitem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the failed URL makes the next request for the same
                                // stream skip the network call.
                                lastBadHtml = audioitem.url;
                                showTrackInfo(audioitem, TrackInfo2.empty());
                            }
                        };
                        StreamInfoTask streaminfotask = new StreamInfoTask(streaminfocallback);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {audioitem.url});
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioitem;
                InfoCallback infocallback = new InfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // A null result counts as a failure and ends in the error toast.
                        if (tags == null) {
                            onTrackInfoFailed();
                            return;
                        }
                        onTrackInfoLoaded(tags.title, tags.album, tags.artist, tags.year);
                    }

                    // Runs from the task callback, so the fields are cleared at once and the
                    // dialog swap is posted to the UI thread.
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioitem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }

                    public void onTrackInfoFailed() {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio107523.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                };
                if(audioitem.isAsset()) {
                    AssetInfoTask assetinfotask1 = new AssetInfoTask(infocallback);
                    trackInfoTask = assetinfotask1;
                    try {
                        String s = audioitem.url;
                        String s8 = playlist != null ? playlist.folder : null;
                        String s9;
                        // Asset items are looked up under the playlist folder when one is set;
                        // e.g. folder "a" and URL "b.mp3" open "a/b.mp3".
                        if(s8 != null && !"".equals(s8)) {
                            s9 = (new StringBuilder()).append(s8).append("/").append(s).toString();
                        } else {
                            s9 = s;
                        }
                        AssetFileDescriptor aassetfiledescriptor[] = new AssetFileDescriptor[1];
                        aassetfiledescriptor[0] = getAssets().openFd(s9);
                        assetinfotask1.execute(aassetfiledescriptor);
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio107523.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteinfotask1 = new RemoteInfoTask(infocallback);
                trackInfoTask = remoteinfotask1;
                remoteinfotask1.execute(new String[] {audioitem.url});
                return;
            }
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio107523.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; 0 in the first result is
     * PERMISSION_GRANTED. Code 3 maps to sound type 4, and the pending request is cleared for
     * every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        switch(i) {
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;

            case 2:
                if(ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingSoundType, 2);
                break;

            case 1:
                if(ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingSoundType, 1);
                break;

            case 3:
                if(ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingSoundType, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed by the manager's last
        // status: EXPANDED expands again, SAVED reloads a file up to 24 hours old; other statuses
        // do nothing.
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Radio107523_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        // The key spelling must match the one read in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && infoView != null) {
            // The scroll offset is read live from the dialog's scroll view only while it is shown;
            // otherwise the previous infoScrollY is not written.
            View view = infoView.findViewById(R.id.scrollview);
            if(view != null) {
                int i = view.getScrollY();
                infoScrollY = i;
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is refreshed on every start.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent of player type 3 unless a binding exists or is already
        // requested; the connection callback then syncs the playlist.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and set to null in onStop, so this check re-registers
        // it after every stop.
        if(audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date if the service is already connected.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean flag = playlistExpandable;
        // An expandable playlist is saved when leaving the screen, unless the manager is saving or
        // expanding at that moment.
        if(flag && !Radio107523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even a requested binding that has not connected yet, matching the flag set
        // before bindService.
        if(serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink and the position updates stop here; onServiceConnected starts them again.
        stopBlinking();
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next lookup finds them again after the stop.
        trackTitleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        // i is the swatch colour, -1 meaning none, and paints the control bar; j goes to
        // applyToolbarColors, where -1 again means the theme colour.
        if(i != -1) {
            swatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {

    setContentView(R.layout.audio_main);
}

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        Radio107523 activity;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            // Walks the playlist and reconciles each cached entry with the disk and the player,
            // checking isCancelled each step; the result says whether anything changed so
            // onPostExecute knows whether to redraw.
            Playlist playlist1 = activity.playlist;
            boolean flag = false;
            if(playlist1 != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used in place
                    // of a current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    flag = false;
                    for(int j1 = 0; j1 < count && !isCancelled(); j1++) {
                        AudioItem audioitem4 = activity.playlist.getItem(j1);
                        if(audioitem4 != null) {
                            String s1 = audioitem4.url;
                            boolean isCurrentItem = audioitem4.isSameAs(currentItem);
                            if(activity.audioCacheService.isTracked(s1)) {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(s1);
                                if(cacheitem1.available) {
                                    // An entry marked available loses that flag when storage is
                                    // unavailable or its file is missing.
                                    if(!(storageAvailable && activity.isCachedFilePresent(cacheitem1.fileName))) {
                                        activity.audioCacheService.setAvailable(s1, false);
                                        flag = true;
                                    }
                                } else if(cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.isCachedFilePresent(cacheitem1.fileName)) {
                                        activity.audioCacheService.setAvailable(s1, true);
                                    } else {
                                        activity.audioCacheService.setStatus(s1, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState state = cacheitem1.state;
                                // Queued entries are downloaded only when auto-download is allowed
                                // and the item is downloadable and not live.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioitem4.isDownloadable() && !audioitem4.type.isLive()) {
                                        activity.audioCacheService.download(audioitem4.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(s1, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused; in any other state it is left unchanged.
                            if(isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(s1, newState);
                                flag = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk availability part runs; playback states are
                    // not touched.
                    int l = activity.playlist.size();
                    flag = false;
                    for(int i1 = 0; i1 < l && !isCancelled(); i1++) {
                        AudioItem audioitem = activity.playlist.getItem(i1);
                        if(audioitem != null) {
                            String s = audioitem.url;
                            if(activity.audioCacheService.isTracked(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                if(cacheitem.available) {
                                    if(storageAvailable && activity.isCachedFilePresent(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(s, false);
                                } else {
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.audioCacheService.setAvailable(s, true);
                                    } else {
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    }
                                }
                                flag = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean)obj;
            // A cancelled run or one with no changes leaves the list as drawn.
            if(!isCancelled() && boolean1 && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            boolean flag = false;
            if("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Checked before the playlist is replaced: the service gets the new playlist only
                // if it had none or held the old one, so another playlist playing there is kept.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    flag = true;
                }
                // A loaded playlist always starts with repeat off, while shuffle comes from the
                // saved preference.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Radio107523_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Carrying the position over comes before refreshing the view, so a pending
                    // auto-play sees the service's state.
                    setCurrentPlaylistFromService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back at once.
                    savePlaylistFile();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                // No usable file, so the playlist is built again by expanding the resources.
                expandPlaylist();
                return;
            }
            if("com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    flag = true;
                }
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist expandedPlaylist = Radio107523_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    setCurrentPlaylistFromService(playlist);
                    // No save here, because the expand request already asked the manager to save
                    // afterwards.
                    refreshPlaylistView();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // A PLAYLIST_SAVED broadcast fails the first test and changes nothing; only ERROR
            // reads the status extra.
            if(!"com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.fenvanix.moscow.Radio107523.PlaylistManager.broadcast.ERROR".equals(s)) {
                String s2 = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if(s2 != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s2);
                    switch (playliststatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public AudioCacheServiceReceiver() {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's playlist; all other
     * broadcasts return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if(!isPlayingPlaylist())
                return;
            if("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(s)) {
                String s4 = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // The state extra is parsed as a PlaybackState name, and each state sets buttons,
                // blinking and progress to match.
                switch(AudioService.PlaybackState.valueOf(s4)) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if(progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(s)) {
                if (progressBar != null) {
                    // The position defaults to 0 when the extra is missing, showing "0:00".
                    int j = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(j);
                    String s5 = TimeFormatter.format(j);
                    setCurrentTimeText(s5);
                    return;
                }
                int j = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                String s6 = TimeFormatter.format(j);
                setCurrentTimeText(s6);
                return;
            }
            if("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String s7 = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; non-empty text is blanked while the
                // service is stopped and the title does not already show no_track.
                if (s7 != null && s7.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s7 = "";
                    }
                } else {
                    s7 = getString(R.string.no_track);
                }
                setTrackTitle(s7);
                return;
            }
            // TRACK_CHANGED fails the first test and is ignored; only ERROR shows its message as
            // the title.
            if(!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(s)
                    && "com.fenvanix.moscow.broadcast.ERROR".equals(s)) {
                String s1 = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if(s1 != null)
                    setTrackTitle(s1);
            }
        }

        public AudioServiceReceiver() {
        }
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts; it reads the action but
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if(!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.fenvanix.moscow.SetRingtoneService.ERROR".equals(s);
            }
        }

        public SetRingtoneReceiver() {
        }
    }
}
