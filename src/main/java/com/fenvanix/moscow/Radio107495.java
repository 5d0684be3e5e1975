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
 * The activity is its own button click, row click and row context-menu listener, so
 * refreshPlaylistView passes `this` to PlaylistAdapter three times.
 */
@SuppressWarnings({ "unused", "ConstantConditions" })
public class Radio107495 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  
  //
  // class variables
  //
  private static boolean flagEnabled = true;
  // Static, so one checker serves every instance of this activity; isParentReachable is its only
  // user here.
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  

  //
  // instance variables
  //
  private int toolbarColor;
  // Holds the last text given to setTrackTitleText even when the title view is missing, so
  // onSaveInstanceState can save it and the Stopped and NOW_PLAYING_TEXT_CHANGED branches can
  // compare it with the no_track string.
  private String statusText;
  // Taken from the binder in audioConnection and set to null in onDestroy; most uses check it for
  // null first, and isPlaybackActive also requires it.
  private AudioService audioService;
  // Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
  // them, so all their broadcasts are local to the app process.
  private LocalBroadcastManager broadcastManager;
  // Each receiver field is non-null exactly while registered: onStart creates and registers one
  // only when the field is null, and onStop unregisters it and sets the field back to null.
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  // Set when cacheConnection connects; when it is null, the download, autoplay download and delete
  // actions start AudioCacheService with an intent instead of calling it directly.
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  // onStop cancels this task with interruption and clears the field.
  private CacheSyncTask cacheTask;
  private CacheLoader cacheLoader;
  // Inflated when dialog 2 is created; onPrepareDialog fills its text views and
  // onSaveInstanceState reads the dialog's scroll offset from it.
  private View trackInfoView;

  // state for the track info dialogs
  int trackInfoScrollY;
  // The trackInfo strings feed onPrepareDialog for dialog 2 and are written to the instance state
  // bundle, so a recreated activity can rebuild the dialog with the same text.
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  // Listener, peak, maximum and bitrate lines built by showTrackInfo, or empty when no metadata
  // arrived; an empty value hides that dialog section.
  String trackInfoShoutcast;
  String trackInfoDescription;
  // The item whose info is being fetched while dialog 3 is up; if saved state holds it, onCreate
  // loads the playlist with a maximum age of 0.
  AudioItem gettingTrackInfo;
  // The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
  // showTrackInfo clears it when a result arrives.
  TrackInfoTask trackInfoTask;
  // URI of the last live stream whose info request reported an error; volatile, so a value written
  // by the stream info callback on any thread is seen by later reads.
  volatile String lastBadHtml;
  // True when the playlist comes through Radio107495_PlaylistManager; it gates the reload in
  // onRestart and the file save in onStop, and it is kept across recreation.
  private boolean playlistExpandable;
  // Set in onCreate only for a fresh launch that did not come from the notification;
  // refreshPlaylistView or the service connection uses it once to play track 0 and then clears it.
  private boolean autoPlayPending;
  // Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
  private boolean retainingConfig;
  // True while dialog 2 should show track info; its OK and cancel handlers clear it, and it is
  // saved across recreation.
  boolean showingTrackInfo;

  // state for displaying options menu items
  private boolean needRefreshAction;
  // Remembers a refresh spinner requested before the menu item existed; onCreateOptionsMenu starts
  // the spinner once refreshMenuItem is found.
  private boolean progressPending;
  // Null until the options menu is created with needRefreshAction set; startRefreshAnimation and
  // stopRefreshAnimation act on it only when it is non-null.
  private MenuItem refreshMenuItem;

  // platform state
  private int lastRotation = -1;


  // -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and both
  // share actions use it for their fallback text.
  int stationNameId = -1;
  // Replaced by the load and expand broadcasts, and swapped for the service's own instance when
  // isSameAs matches, so both sides see the same index and state.
  private Playlist playlist;
  // Looked up lazily in the Stopped branch and cleared in onStop; the progress code checks it for
  // null and writes only the time text when it is missing.
  private SeekBar seekBar;
  private TextView currentTimeView;
  // A cached lookup; playTrack and onStop set it to null, which is what makes updatePlaybackUi
  // write the service's now-playing text again.
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // state saved between dialog calls
  private int pendingRingtoneType = -1;
  private int pendingRingtoneIndex = -1;

  // state for various boolean flags
  private PlayerType playerMode = PlayerType.STREAM;
  // Reused by showToast, so successive messages update a single Toast object instead of creating a
  // new one each time.
  private Toast toast = null;
  // Starting values until applyToolbarColor runs at the end of onCreate and again when the toolbar
  // swatch is ready.
  private int toolbarBaseColor = 0xdfffffff;
  private int toolbarTintedColor = 0xdfffffff;
  // audioServiceBinding marks a bindService call that has been made; onStart then does not bind
  // again, and onStop unbinds even a binding that has not connected yet.
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  // Each sound flag adds its context menu entry and is checked again in onContextItemSelected when
  // that entry is chosen.
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  // shareEnabled gates the row share entry, while shareMenuVisible decides whether the toolbar
  // share item stays in the options menu.
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  // Flipped by each blink tick; the next tick shows the time view when it is true and hides it
  // when it is false.
  private boolean blinkVisible = false;
  // Created while the activity is constructed on the main thread, so runnables posted to it can
  // touch dialogs and views.
  private final Handler handler = new Handler();

  // auto play
  private int autoPlayTrack = -1;
  

  //
  // anonymous class instances
  //
  private ServiceConnection audioConnection =  new ServiceConnection() {
    // Runs when a bindService call from onStart or playTrack connects, and again after a rebind.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a ServiceBinder; serviceRef.get() may yield null, so the code below
      // checks audioService before using it.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      audioServiceBound = true;
      // Refreshes the title, time and buttons at once, so a track that was already playing before
      // the bind shows up straight away.
      updatePlaybackUi();

      // A paused track of this playlist restarts the blinking time display, as the Paused branch
      // of AudioServiceReceiver does.
      if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // update our playlist from the service, but only if it's the same playlist
          if (playlist.isSameAs(servicePlaylist)) {
            // Adopting the service's instance means index and state changes the service makes to
            // that object are seen here and by the adapter.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // if there's no service playlist, pass along ours
        else {
          // An empty or missing service playlist is replaced by ours, so the service plays this
          // screen's tracks from then on.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // A track index passed in the launch intent wins over the pending play of track 0. Both
        // are cleared once handled, so a later reconnect does not start playback again. As in
        // refreshPlaylistView, a track starts only when the service is stopped, or paused on
        // another playlist.
        boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
        // For example, launched with AutoPlayTrack 4 while the service is stopped, track 4 plays;
        // if the service is already playing our list, nothing starts but both markers are still
        // cleared.
        if (autoPlayTrack >= 0) {
          if (mayStart) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else {
          if (autoPlayPending) {
            if (mayStart) {
              playTrack(0);
            }
            autoPlayPending = false;
          }
        }
      }
    }

    // Only the flag is reset; audioService keeps its reference until onDestroy, and playTrack
    // rebinds when it sees the flag false.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection =  new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // On connect the service is stored, then selectFile and loadAndMerge are called with the two
      // cache file names in that order.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio107495_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Dropping cacheLoader ties its lifetime to the cache connection.
      cacheLoader = null;
    }
  };

  
  //
  // timer and UI update callbacks
  //
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick flips the time view's visibility, which makes it blink while paused; without the
    // view the tick does nothing and the flag is not flipped.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Reschedules itself every 1000 ms only while the service reports playing, so it ends on its own
  // after a pause or stop; onStop also removes it from both views.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          // A position of -1 means the service has none; the bar is set to -1 and the time reads
          // 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          // Without a seek bar the repost goes through currentTimeView, which setCurrentTimeText
          // just above looks up when needed.
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };


  //
  // getParentClassNamesArray()
  // Returns the contents of resource array/activity_000_classes.
  //
  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a resource array, so they are changed in resources rather than
    // in code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  //
  // getActivityTypeForAnalytics()
  //
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  //
  // getActivityTitleForAnalytics()
  //
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio107495_activity_title);
  }


  //
  // getEventName()
  //
  private static String getEventName() {
    // Lower-cases the literal, giving radio_event.
    return "Radio".toLowerCase() + "_event";
  }


  //
  // getSoundTypeName()
  // Returns the display name for a sound type.
  //
  private String getSoundTypeName(int soundTypeConstant) {
    // Maps the three RingtoneManager type constants to display strings; any other value throws
    // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    // TYPE_ALARM.
    int stringResId;
    switch (soundTypeConstant) {
      case RingtoneManager.TYPE_RINGTONE:
        stringResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundTypeConstant);
    }

    return getString(stringResId);
  }


  //
  // isDetailActivity()
  //
  @Override
  protected boolean isDetailActivity() {
    return false;
  }


  //
  // isToolbarEnabled()
  //
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  //
  // getHandleCustomWindowColor()
  //
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  //
  // isParentReachable()
  //
  @Override
  protected boolean isParentReachable() {
    // The static checker decides reachability for this activity using the key material.
    return parentChecker.isReachable(this, "material");
  }


  //
  // loadPlaylist()
  //
  private void loadPlaylist(long maxAgeMs) {
    // Asks the playlist manager to load Radio107495_playlist.json no older than maxAgeMs: 0 from
    // onCreate when track info must be restored, 86,400,000 (24 hours) otherwise. The answer comes
    // back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
    Intent loadPlaylistIntent = new Intent("com.fenvanix.moscow.Radio107495.PlaylistManager.action.LOAD", null, this, Radio107495_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107495_playlist.json");
    loadPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(loadPlaylistIntent);
  }


  //
  // expandPlaylist()
  //
  private void expandPlaylist() {
    // The manager receives a playlist built here without resource arrays through
    // setCurrentPlaylist, plus the ids of the four track arrays, and saves the file after
    // expanding; PLAYLIST_EXPANDED or an ERROR broadcast later stops the spinner.
    Intent expandPlaylistIntent = new Intent("com.fenvanix.moscow.Radio107495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107495_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio107495/radio_playlist_480849_504518_107495";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    // Shuffle follows the saved preference, while repeat is reset to OFF, as the load and expand
    // broadcasts do.
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The id is the activity's class name, the same id onCreate gives the playlist it builds from
    // resources.
    expander.id = getClass().getName();
    Radio107495_PlaylistManager.setCurrentPlaylist(expander.build());

    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107495_track_files);
    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107495_track_titles);
    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107495_track_descriptions);
    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107495_track_types);
    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107495_playlist.json");
    expandPlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandPlaylistIntent);
    // Starts the spinner now, or marks it pending when the menu item does not exist yet.
    startRefreshAnimation();
  }


  //
  // savePlaylistFile()
  //
  private void savePlaylistFile() {
    // The intent carries only the file name, so the playlist is handed over through the manager's
    // static current playlist before the service starts.
    Intent savePlaylistIntent = new Intent("com.fenvanix.moscow.Radio107495.PlaylistManager.action.SAVE", null, this, Radio107495_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107495_playlist.json");
    Radio107495_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }


  //
  // showTrackInfo()
  //
  void showTrackInfo(final AudioItem item, final TrackInfo2 metaData) {
    // Clears the fetch markers first, so a cancel of dialog 3 after this point finds no task and
    // does nothing.
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      // Posted through handler, so the dialog changes run on the main looper whichever thread
      // calls this method.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Drops the progress dialog completely before dialog 2 is shown.
          removeDialog(3);

          String shoutcast;
          // Empty metadata is detected by reference against TrackInfo2.empty(); in that case only
          // the item's title and description are shown.
          if (metaData != null && metaData != TrackInfo2.empty()) {
            String line = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, for example
            // Station, two line separators, then Song.
            trackInfoTitle = (metaData.getSongTitle().length() > 0) ? item.title + line + line + metaData.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcast  = getString((metaData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_peak_listeners, metaData.peakListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_max_listeners, metaData.maxListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_bitrate, metaData.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Dialog 2 takes its content from the fields just set; onPrepareDialog applies them
          // because showingTrackInfo is now true.
          showDialog(2);

          differsFromLastHtml(item.uri);
        }
      });
    }
  }


  //
  // showChoiceDialog()
  //
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; closing with
    // Back goes to cancelListener instead.
    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    alertDialogBuilder
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }


  //
  // setCurrentTimeText()
  //
  private void setCurrentTimeText(String timeStr) {
    // Lazily finds the time view; a layout without time_current turns this into a no-op.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }


  //
  // setTrackTitleText()
  //
  private void setTrackTitleText(String title) {
    // statusText is updated even when the title view cannot be found, so the text still gets saved
    // and compared.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }


  //
  // buildNowPlayingText()
  // Builds a "listening to" string from an AudioItem's title, artist, album, year
  //  and, if the item allows it, its URI.
  //
  private String buildNowPlayingText(AudioItem item) {
    // Starts empty, so a null item, or one with neither title nor URI, returns empty text.
    String itemTitle = "";
    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // For title Song, artist A, no album and year 1999 this gives Song (A, 1999); with only an
        // album it gives Song (Album); with no extras the title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        // append the item's URI if it may be shared
        if (item.hasUrl()) {
          // A shareable URI follows the title after one space, for example Song (A, 1999) and then
          // the URI.
          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }
        itemTitle = title;
      }
      else {
        // An untitled item falls back to its URI alone; artist, album and year are then ignored.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          itemTitle = item.uri;
        }
      }
    }
    // Without a title and a URI the text is empty, so callers fall back to the station name.
    return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
  }


  //
  // isPlaybackActive()
  // Returns true if the audio service is bound and its playlist matches ours.
  //
  private boolean isPlaybackActive() {
    // UI code uses this check to ignore service state that belongs to a playlist other than this
    // screen's.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }


  //
  // getSettingsPrefs()
  // Convenience method returns com.fenvanix.moscow.AudioActivity preferences.
  //
  private SharedPreferences getSettingsPrefs() {
    // The preference name is not tied to this class, so PLAYLIST_MODE and REPEAT_MODE are shared
    // with any code that uses the same name.
    return getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
  }


  //
  // getShuffleMode()
  // Returns the shuffle mode for the activity.
  //
  private Playlist.ShuffleMode getShuffleMode() {
    // Order of sources: saved PLAYLIST_MODE, then our playlist's mode, then the service's, then
    // SEQUENTIAL. valueOf throws if the stored name matches no constant.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getSettingsPrefs();
    String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }


  //
  // setShuffleMode()
  //
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Applies the mode to our playlist, to the service's current playlist whether or not it
    // matches ours, and to the shared preference; commit writes synchronously.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences settings = getSettingsPrefs();
    if (settings != null) {
      SharedPreferences.Editor ed = settings.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    // The options menu passes null to change mode without a message; the toolbar indicators pass
    // one.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  //
  // setRepeatMode()
  //
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service is told through setRepeatMode, whereas shuffle is set by editing the service's
    // playlist object.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getSettingsPrefs();
    if (settings != null) {
      SharedPreferences.Editor ed = settings.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  //
  // savePlaybackState()
  //
  private void savePlaybackState() {
    // Stored in this activity's own preferences (getPreferences), separate from the settings file;
    // refreshPlaylistView reads listIndex back to restore the scroll.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, for example in an empty list, 0 is saved.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor ed = settings.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }


  //
  // startRefreshAnimation()
  //
  private void startRefreshAnimation() {
    // Swaps the refresh item's view for an indeterminate progress layout; without the item only
    // progressPending is set, and onCreateOptionsMenu calls back here.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }


  //
  // stopRefreshAnimation()
  //
  private void stopRefreshAnimation() {
    // The pending mark is cleared even without a menu item, so a later menu creation will not
    // start a stale spinner.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }


  //
  // updatePlayPauseButtons()
  // Shows the proper play/pause state to the user.
  //
  private void updatePlayPauseButtons(boolean updateSeekBar) {
    // Callers pass whether the service is playing; the pause button shows only when that holds and
    // this screen's playlist is in the service, otherwise the play button shows. Exactly one of
    // the two is visible.
    boolean isPlaying = (updateSeekBar && isPlaybackActive());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }


  //
  // refreshPlaylistView()
  //
  private void refreshPlaylistView() {
    // The first call creates the adapter with this activity as all three listeners; later calls
    // only hand it the current playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107495);
        recyclerView.setAdapter(playlistAdapter);
      }
      else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }

      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        // Restores the row saved by savePlaybackState, defaulting to the top.
        int listIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // auto play?
      if (playlist != null && audioService != null) {
        // This path covers a service that bound before the playlist arrived; autoPlayTrack is
        // cleared even when nothing starts.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
        }
        else {
          // Nothing pending: return before the flag reset below.
          return;
        }

        // Reached after either auto-play branch, so the pending play of track 0 is attempted at
        // most once.
        autoPlayPending = false;
      }
    }
  }


  //
  // playTrack()
  //
  private void playTrack(int trackIndex) {
    // Selecting the track in our playlist first makes the service, which receives this playlist,
    // start from the same index.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // Playback starts only when the adapter returns an item for the index and the service is
    // bound; otherwise only the selection changed.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playingTrack = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if (playingTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      // Playback is requested with a start intent carrying TRACK_INDEX rather than a direct method
      // call.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);

      // Clearing the cached title view lets the next updatePlaybackUi write the new track's
      // now-playing text.
      trackTitleView = null;
      // After a disconnect the same intent is used to rebind, and the UI refresh then happens in
      // onServiceConnected.
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }


  //
  // differsFromLastHtml()
  // Returns true if the URI is not null and differs from the last one that had no track info.
  //
  private boolean differsFromLastHtml(String newHtml) {
    // With lastBadHtml null, any non-null URI differs; after a stream's request fails, the same
    // URI returns false and dialog 3 shows empty info instead of asking again.
    return (newHtml != null && newHtml.equals(lastBadHtml) == false);
  }


  //
  // cachedFileExists()
  // Returns true if the cache service has a local file for the given path.
  //
  private boolean cachedFileExists(String localPath) {
    // False without the cache service or for a null or empty path; otherwise checks on disk the
    // file path the service maps the name to.
    return audioCacheService != null && localPath != null && localPath.length() > 0 &&
           new File(audioCacheService.getFilePath(localPath)).exists();
  }


  //
  // syncWithServicePlaylist()
  // Carries the current track and player state of the service's playlist over to the given playlist
  //  and hands that playlist to the service.
  //
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Returns early, without giving the service anything, only when the service playlist neither
    // matches the old playlist nor isSameAs the new one; the service then keeps its own list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // matches compares with the old playlist field; when they match, the index copy below is
        // skipped and only the playback state is carried over.
        if (!servicePlaylist.matches((Object)playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Starts from the service's index and keeps it only if that entry is the item the
          // service is actually playing.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Looks the playing item up in the new list by item, then by URI; for example, a
              // track that moved from index 2 to 5 in a reloaded list gets index 5.
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // An index of -1 or outside the list leaves the new playlist's own current index alone.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied whenever the service has a playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist, so the new playlist becomes the service's.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }


  //
  // requestSettingsPermission()
  //
  private void requestSettingsPermission(int ringtoneType, int clickedMenuItemId) {
    // Remembers the request, then offers the system write-settings screen; onActivityResult with
    // code 50 resumes it, while Cancel or dismissal forgets it.
    pendingRingtoneType = ringtoneType;
    pendingRingtoneIndex = clickedMenuItemId;
    String message = getString(R.string.write_settings_permission_request);
    showChoiceDialog(message,
                     new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                             Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                             // The package URI makes the settings screen open on this app's entry.
                             intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                             startActivityForResult(intent, 50);
                             return;
                           default:
                             pendingRingtoneType = -1;
                             pendingRingtoneIndex = -1;
                             return;
                         }
                       }
                     },
                     new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                         pendingRingtoneType = -1;
                         pendingRingtoneIndex = -1;
                       }
                     }
                    );
  }


  //
  // setContentView()
  //
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  //
  // updatePlaybackUi()
  //
  private void updatePlaybackUi() {
    // Does nothing unless this screen's playlist is the service's; the title is written only when
    // trackTitleView was cleared or never found.
    if (audioService != null && isPlaybackActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitleText(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

        // start the UI progress updater if required
        if (audioService.isPlaying() && currentTimeView != null) {
          // Starts progressUpdater, which then reschedules itself each second while playing.
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }

      // Runs even when the service has no track, in which case the play button shows.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }


  //
  // onCreateItemContextMenu()
  // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
  //
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The row position becomes each entry's item id so onContextItemSelected can find the track,
    // and the group id selects the action.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a telephony radio, as reported by isCellularPhone.
      if (ringtoneEnabled && isCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }


  //
  // canWriteSettings()
  // Returns true if the app may write system settings.
  //
  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings check, so true is returned.
    return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
  }


  //
  // onItemClick()
  // Plays the clicked track.
  //
  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }


  //
  // setTrackAsSound()
  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  //
  private void setTrackAsSound(int ringtoneType, int clickedMenuItemId) {
    // Stores the request first so the permission callbacks can finish it. Without storage
    // permission it either shows a rationale or asks directly, using ringtoneType 1 to 3 as the
    // request code that onRequestPermissionsResult matches.
    pendingRingtoneType = ringtoneType;
    pendingRingtoneIndex = clickedMenuItemId;
    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showChoiceDialog(message,
                         new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                 ActivityCompat.requestPermissions(Radio107495.this,
                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                   pendingRingtoneType);
                                 return;
                               default:
                                 pendingRingtoneType = -1;
                                 pendingRingtoneIndex = -1;
                                 return;
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                             pendingRingtoneType = -1;
                             pendingRingtoneIndex = -1;
                           }
                         }
                        );
        return;
      }
      // The system's answer arrives in onRequestPermissionsResult, which uses the stored
      // pendingRingtoneIndex.
      ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtoneType);
      return;
    }

    // With permission held, 1, 2 and 3 map to the RingtoneManager types; any other value does
    // nothing, and the pending pair is cleared in every case.
    switch (ringtoneType) {
      case 1:
        startSetRingtoneService(clickedMenuItemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtoneService(clickedMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtoneService(clickedMenuItemId, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
  }


  //
  // startSetRingtoneService()
  //
  private void startSetRingtoneService(int clickedMenuItemId, int ringtoneType) {
    // Checks in order: external storage mounted, playlist present, valid item, not a live stream,
    // and for ringtones a telephony radio; each failure shows a long toast instead.
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(clickedMenuItemId)) ? playlist.getItem(clickedMenuItemId) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The item, playlist folder and type go to SetRingtoneService, whose RINGTONE_SET or
            // ERROR broadcast returns to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }


  //
  // isCellularPhone()
  // Returns true if the device has a telephony radio.
  //
  private boolean isCellularPhone() {
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }


  //
  // showToast()
  //
  private void showToast(final String message) {
    // Null or empty messages are ignored.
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


  //
  // applyToolbarColor()
  //
  private void applyToolbarColor(int color) {
    // -1 means the control color is taken from the toolbar theme; if that theme attribute resolves
    // to 0, the previous base color stays.
    if (color == -1) {
      int baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (baseTheme != 0) {
        toolbarBaseColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, baseTheme));
      }
    }
    else {
      toolbarBaseColor = color;
    }

    // The tinted color is reset to the base and then recomputed as the theme's accent for that
    // base; this method does not apply it to any view.
    toolbarTintedColor = toolbarBaseColor;

    int baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (baseTheme != 0) {
      toolbarTintedColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, baseTheme), toolbarBaseColor);
    }

    // The base color tints the play, pause and stop icons and the title and time text.
    ImageView playImageView = (ImageView)findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(toolbarBaseColor);
    }

    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(toolbarBaseColor);
    }

    ImageView stopImageView = (ImageView)findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
    }
  }


  //
  // overrides
  //

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    // A primary color of -1 leaves the control background as it is; the accent, possibly -1, goes
    // to applyToolbarColor, which then falls back to the theme.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls;
      musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(accentColor);
  }

  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio107495_activity_title);

    // inflate the music controls into their view stub
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id from radio_controls instead of taking the stub's
      // id.
      viewStub.setInflatedId(View.NO_ID);
      View viewStubInflatedView = viewStub.inflate();
      if (viewStubInflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; it is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationNameId == -1) {
      stationNameId = StationNames.getDefaultId(this);
    }

    // saveTrackInfo records whether a track info dialog or fetch was in progress before
    // recreation; it forces a playlist load with maximum age 0.
    boolean saveTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      saveTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        saveTrackInfo = true;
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
        // Restores the title text without waiting for the service.
        setTrackTitleText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // auto play only on a fresh start that didn't come from the notification
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      if (savedInstanceState == null) {
        // AutoPlayTrack is honoured only on a fresh start, so a rotation does not play it again.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = (savedInstanceState == null && fromNotification == false);

    // While the manager is already loading, no new request is made; the result is expected through
    // PlaylistManagerReceiver once onStart registers it.
    if (!Radio107495_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio107495_track_types, R.array.Radio107495_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 0 forces a reload whenever track info was showing or being fetched; otherwise a file up
        // to 60 × 60 × 24 × 1000 = 86,400,000 ms old is accepted.
        long maxAgeMs = (showingTrackInfo || saveTrackInfo) ? 0 : (60L * 60L * 24L * 1000L);
        loadPlaylist(maxAgeMs);
      }
      else {
        // Non-expandable playlists are built synchronously from the four resource arrays, so the
        // list appears at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107495/radio_playlist_480849_504518_107495";
        expander = expander.withResources(this, R.array.Radio107495_track_files, R.array.Radio107495_track_titles, R.array.Radio107495_track_descriptions, R.array.Radio107495_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start with a load under way, expandability is worked out again; after
      // recreation the saved values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio107495_track_types, R.array.Radio107495_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner again when an expansion is still running.
      if (Radio107495_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // allow volume changes in music stream mode
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the color from the toolbar theme.
    applyToolbarColor(-1);
  }

  // Reconciles the cache entry of each playlist track with the files on disk and, when a service
  // is bound, with what it is playing; returns true when an entry changed so onPostExecute redraws
  // the list. Its activity field must be set before execute.
  final class CacheSyncTask extends AsyncTask {
    Radio107495 activity;

    @Override
    protected final Object doInBackground(Object[] primitives) {
      boolean result = false;
      // sync the cache with the playlist here
      if (activity.playlist != null && activity.audioCacheService != null) {
        // CachePolicy decides whether cached files count as usable and whether queued downloads
        // may start.
        boolean allowAuto = CachePolicy.isCacheAvailable();
        boolean allowQueued = CachePolicy.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item is compared, so no track counts as
          // current.
          AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int entryCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < entryCount && !(isCancelled()); ++trackIndex) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String path = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              // Only paths the cache service tracks are examined for availability and queue state.
              if (activity.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                // make it unavailable if its file is gone
                if (cacheItem.available) {
                  // An available entry loses availability when caching is off or its file is gone.
                  if (!(allowAuto && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setAvailable(path, false);
                    result = true;
                  }
                }
                // or make it available if it's downloaded
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowAuto && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setAvailable(path, true);
                  }
                  else {
                    // A DOWNLOADED entry whose file cannot be used goes back to NONE.
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }

                // start downloading if it's queued
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // Queued items start downloading only when allowed, downloadable and not live
                // streams.
                if (allowQueued && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                // if it's streaming or playing but no longer active, update it to stopped state
                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&
                         (!playlistIsCurrent || !isCurrentItem)) {
                  // A PLAYING or STREAMING entry that is no longer the current item of the active
                  // playlist becomes STOPPED.
                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // update the currently playing track state
              if (playlistIsCurrent && isCurrentItem) {
                CacheItem.CacheState cacheItemState;
                if (activity.audioService.isPlaying()) {
                  cacheItemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    // Neither playing nor paused: the current item's cache state is left as it is.
                    continue;
                  }
                  cacheItemState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(path, cacheItemState);
                result = true;
              }
            }
          }
        }
        else {
          // Without the service only availability is reconciled; playing states are not touched.
          int entryCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < entryCount && !(isCancelled()); ++trackIndex) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String path = item.uri;
              if (activity.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                // make it unavailable if its file is gone
                if (cacheItem.available) {
                  if (allowAuto && activity.cachedFileExists(cacheItem.fileName)) {
                    // Still available and usable: nothing changes and result keeps its value.
                    continue;
                  }
                  activity.audioCacheService.setAvailable(path, false);
                }
                // or make it available if it's downloaded
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowAuto && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setAvailable(path, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }

      return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object resultObject) {
      boolean result = ((Boolean)resultObject).booleanValue();
      // Skips the redraw when cancelled or when nothing changed.
      if (!(isCancelled()) && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The keys written here are the ones onCreate reads back.
    super.onSaveInstanceState(savedInstanceState);

    // Saved only while a fetch runs; onCreate treats its presence as a reason to reload the
    // playlist fresh.
    if (gettingTrackInfo != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
     
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it shows; otherwise no offset
    // is saved and onCreate restores 0.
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists refresh on return: EXPANDED status expands again, SAVED loads the
    // file if it is under a day old, and any other status leaves the list as it is.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio107495_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMs = (60L * 60L * 24L * 1000L);
        loadPlaylist(maxAgeMs);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reread each time the activity becomes visible, so a preference change made elsewhere applies
    // on return.
    playerMode = PodcastPreferences.getPlayerType(this);

    // bind to the audio service if it's not already bound to this activity
    if (!(audioServiceBound) && !(audioServiceBinding)) {
      audioServiceBinding = true;
      Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered here and removed in onStop, so local broadcasts sent while the
    // activity is stopped never reach it.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // update the activity state from the service if it was found
    updatePlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and playlist state each time the activity leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Skips the save while the manager is already saving.
    if (playlistExpandable && !Radio107495_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A binding that exists or is still pending is released, and both flags are reset.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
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
    // The blink and the progress updates stop here; onStart and the service connection restart
    // them.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Clearing these views forces new lookups and a title refresh on the next start.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Cancels any fetch still running and drops the service reference; the binding itself was
    // released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50: returning from the write settings screen
    if (requestCode == 50) {
      // If write access is now granted, the stored request is replayed through setTrackAsSound,
      // which then checks storage permission too; otherwise it is forgotten.
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
          setTrackAsSound(pendingRingtoneType, pendingRingtoneIndex);
        }
      }
      else {
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the ringtoneType that setTrackAsSound used; a denial or an empty
    // result just drops the pending request.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every request code, including those passed to the superclass.
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
  }


  //
  // onCreateOptionsMenu()
  //
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // With shareMenuVisible the share item is pinned to the toolbar with its icon; otherwise it is
    // removed from the menu.
    if (shareMenuVisible) {
      MenuItem shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null) {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareActionItem != null) {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only when needRefreshAction is set; its reference is kept for the
    // spinner methods.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }


  //
  // onDelayedAdLoad()
  //
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }


  //
  // onPrepareOptionsMenu()
  //
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }


  //
  // onOptionsItemSelected()
  //
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Repeat options need a playlist to count as handled; shuffle options apply even without one.
    switch (item.getItemId()) {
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
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share: {
        String shareText = "";
        // Preference order: the service's now-playing text plus a shareable URI, then our current
        // track's text, then the station name; for example, with nothing playing and no current
        // track, the text is listening_to filled with the station name.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as if it were a title, though a shareable URI
          // can still be added.
          if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          // append the current item's URI if it may be shared
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // fall back to a generic "listening to [station]" message
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
      }
      break;
      case R.id.refresh:
        // Saves the scroll and state before rebuilding, so refreshPlaylistView scrolls back to the
        // same row.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!(handled)) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  

  //
  // onContextItemSelected()
  // Groups 11 to 19 come from the playlist rows: 11 download and play, 12 download, 13 cancel download,
  //  14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete download.
  //
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the row position set in onCreateItemContextMenu; an id of -1 goes straight to
    // the superclass.
    int menuItemId = menuItem.getItemId();
    if (menuItemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      case 6: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(menuItemId);
          if (item != null) {
            gettingTrackInfo = item;
            // Showing dialog 3 makes onPrepareDialog start the fetch for gettingTrackInfo.
            showDialog(3);
          }
        }
        return true;
      }

      case 1:
        // Each sound group checks its enabled flag again, then either proceeds or first asks for
        // write-settings access.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(1, menuItemId);
          }
          else {
            requestSettingsPermission(1, menuItemId);
          }
        }
        return true;

      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(2, menuItemId);
          }
          else {
            requestSettingsPermission(2, menuItemId);
          }
        }
        return true;

      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(3, menuItemId);
          }
          else {
            requestSettingsPermission(3, menuItemId);
          }
        }
        return true;

      case 4: {
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemId);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              // An item that yields no text falls back to listening_to with the station name.
              String shareText = (nowPlayingText.length() == 0) ?
                                 getString(R.string.listening_to, StationNames.getName(this, stationNameId)) :
                                 nowPlayingText;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      }

      case 11: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(menuItemId);
          if (item != null && item.isDownloadable() && !(item.type.isLiveStream())) {
            // On success the PendingIntent fires a PLAY intent for this row; the load
            // PendingIntent gets its own request id, so the two stay separate PendingIntents.
            int requestId = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = item.title;
            Intent onSuccessIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
            onSuccessIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", menuItemId);
            onSuccessIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              onSuccessIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist.id);
            }
            onSuccessIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107495_PlaylistManager.getActionPrefix());
            if (title != null && title.isEmpty() == false) {
              onSuccessIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
            }
            // A load intent for the playlist file is wrapped as a PendingIntent and passed in
            // PLAYLIST_LOAD_INTENT.
            Intent loadIntent = Radio107495_PlaylistManager.createLoadIntent(this, "Radio107495_playlist.json");
            onSuccessIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent onSuccessPendingIntent = PendingIntent.getService(this, requestId, onSuccessIntent, 0);
            if (onSuccessPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound it is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY set carries the same PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(item.uri, false, true, onSuccessPendingIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", onSuccessPendingIntent);
              startService(downloadIntent);
            }
            // Leaves the switch instead of returning, so the calls after it run.
            break;
          }
        }
        return true;
      }

      case 12: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(menuItemId);
          if (item != null && item.isDownloadable() && !(item.type.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri);
              return true;
            }
            Intent downloadMediaIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadMediaIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
            downloadMediaIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
            startService(downloadMediaIntent);
            return true;
          }
        }
        return true;
      }

      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(menuItemId);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
            return true;
          }
        }
        return true;
      }

      case 14:
      case 15:
        // Both play groups go through playTrack and then reach the shared code after the switch.
        playTrack(menuItemId);
        break;

      case 16:
        // Pause and stop act only on the row that is the service's current track in this playlist;
        // any other row is consumed without effect.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        return true;

      case 17:
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        return true;

      case 18: {
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          // For the current track the service position is reset as well; for another row only the
          // cache's stored progress is zeroed, and without the cache service nothing changes.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUrl(menuItemId), 0);
            }
            progressReset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUrl(menuItemId), 0);
            progressReset = true;
          }

          if (progressReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      }

      case 19: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(menuItemId);
          if (item != null) {
            // With the cache service bound the file is deleted directly; otherwise a DELETE intent
            // is sent to AudioCacheService.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.uri);
              return true;
            }
            Intent deleteMediaIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteMediaIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
            startService(deleteMediaIntent);
            return true;
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(menuItem);
    }

    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }


  //
  // onCreateDialog()
  // Dialog 2 shows track info, dialog 3 shows progress while getting it.
  //
  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: each id is created once, onPrepareDialog runs on every showDialog, and
    // removeDialog forces a new dialog next time.
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
                 .setCancelable(true)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                      }
                    }
                   )
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    }
                   )
                 .create();
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public final void onCancel(DialogInterface dialog) {
                                               // Cancelling stops and clears the fetch only when
                                               // one is running; otherwise the dialog just closes.
                                               if (trackInfoTask != null) {
                                                 trackInfoTask.cancel(true);
                                                 trackInfoTask = null;
                                                 gettingTrackInfo = null;
                                                 removeDialog(3);
                                               }
                                             }
                                           }
                                          );
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }


  //
  // onPrepareDialog()
  //
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Each section below (artist, album, year, stream figures, description) shows its heading,
        // line and text only when its string is non-empty.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              // An empty title falls back to track_has_no_title.
              titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0 ) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle
                               );
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            }
            else {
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            }
            else {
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            }
            else {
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            }
            else {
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is restored through post, so it runs after the dialog's views have
                  // been laid out.
                  scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                  }
                                 );
                }
              }
            }
            else {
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
        }
      break;
      case 3:
        // Dialog 3 starts its fetch here, so each showDialog(3) begins a new request for
        // gettingTrackInfo.
        AudioItem item = gettingTrackInfo;
        if (item != null) {
          // Live streams use StreamInfoTask unless this URI failed before, in which case empty
          // info is shown at once.
          if (item.type.isLiveStream()) {
            if (differsFromLastHtml(item.uri)) {
              gettingTrackInfo = item;
              StreamInfoTask.ResultListener trackInfoListener = new StreamInfoTask.ResultListener() {
                @Override
                public final void onResult(TrackInfo2 metaData) {
                  showTrackInfo(item, metaData);
                }
                @Override
                public final void onError(String url, int code) {
                  // remember the stream so it isn't asked again
                  lastBadHtml = item.uri;
                }
              };
              StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
              return;
            }
            // this stream had no track info last time
            showTrackInfo(item, TrackInfo2.empty());
            return;
          }

          // Other items go through InfoCallback, which clears the fetch marker and passes the tags
          // with the item to Radio107495InfoCallbackImpl.
          gettingTrackInfo = item;
          InfoCallback trackInfoListener = new InfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo tags) {
              gettingTrackInfo = null;
              new Radio107495InfoCallbackImpl(Radio107495.this, item).onTrackInfo(tags);
            }
          };

          // Assets are opened under the playlist folder when it is non-empty; for example folder
          // radio and uri a.mp3 give radio/a.mp3.
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            trackInfoTask = assetInfoTask;
            try {
              // prepend the playlist folder to the item path
              String mediaUri = item.uri;
              String playlistPath = (playlist != null) ? playlist.folder : null;
              if (playlistPath != null) {
                if ("".equals(playlistPath) == false) {
                  mediaUri = playlistPath + "/" + mediaUri;
                }
              }
              AssetFileDescriptor assetFileDescriptor = getAssets().openFd(mediaUri);
              assetInfoTask.execute(assetFileDescriptor);
            }
            catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and the progress
              // dialog is removed through a post, which runs after onPrepareDialog returns.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }
            return;
          }

          // Any other item is fetched from its URI by RemoteInfoTask.
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
          trackInfoTask = remoteInfoTask;
          remoteInfoTask.execute(item.uri);
          return;
        }
        // no item to get track info for
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
      break;
      default:
      break;
    }
  }


  //
  // onClick()
  //
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        // Play hands our playlist to the service and resumes at its current index, or 0 when there
        // is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // getCurrentIndex can give -1, which is passed through unchanged.
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.prev) {
        // Previous and next go to the service only when it plays this playlist; otherwise they
        // just move our playlist's selection and redraw the list.
        if (isPlaybackActive()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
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
      }
      else if (viewId == R.id.next) {
        if (isPlaybackActive()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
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
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or no playlist counts
        // as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;
          default:
          break;
        }
      }
    }
  }


  //
  // nested classes
  //

  //
  // PlaylistManagerReceiver
  //
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // serviceMatch is computed before playlist is replaced, so it compares with the old list;
        // a service with no playlist also counts as a match.
        boolean serviceMatch = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        // A loaded playlist starts with repeat OFF and the saved shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio107495_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track and state are carried over before the adapter sees the new
          // list.
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          // The freshly loaded list is written straight back to the file.
          savePlaylistFile();

          if (serviceMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // When the manager reports nothing loaded, the playlist is expanded from resources
        // instead.
        expandPlaylist();
      }
      else if ("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        boolean serviceMatch = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio107495_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          if (serviceMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // update the refresh action item
        stopRefreshAnimation();
      }
      else if ("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
      }
      else if ("com.fenvanix.moscow.Radio107495.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        // Only an expanding error needs action here, stopping the spinner; valueOf throws if the
        // status names no PlaylistStatus constant.
        String status = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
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


  //
  // AudioServiceReceiver
  //
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // only react to the service while it plays our playlist
      if (!(isPlaybackActive())) {
        return;
      }

      if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
        String stateAction = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
        // valueOf throws if the STATE extra is missing or names no constant.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateAction);
        switch (playerState) {
          // Preparing: shows the new title and the pause button, stops the blinking and resets the
          // time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // The seek bar is looked up here if it was cleared, so a stop resets it to 0 when the
            // layout has one.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared unless it already shows no_track.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused: the play button shows and the time starts blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }

        // update the playlist view
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing.
          int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; with the service stopped, a real text is replaced by an empty
        // title unless the title is unset or already shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
            nowPlayingText = "";
          }
        }

        setTrackTitleText(nowPlayingText);
      }
      else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
        // A missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }


  //
  // AudioCacheServiceReceiver
  //
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  //
  // SetRingtoneReceiver
  //
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both actions are recognised but change nothing on screen.
      String action = intent.getAction();
      if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // nothing for now
      }
      else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
        // nothing for now
      }
    }
  }

}
