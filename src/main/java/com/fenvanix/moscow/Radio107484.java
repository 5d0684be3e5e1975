/*
 * Runs a single-station audio screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending intents to a bound AudioService. The
 * playlist arrives by one of two paths: built directly from resource arrays in onCreate, or
 * produced by the Radio107484_PlaylistManager service (load, expand, save), whose results come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns the service's
 * state, position, title and error broadcasts into updates to the buttons, seek bar, time and
 * title, but only while the service is playing this screen's playlist. Per-row context menus lead
 * to track info dialogs, sharing, downloads through AudioCacheService, and setting a sound after a
 * two-step permission flow. The service binding and all three receivers are set up in onStart and
 * removed in onStop, and onCreate must run first because it creates the LocalBroadcastManager they
 * use.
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
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate. It is also
 * the row-click and row-context-menu listener for the PlaylistAdapter that refreshAdapter creates,
 * so row taps end in playTrack and context choices end in onContextItemSelected.
 */
public class Radio107484 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved in
     * onSaveInstanceState and restored in onCreate. It is compared with the no_track string, so a
     * stop blanks the title only when it is not already that message.
     */
    private String statusText;
    /**
     * Primary color from onToolbarSwatchReady, painted as the background of the music controls; it
     * stays 0 until a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so after onStop
     * unbinds it still points at the old service.
     */
    private AudioService audioService;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable consults it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Feature switches read in two places that must agree. onCreateItemContextMenu adds a
     * ringtone, notification, alarm or share entry only when its switch is on, and
     * onContextItemSelected acts on that group only when the same switch is on. With these values,
     * share is the only one of the four offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item, forced onto the toolbar, or removes
     * it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The playlist shown and played. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, or
     * built directly in onCreate when the playlist is not expandable. onServiceConnected may swap
     * it for the service's own instance when both describe the same playlist, so index and state
     * changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * Flipped on each blinkTimer tick, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkState = false;

    /**
     * Builds the share text for one item and wraps it in the listening_to string. Callers treat an
     * empty result as nothing to describe and fall back to the station name, which is why empty
     * text gets no wrapper.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        // A null item, or one with no title and no URL, yields empty text. A title with album,
        // artist and year gives, for example, "T (A, B, 1999)". With no title, only the URL is
        // used.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // Brackets appear only if at least one of album, artist or year is present, and ",
                // " goes only between parts that exist. For example, no album with artist "B" and
                // year "1999" gives "T (B, 1999)", and a year alone gives "T (1999)".
                if (showAlbum || showArtist || showYear) {
                    text += " (";

                    if (showAlbum) {
                        text += album;
                        if (showArtist) {
                            text += ", " + artist;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        text += artist;
                        if (showYear) {
                            text += ", " + year;
                        }
                    }
                    else if (showYear) {
                        text += year;
                    }

                    text += ")";
                }

                // When the item has a URL it follows the title part after one space, so a titled
                // item's text ends with its URL.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Ringtone flow state, with -1 meaning nothing pending. The type is one of the
     * EXTERNAL_STORAGE_PERMISSION_* codes and doubles as the permission request code; the index is
     * the playlist row. Both are set before any dialog or system screen opens, because the answer
     * arrives later in a listener, in onActivityResult or in onRequestPermissionsResult. Each end
     * of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the app may now write settings, the stored type and row
     * continue into the storage permission step; otherwise the pending request is dropped. Super
     * is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; if either was reset to -1, returning from the
                // settings screen starts nothing.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    saveToRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound, after write-settings access: it needs permission to write to
     * external storage. When that is already granted it calls setRingtone at once. Otherwise it
     * asks, either directly or after a rationale dialog, and the result continues in
     * onRequestPermissionsResult using the stored row.
     */
    private void saveToRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // In the rationale dialog, OK requests the permission with pendingPermissionType as
            // the request code. Cancel, any other button and dismissing the dialog all clear the
            // pending pair, so a later answer finds nothing to resume.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107484.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code is the type itself (1, 2 or 3), which is how
                // onRequestPermissionsResult picks ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission already held: the type picks the RingtoneManager category. A type outside
            // the three codes sets nothing, and the pending pair is cleared either way.
            switch (type) {
                case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead. Callers
     * pass 86400000 (24 hours) normally, and 0 when track info was showing or pending before
     * recreation.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107484.PlaylistManager.action.LOAD", null, this, Radio107484_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows stream details for a live item once its lookup finishes. The lookup bookkeeping is
     * cleared first, so onSaveInstanceState stops saving a pending item. The dialog work is posted
     * to the handler so it runs on the main thread, whatever thread calls this. A null or empty
     * result shows only the item title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_METADATA);

                    String details = "";

                    // TrackInfo2.empty() is compared by reference, so only that shared empty
                    // instance or null counts as no data. When the stream reports a song title,
                    // the heading becomes the item title, a blank line, then the song: for example
                    // "Station", an empty line, "Song".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                         ? item.title + newLine + newLine + trackInfo.getSongTitle()
                                         : item.title;

                        // The details text has five lines: online or offline (a non-zero status
                        // means online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        details = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        details += newLine;
                        details += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        details += newLine;
                        details += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        details += newLine;
                        details += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        details += newLine;
                        details += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked because stream data does not carry them,
                    // so onPrepareDialog hides those sections. The scroll offset is reset so a new
                    // dialog opens at the top. showingTrackInfo must be true before showDialog,
                    // since onPrepareDialog fills nothing otherwise.
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Looks up the shuffle mode in priority order: the saved preference, then the current
     * playlist's mode, then the service's, then SEQUENTIAL. The preference must hold a ShuffleMode
     * constant name, as setPlaybackMode writes it, because valueOf throws on any other string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(PLAYLIST_MODE_KEY, null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to whatever playlist the service holds.
     * It then saves the mode under PLAYLIST_MODE_KEY, so getPlaylistMode returns it first from
     * then on; commit writes synchronously. A null or empty message, as the options menu passes,
     * changes the mode without a toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode playlistMode, String msg) {
        // Update shuffle mode in playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        // Update shuffle mode in service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        // Save playlist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True when the URL differs from the one whose last live lookup gave no online status.
     * onPrepareDialog uses a false result to skip a new network lookup and show empty details at
     * once. A null URL also gives false.
     */
    private boolean isNewMetadata(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's. Broadcast
     * handling, the play/pause buttons and the prev/next buttons depend on this, so playback of a
     * different playlist leaves this screen's controls untouched.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M on; on earlier releases there is no runtime
     * check, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of setting a sound on Android M and later, when the app lacks write-settings
     * access. It stores the pending pair and explains the request in a dialog. On OK it opens the
     * system screen for the app's package with REQUEST_WRITE_SETTINGS, so onActivityResult can
     * continue the flow; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Reuses a single Toast, created on first use, so quick repeated mode changes replace the
     * visible text instead of queuing one toast per tap. Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. A textColor of -1
     * means the color is derived from the toolbar theme; if no theme is found, the previous
     * textColor stays in use. themedTextColor becomes the accent that ThemeUtils derives from the
     * theme and textColor, or textColor itself when no theme is found.
     */
    private void applyTheme(int textColor) {

        if (textColor == -1) {
            // Get colors
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        themedTextColor = this.textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * index is valid, that the item is not a live stream, and that a ringtone is not being set on
     * a device without telephony. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Check stream type
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds pass this
                    // check on any device.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Cache service state filled in by cacheServiceConnection; cacheBound mirrors whether that
     * connection is live.
     */
    private CacheLoader pendingLoader;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * On connect, it takes the service from the binder, selects the shared cache file and then
     * merges this screen's own cache file into it. On disconnect it clears cacheBound and
     * pendingLoader but keeps the audioCacheService reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107484_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets the repeat mode on the service, on the screen's playlist, and in preferences under
     * REPEAT_MODE_KEY. A null or empty message changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so a bind still in progress is not repeated,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceRef; the null checks below allow for
            // an empty reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is synced first so the buttons, time and title match what the service is
            // already doing; a paused session restarts the blink that onStop stopped.
            syncPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A missing or empty service playlist is given this one, with auto start off. If the
            // service already holds the same playlist, the screen adopts the service's instance
            // and points the adapter at it, so the current index and state come from the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes priority over the default
                // auto-play, which starts at track 0. Like refreshAdapter, it never interrupts a
                // track that is playing or paused on this playlist.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Both flags are cleared whether or not playback started, so a later reconnect
                // after onStop and onStart does not try again.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the time view's visibility. The timer starts when playback is paused. It
     * stops on Preparing, Playing and Stopped and in onStop, each time with the view forced
     * visible so it cannot stay hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Pulls the current state from the service, but only when it is playing this playlist. The
     * title is set only while trackTitleView is null, which is before the first lookup and after
     * playTrack or onStop clear it. A position of -1 shows 0:00. While playing, the progress
     * updater is removed and reposted one second out, so repeated calls never leave two copies
     * running on the time view.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                String currentStr = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
                setTimeText(currentStr);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows play and pause one at a time. A playing service counts as not playing unless it plays
     * this playlist, so the play button stays visible here while another playlist plays. Both
     * buttons are looked up on first use and cached.
     */
    private void updateControls(boolean isPlaying) {
        if (isPlaying && !isPlaylistPlaying()) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so it ends on its own after a pause or stop. With a seek bar, the bar moves too; a
     * position of -1 is passed to the bar unchanged and shows 0:00 as text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String currentStr = TimeFormatter.format(currentPosition);
                        setTimeText(currentStr);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String currentStr = TimeFormatter.format(currentPosition);
                        setTimeText(currentStr);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is found on first use and cached; onStop does not reset this cache, unlike the
     * title view and the seek bar.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private TextView timeCurrentView;

    /**
     * statusText is recorded before the view lookup, so the value is saved and compared even when
     * no title view exists.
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
     * A null value also tells syncPlaybackUi to fetch the title from the service again; playTrack
     * and onStop reset it for that reason.
     */
    private TextView trackTitleView;

    /**
     * Receives the audio service's local broadcasts while registered between onStart and onStop,
     * and ignores every action unless the service plays this screen's playlist. STATE_CHANGED
     * expects its STATE extra to hold a PlaybackState name, since valueOf is applied to it
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button before audio starts, stops any blink, and
                    // resets the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlaybackUi restarts the once-a-second progress updates now that
                        // audio is running.
                        syncPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused, the blink timer keeps the time visible only on every other
                        // tick.
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed, so a stop resets it to 0. The
                        // title is cleared unless it currently shows the no_track text, which
                        // survives the stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar progress
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent; the same value drives both the seek
                    // bar and the time text.
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String currentStr = TimeFormatter.format(position);
                    setTimeText(currentStr);
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    String currentStr = TimeFormatter.format(position);
                    setTimeText(currentStr);
                }
            }
            else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track text. A real title arriving while
                // the service is stopped is blanked unless the screen already shows no_track: for
                // example, status "Song A" followed by a stopped update "Song B" leaves an empty
                // title.
                String title = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged; otherwise the error takes the
                // title's place.
                String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created when the activity is constructed, so work posted to it runs on the main thread;
     * metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * True when the playlist comes through the manager service rather than straight from
     * resources. It decides whether onRestart reloads or re-expands and whether onStop saves, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that was not launched from a notification. It asks for playback
     * from track 0 once both the playlist and the service are ready, in refreshAdapter or
     * onServiceConnected, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is read only
     * on a fresh start and reset once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when the activity is asked to retain an instance across a configuration change, and
     * reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Reconciles the cache records with the files on disk and the playback state in the
     * background, one playlist row at a time. It reads the activity through the radio field and
     * checks isCancelled before each row, so onStop's cancel ends it between rows. It returns
     * whether any record changed, so onPostExecute redraws the list on the main thread only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio107484 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            // Nothing happens without both a playlist and a cache service. canUseCache and
            // canQueue are read once per run, so a policy change takes effect on the next run.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean canUseCache = CachePolicy.isCacheAvailable();
                boolean canQueue = CachePolicy.isDownloadAllowed();

                // With the audio service bound, the loop also syncs playback status. When this
                // playlist is not the one playing, rows are compared against AudioItem.empty()
                // instead of the service's current item.
                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem playlistCurrentItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = radio.playlist.getItem(trackIndex);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(playlistCurrentItem);

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // A record marked available keeps that mark only if caching is
                                // usable and its named file exists on disk; otherwise it is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean pinnedValid = false;

                                    if ((canUseCache &&
                                         radio.audioCacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        pinnedValid = true;
                                    }

                                    if (!pinnedValid) {
                                        radio.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedValid = false;

                                    if ((canUseCache &&
                                         radio.audioCacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        downloadedValid = true;
                                    }

                                    if (downloadedValid) {
                                        radio.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued rows start downloading when downloads are allowed, unless
                                // the item is not downloadable or is a live stream. A row left in
                                // PLAYING or STREAMING that is not the current item of this
                                // playing playlist is reset to STOPPED.
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of this playing playlist gets STREAMING or PLAYING
                            // while audio runs, and PAUSED while paused; a stopped service leaves
                            // the row's status as it is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run and playback statuses
                    // are left alone.
                    int count = radio.playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = radio.playlist.getItem(trackIndex);

                        if (item != null) {
                            String uri = item.url;
                            CacheItem cacheItem;

                            if (radio.audioCacheService.isTracked(uri)) {
                                cacheItem = radio.audioCacheService.getItem(uri);

                                if (cacheItem.available) {
                                    boolean pinnedValid = false;

                                    if ((canUseCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        pinnedValid = true;
                                    }

                                    if (!pinnedValid) {
                                        radio.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedValid = false;

                                    if ((canUseCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        downloadedValid = true;
                                    }

                                    if (downloadedValid) {
                                        radio.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never touches the list, and a run that changed nothing skips the
            // redraw.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The running cache reconciliation, cancelled and dropped in onStop.
     */
    private Radio107484.CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, force repeat OFF and the shuffle mode from getPlaylistMode, and hand it to the
     * service and the adapter; LOADED also saves it back. NOT_LOADED falls back to expanding from
     * resources. Only a finished expansion or an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay requires a bound service whose playlist is missing or the same as the
                // current one, checked before the playlist field is replaced.
                boolean hasAudioService = (audioService != null);
                boolean mediaStopped = (hasAudioService && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                boolean autoPlay = mediaStopped;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist readPlaylist = Radio107484_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the adapter, so any current index and state
                    // copied from the service are already in place when the list draws.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    // After the playlist is replaced, the controls are synced again and a paused
                    // session resumes blinking.
                    syncPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; the
                // result arrives later as another manager broadcast.
                expandPlaylist();
            }
            else if ("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasAudioService = (audioService != null);
                boolean mediaStopped = (hasAudioService && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                boolean autoPlay = mediaStopped;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // There is no save here, because the expand request already carried
                // SAVE_AFTER_EXPANDING. The progress indicator is hidden even when no playlist
                // could be read.
                Playlist readPlaylist = Radio107484_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must hold a PlaylistStatus name. Only an expansion error hides the
                    // refresh progress; loading and saving errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    };

    // Hands the new playlist to the service, keeping the service's current track if it is the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Re-indexing happens only when the service playlist does not match the screen's
                // current playlist field. A service playlist that is not the same as newPlaylist
                // returns early, so the service keeps what it plays and is not given newPlaylist
                // at all.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first by
                    // item and then by URL. For example, if index 3 no longer holds the service's
                    // current item and that item sits at 5 in the new list, the index becomes 5.
                    // An index that is not valid in newPlaylist leaves its current index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows and controls read
                // the same state before the service switches to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Creates the PlaylistAdapter once, with this activity as both row listeners, and afterwards
     * only swaps its playlist. It then scrolls to the row saved by savePlaybackState and runs any
     * pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107484);

            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The list position lives in the activity's own preferences, not in the getPrefs file that
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if required
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and the service; if the service is not bound yet,
            // the flags stay set for onServiceConnected. It starts only when the service is
            // stopped, or paused on a different playlist, so a track already playing or paused
            // here is never replaced. An explicit track wins over track 0.
            boolean canStart = false;

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistPlaying = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    canStart = true;
                }

                if (canStart) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistPlaying = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    canStart = true;
                }

                if (canStart) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }

            // Reached after either branch, so the pending request is spent even if playback could
            // not start.
            autoPlayPending = false;
        }
    }

    /**
     * Starts playback of a row. The playlist's current index is set first, even when the service
     * is missing. The item is read from the adapter, so refreshAdapter must have run. The play
     * intent goes through startService, so the service keeps running after an unbind; when no bind
     * exists yet, the same intent is also used to bind.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(adapterPosition);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", adapterPosition);
            startService(intent);

            // Clearing the cached title view makes the next syncPlaybackUi take the new title from
            // the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private View trackInfoView;

    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int themedTextColor = 0xdfffffff;

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's playback state name and current index, into the activity's own preferences.
     * Called from onPause and before a refresh; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * URL of the last live stream whose lookup gave no online status, and null after a successful
     * lookup. isNewMetadata compares against it, and it is saved across recreation. volatile makes
     * a write from the lookup callback visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the tag callback,
     * read by onPrepareDialog, and saved and restored with instance state, so a recreated dialog
     * shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;

    /**
     * showingTrackInfo is true while the info dialog is meant to be open. pendingTrackItem is the
     * item whose lookup is running; it is saved across recreation, and onCreate then loads the
     * playlist with max age 0. metadataTask is the running lookup, cancelled by the progress
     * dialog's cancel and in onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;

    /**
     * Keys for the instance state bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ringtone categories that also serve as permission request codes. They must stay apart from
     * REQUEST_WRITE_SETTINGS, which is the activity result code for the settings screen.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, routed in onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_METADATA = 3;
    private static final String PLAYLIST_FILENAME = "Radio107484_playlist.json";

    /**
     * Station name id for the fallback share text; it stays -1 until onCreate fills in the
     * default.
     */
    int stationNameId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Handles the control buttons. Play hands the screen's playlist to the service and asks it to
     * play the current index, or 0 without a playlist; pause and stop only send actions. Previous
     * and next go to the service when it plays this playlist. Otherwise they only move the
     * playlist's own cursor and redraw, without starting audio.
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
                audioService.playerType = AUDIO_PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
                intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Advance to previous track
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Advance to next track
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the effective mode that getPlaylistMode returns, so a saved
            // preference decides the starting point.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
            // null mode counts as OFF.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * progressShowing is true only while a progress request is waiting for the menu to exist.
     * needRefreshAction decides whether the menu keeps the refresh item.
     */
    private boolean progressShowing;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * If the refresh item exists, its action view becomes a spinner. Otherwise the request is
     * remembered, and onCreateOptionsMenu calls this again once the item exists. For example, an
     * expansion started in onCreate before the menu is built sets progressShowing to true; the
     * later menu creation shows the spinner and sets it back to false.
     */
    private void showRefreshProgress() {
        boolean startProgress = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        else {
            startProgress = true;
        }

        progressShowing = startProgress;
    }

    /**
     * Clears both the spinner and any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressShowing = false;
    }

    /**
     * The playlist to save is handed to the manager through setCurrentPlaylist before the service
     * starts, because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107484.PlaylistManager.action.SAVE", null, this, Radio107484_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio107484_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds each dialog once per id; later showDialog calls reuse it until removeDialog, so
     * content that changes per showing belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DLG_GETTING_METADATA: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup, clears the pending item and removes the dialog, so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_METADATA);
                        }
                    }
                });

                break;
            }
            case DLG_TRACK_INFO:
                // A new content view is inflated for each creation and kept in trackInfoView,
                // which onPrepareDialog fills and from which onSaveInstanceState reads the scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
                        // filling the dialog and onSaveInstanceState stores false.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Binds the audio service with the START action unless a bind is already done or in progress.
     * It registers the three local receivers that onStop unregisters, then syncs the controls. The
     * sync can act at once, because audioService survives an earlier unbind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
            bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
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
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.moscow.Radio107484.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state, the refresh flags and the title. The info dialog's scroll
     * offset is read from its scroll view now, while the dialog still exists. pendingTrackItem is
     * stored only when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressShowing);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is forced onto the toolbar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a deferred spinner request is
     * honoured now that the item exists. Otherwise refreshMenuItem is cleared, so later progress
     * calls only record their state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressShowing) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference. Unbinding
     * and receiver removal happen in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index, because onCreateItemContextMenu passes the row
        // position as the id. An id of -1 carries no index and goes to super.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getItemId();

        // Ringtone, notification and alarm all use the two-step permission flow: write-settings
        // access first, then storage. A group whose switch is off falls through to the final
        // return true, so the choice still counts as handled.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem gives an empty string for an item with neither title
                            // nor URL, and that becomes the station name text.
                            String extraText = describeItem(audioItem);

                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, extraText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The info lookup starts in onPrepareDialog, which reads pendingTrackItem,
                        // so the item must be set before showDialog.
                        audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(DLG_GETTING_METADATA);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load PendingIntents, and those made for earlier rows, stay
                        // distinct instead of reusing a matching one with older extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the row index, player type, playlist id, manager
                        // action prefix, the title when present, and a PendingIntent that asks the
                        // manager to load the saved playlist file.
                        Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107484_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio107484_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download starts directly with the
                            // play PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY and
                            // the same PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download goes through the bound cache service when available;
                        // otherwise it starts the cache service with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it, the choice just reaches
                // the final return true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_STREAM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                boolean restartPlayer = false;

                // Pause and stop act on the service only for the row that is the current index of
                // the playlist the service is playing; other rows do nothing.
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            restartPlayer = true;
                        }
                    }
                }

                if (restartPlayer) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_TRACK:
                restartPlayer = false;

                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            restartPlayer = true;
                        }
                    }
                }

                if (restartPlayer) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_RESTART:
                restartPlayer = false;

                // Restart on the current row resets the service position and the cached progress.
                // On any other row only the cached progress is reset to 0, which needs the cache
                // service. The list is redrawn after either.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }

                        restartPlayer = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        restartPlayer = true;
                    }

                    if (restartPlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when that service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs before every display of a managed dialog, including reused ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO: {
                // Fills the info dialog only while showingTrackInfo is set. Each optional section
                // (artist, album, year, stream details, description) shows its heading, separator
                // and text when the value is non-empty, and hides all three otherwise. An empty
                // title shows the track_has_no_title text.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the text just set has been laid out. It is applied only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DLG_GETTING_METADATA: {
                // Starts the lookup for pendingTrackItem. A live stream uses StreamInfoTask,
                // unless its URL failed last time, in which case empty details show at once. Other
                // items have their tags read, either from the app's assets or from the URL.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!isNewMetadata(item.url)) {
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                        pendingTrackItem = item;

                        // A non-zero status counts as success and clears lastBadHtml. Anything
                        // else records this URL, so the next request for it skips the network.
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                if (trackInfo != null && trackInfo.status != 0) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, trackInfo);
                                    return;
                                }

                                lastBadHtml = item.url;
                                showTrackInfo(item, null);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                    }
                    else {
                        pendingTrackItem = item;

                        // Tag lookups fill artist, album and year, which the stream path leaves
                        // blank, and clear the stream details; a null result leaves the three
                        // fields empty.
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Fills the fields that showTrackInfo blanks, from the file's tags.
                                removeDialog(DLG_GETTING_METADATA);
                                metadataTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);
                            }
                        };

                        // Asset paths join the playlist folder and the file name with "/": folder
                        // "music" and file "a.mp3" give "music/a.mp3", and with no folder the file
                        // name is used alone. If the asset cannot be opened, the lookup state is
                        // cleared and the progress dialog gives way to a toast naming the file.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String filename = item.url;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException exc) {
                                exc.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_GETTING_METADATA);
                                            showToast(getString(R.string.unable_to_get_track_info, item.url));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.url });
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed and a toast says
                    // there is no data.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_GETTING_METADATA);
                                Toast.makeText(Radio107484.this, R.string.unable_to_get_track_info_no_data, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Refresh saves the list position and rebuilds the playlist from resources. The shuffle items
     * leave handled false, so super also receives them. The repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text prefers the service's now-playing title, unless it is the no_track
                // text, followed by the current item's URL. Without a service track it describes
                // the playlist's current row. An empty result falls back to the station name.
                String extraText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += trackItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = describeItem(playlist.getCurrentItem());
                }

                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, extraText);

                startActivity(share);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set in saveToRingtoneWithPermission, and the row comes
     * from pendingTrackIndex, stored before asking. Only the first grant result is checked. The
     * pending pair is cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react to a restart, and the manager's last status decides what
     * happens. EXPANDED repeats the expansion, SAVED reloads the file with a 24-hour (86400000 ms)
     * max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107484_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands the manager a playlist built from the path, id and modes alone, without withResources.
     * It then asks the manager to fill that playlist from the four resource arrays and save the
     * result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107484_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = AUDIO_PLAYLIST_NAME;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, as in onCreate's direct build, so both routes give playlists
        // with the same id.
        playlistExpander.id = getClass().getName();

        Playlist expansionPlaylist = playlistExpander.build();
        Radio107484_PlaylistManager.setCurrentPlaylist(expansionPlaylist);

        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", AUDIO_FILES_RES_ID);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", AUDIO_TITLES_RES_ID);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", AUDIO_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", AUDIO_TRACK_TYPES_RES_ID);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio107484_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The bind is undone even if it was only requested, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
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

        // The blink and the progress updates stop here; onServiceConnected and syncPlaybackUi
        // start them again.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // The title view and seek bar caches are dropped so they are looked up again after a
        // restart; the null title view also makes syncPlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A primaryColor of -1 means no primary color, and the controls keep their background.
     * textColor is passed on unchanged, so -1 makes applyTheme derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    private PlayerType playerType = PlayerType.STREAM;
    private static final int AUDIO_PLAYER_TYPE = 3;
    private static final String AUDIO_PLAYLIST_NAME = "Radio107484/radio_playlist_480849_504518_107484";
    private static final int AUDIO_FILES_RES_ID = R.array.Radio107484_track_files;
    private static final int AUDIO_TITLES_RES_ID = R.array.Radio107484_track_titles;
    private static final int AUDIO_DESCRIPTIONS_RES_ID = R.array.Radio107484_track_descriptions;
    private static final int AUDIO_TRACK_TYPES_RES_ID = R.array.Radio107484_track_types;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The LocalBroadcastManager is created here, before onStart registers receivers with it. The
     * controls are inflated and the views found before any saved state is written into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107484_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub becomes the radio controls layout; using NO_ID as the inflated id lets the
            // inflated root keep the id set in that layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        boolean showingInfo = false;

        // Restores the dialog, lookup, title and refresh state. A saved pending lookup makes
        // showingInfo true, which later loads the playlist with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can request a specific track on a fresh start. -1 means none.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from track 0 is wanted only on a fresh start that did not come from a
        // notification; recreation and notification launches leave playback as it is.
        autoPlayPending = false;

        if (savedInstanceState == null) {
            if (!fromNotification) {
                autoPlayPending = true;
            }
        }

        // If the manager is idle, an expandable playlist is loaded from its file and the refresh
        // action is enabled; the max age is 0 when the info dialog was showing or a lookup was
        // pending, and 24 hours otherwise. A non-expandable playlist is built from the resource
        // arrays and shown at once. If the manager is busy, only the flags and the spinner are set
        // here.
        if (!Radio107484_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, AUDIO_TRACK_TYPES_RES_ID, AUDIO_FILES_RES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = AUDIO_PLAYLIST_NAME;
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, AUDIO_FILES_RES_ID, AUDIO_TITLES_RES_ID, AUDIO_DESCRIPTIONS_RES_ID, AUDIO_TRACK_TYPES_RES_ID);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, AUDIO_TRACK_TYPES_RES_ID, AUDIO_FILES_RES_ID);

                needRefreshAction = playlistExpandable;
            }
            if (Radio107484_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyTheme take the control color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Returns "radio_event", built once from the lower-cased "Radio" and the "_event" suffix.
     */
    private static String getEventName() {
        return EVENT_NAME;
    }

    private static final String EVENT_NAME = "Radio".toLowerCase() + "_event";

    /**
     * Adds one entry per enabled action, with the action as the group id and the row position as
     * the item id; onContextItemSelected reads both back. Track info needs a non-null item, and
     * the ringtone entry also needs telephony. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids; each selects one branch of onContextItemSelected, so they must stay
     * distinct from each other.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Returns the label for a RingtoneManager type, used in toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

}
