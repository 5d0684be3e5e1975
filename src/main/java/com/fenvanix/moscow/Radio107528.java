/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls and a per-track context
 * menu. onCreate builds the controls, restores saved state, and either builds the list from
 * resource arrays at once or asks the Radio107528_PlaylistManager service to load or expand it.
 * That service reports back with local broadcasts, and PlaylistManagerReceiver swaps in the new
 * list, syncs it with the service and refreshes the adapter. onStart binds the service and
 * registers three receivers, which onStop unregisters and unbinds in turn. Shared fields such as
 * playlist, audioService, autoPlayTrack and autoPlayPending tie these steps together. A track's
 * info dialog and the ringtone, notification and alarm requests run through dialog ids, permission
 * requests and pending-request fields.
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

// Concrete class for the "Radio" activity.

public class Radio107528 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
  // Dialog ids
  private static final int IDD_TRACK_INFO = 2;
  /**
   * Dialog ids for showDialog. IDD_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
   * starts the info fetch. IDD_TRACK_INFO shows the result once showTrackInfo has filled the
   * trackInfo fields.
   */
  private static final int IDD_GETTING_TRACK_INFO = 3;

  // Permission request codes
  private static final int PERMISSION_SET_RINGTONE_REQUEST_CODE = 1;
  /**
   * These three request codes equal the context-menu group ids 1, 2 and 3. requestSetRingtone
   * passes the group id straight to requestPermissions as the request code, and
   * onRequestPermissionsResult matches it against these constants to pick the ringtone type.
   */
  private static final int PERMISSION_SET_NOTIFICATION_REQUEST_CODE = 2;
  private static final int PERMISSION_SET_ALARM_REQUEST_CODE = 3;

  // Request code for the write settings screen
  private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

  private static boolean enabled = true;
  /**
   * -1 means no station chosen yet. onCreate replaces it with StationNames' default id, and the
   * share paths use it for the fallback "listening to" text when a track yields no text.
   */
  int stationNameId = -1;
  /**
   * pendingRequestCode holds a context-menu group id (1 ringtone, 2 notification, 3 alarm) and
   * pendingRequestArg holds a track index. Together they carry the request across the permission
   * dialog, the system settings screen and the permission callback. -1 in either means nothing is
   * pending, and every exit path resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * The list shown by the adapter. It is replaced by the playlist manager's current list on the
   * LOADED and EXPANDED broadcasts, or by the service's own copy on connection when both are the
   * same list. Most handlers check it for null, because an expandable list only arrives after the
   * background load.
   */
  private Playlist playlist;
  private CacheLoader cacheListener;
  private Toast toast = null;

  /**
   * Replaced by applyControlColors during onCreate, so the initial value is not what tints the
   * controls once the activity is created.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
   * checks them again before acting. As set here, only share is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true the share action is pinned to the toolbar with the black icon. When false the share
   * item is removed from the options menu.
   */
  private boolean shareActionVisible = true;
  private int toolbarColor;

  /**
   * Obtained in onCreate. All three receivers register on it in onStart and unregister in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheTask;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart skips binding while either is set, so a bind is never requested twice. onStop unbinds
   * if either is set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Taken from the binder in onServiceConnected. onServiceDisconnected leaves it in place and
   * onDestroy clears it, so most uses check it for null.
   */
  private AudioService audioService;
  /**
   * Set and cleared by cacheConnection. audioCacheService is the bound cache service, and the
   * context-menu download actions fall back to intents when it is null.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  /**
   * These views are looked up lazily and cached. onStop sets trackTitleView and seekBar to null,
   * and playTrackAt sets trackTitleView to null, so the next lookup finds them again.
   * updatePlaybackUi rereads the now-playing text only when trackTitleView is null.
   */
  private TextView trackTitleView, currentTimeView;
  private ImageButton playButton, pauseButton, stopButton;
  private SeekBar seekBar;
  /**
   * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
   * instance state and reapplied in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers
   * compare it with the no_track placeholder to decide whether an error text stays.
   */
  private String statusText;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared on every onPause.
   */
  private boolean configChanging;
  /**
   * True on a fresh launch that did not come from a notification. It means the first track should
   * start once both the list and the service exist. onServiceConnected and updateAdapter consume
   * it, whichever runs with both present first.
   */
  private boolean autoPlayPending;
  /**
   * True when the resource arrays describe a list that needs background expansion. This decides
   * whether onCreate loads through the playlist manager, whether onRestart reloads, and whether
   * onStop saves. It is saved in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * Records a refresh-animation request made before the refresh menu item existed.
   * onCreateOptionsMenu replays it once the item has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept. Set for expandable lists and saved in the instance
   * state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Display rotation captured at the end of onCreate; -1 if no display was available.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
   * state. -1 means none. It takes precedence over autoPlayPending and is cleared once the list
   * and the service are both present.
   */
  private int autoPlayTrack = -1;

  /**
   * Toggles the current-time view on each tick while playback is paused. The Paused broadcast and
   * a paused service on connection start it. stopBlinking stops it and leaves the time visible, so
   * a stop mid-blink never leaves the time hidden.
   */
  private BlinkTimer blinker =
      new BlinkTimer(new Runnable()
      {
        @Override
        public void run()
        {
          // Blink the current time
          if (currentTimeView != null)
          {
            // Starts from titleBlinkVisible false, so the first tick hides the time, the next
            // shows it, and so on.
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
          }
        }
      });

  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity, so its posts run on the thread that built the activity.
   * showTrackInfo and onPrepareDialog use it to move dialog work there from the info-task
   * callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the service position and refreshes the seek bar and the time text. It reposts itself one
   * second later only while the service reports playing, so it stops by itself after a pause or
   * stop. onStop removes any pending post from both views.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Get the time and update the seek bar and the current time
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();

          // getPosition returns -1 when there is no position; the time then shows 0:00.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          // The repost goes through whichever view is available, the seek bar when present.
          // Posting through a view runs the next tick on that view's UI thread.
          if (audioService.isPlaying())
            // Requeue this if still playing
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          // With no seek bar only the time text is updated and reposted.
          int seekPosition = audioService.getPosition();

          if (seekPosition != -1)
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          else
            setCurrentTimeText("0:00");

          if (audioService.isPlaying())
            // Requeue this if still playing
            currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  //************************************************************************
  // Private methods
  //************************************************************************

  private void showToast(String text)
  {
    // Null or empty text shows nothing. A single Toast is reused with new text, so rapid messages
    // replace one another instead of queueing up.
    if (text != null &&
        text.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this,
                               "",
                               Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * statusText is recorded before the view lookup, so the title survives in the saved instance
   * state even when the view is not on screen yet. Calling this also caches trackTitleView.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView =
          (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Caches the time view on first use. Later calls and the blinker work on the cached view.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView =
          (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Precedence is the saved PLAYLIST_MODE preference, then the current list's mode, then the
   * service's mode, then SEQUENTIAL. For example, with no saved preference and a list in SHUFFLE
   * the result is SHUFFLE. Once setPlaylistMode has saved a mode, that saved mode wins over
   * everything else.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Start with the saved mode, if any
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // The preference holds an enum constant name written by setPlaylistMode; valueOf throws
    // IllegalArgumentException for any other string.
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (mode == null)
    {
      if (playlist != null)
        return (playlist.shuffleMode);

      if (audioService != null)
        return (audioService.getShuffleMode());

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return (mode);
  }

  /**
   * A named preference file for repeat and shuffle modes, separate from the activity's own
   * getPreferences file that holds the scroll and playback state.
   */
  private SharedPreferences getPrefs()
  {
    return (getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE));
  }

  /**
   * Applies the repeat mode to the service and to our list, persists it as REPEAT_MODE, and shows
   * the message if one is given. The onClick cycle passes a message; the options-menu items pass
   * null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Set it in the active playlist
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    // Save it in the preferences
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the value is on disk before the toast appears.
        editor.commit();
      }
    }

    // Show the message if any
    if (message != null &&
        message.length() > 0)
      showToast(message);
  }

  /**
   * Sets the shuffle mode on our list and on whatever list the service currently holds, which may
   * be a different list object, then persists it as PLAYLIST_MODE. From then on getPlaylistMode
   * returns this saved value first.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Set it in the active playlist
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist serviceList = null;

    if (audioService != null)
      serviceList = audioService.getPlaylist();

    if (serviceList != null)
      serviceList.shuffleMode = shuffleMode;

    // Save it in the preferences
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Show the message if any
    if (message != null &&
        message.length() > 0)
      showToast(message);
  }

  /**
   * Swaps the refresh item's view for the indeterminate progress layout. If the options menu has
   * not been created yet, only the flag is set, and onCreateOptionsMenu calls back here once
   * refreshMenuItem exists.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }

    else
      // Wait until the action is ready
      startProgressWhenReady = true;
  }

  /**
   * Clears the flag even when there is no menu item, so a deferred start is cancelled too.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, null);

    startProgressWhenReady = false;
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and forces
   * the time visible.
   */
  private void stopBlinking()
  {
    if (blinker != null &&
        currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the seek bar back to 0 and the time to 0:00; used on the Stopped broadcast.
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * True when the service is bound and holds a list that isSameAs ours, whether or not it is
   * actually playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Refreshes the controls only when the service holds our list. The title is reread from the
   * service only when trackTitleView is null, which after a first call means after playTrackAt or
   * onStop has reset it. While the service is playing, the one-second progress updater is started.
   */
  private void updatePlaybackUi()
  {
    // Update the UI of the audio service if we have playback
    if (audioService != null &&
        isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        // Set the track title
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        // Get the seek position to see if we have a current track
        int seekPosition = audioService.getPosition();

        if (seekPosition != -1)
          setCurrentTimeText(TimeFormatter.format(seekPosition));

        else
          setCurrentTimeText("0:00");

        // If we are currently playing, keep updating the time
        if (audioService.isPlaying() &&
            currentTimeView != null)
          currentTimeView.postDelayed(progressUpdater, 1000L);
      }

      else
        setCurrentTimeText("0:00");

      // Update the play and pause buttons
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Stores the first fully visible row, or 0 when there is none, as listIndex, plus the list's
   * playback state name and current index, in the activity's private preferences. updateAdapter
   * reads listIndex back to restore the scroll position. It runs on every onPause and before a
   * manual refresh.
   */
  private void savePlaybackState()
  {
    // Get the index of the first completely visible line so we can go to
    // the same place when we are restored
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          // Save the visible line number
          editor.putInt("listIndex", index);

          // Save the playlist state and current track if we have a playlist
          if (playlist != null)
          {
            editor.putString("playerState",
                             playlist.playbackState.name());

            editor.putInt("currentTrack",
                          playlist.getCurrentIndex());
          }

          // Commit the changes
          editor.commit();
        }
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // Type label reported to the base class for analytics.
    return ("Radio");
  }

  /**
   * Lower-cases the activity type and appends _event, so "Radio" gives "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    String name = "Radio";

    name = name.toLowerCase() + "_event";

    return (name);
  }

  /**
   * Asks the playlist manager service to load the saved JSON list on its own worker. The reply
   * comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls
   * back to expandPlaylist. onCreate passes 0 while a track info dialog is being restored and 24
   * hours otherwise; onRestart passes 24 hours.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    // Load the playlist on a background worker thread
    Intent svcIntent =
        new Intent("com.fenvanix.moscow.Radio107528.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Radio107528_PlaylistManager.class);

    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                       "Radio107528_playlist.json");
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                       maxAgeMilliSecs);
    this.startService(svcIntent);
  }

  /**
   * Publishes our list through the manager's static current-playlist holder before starting the
   * SAVE action for the same file name used by load and expand.
   */
  private void savePlaylist()
  {
    // Serialize the playlist on a background worker thread
    Intent svcIntent =
        new Intent("com.fenvanix.moscow.Radio107528.PlaylistManager.action.SAVE",
                   null,
                   this,
                   Radio107528_PlaylistManager.class);

    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                       "Radio107528_playlist.json");

    // Save the current playlist
    Radio107528_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(svcIntent);
  }

  /**
   * Publishes a skeleton list built from this activity's path, modes and id, then asks the manager
   * service to expand it from the four resource arrays and save it afterwards. The result arrives
   * as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and both stop the refresh
   * animation started at the end.
   */
  private void expandPlaylist()
  {
    Intent svcIntent =
        new Intent("com.fenvanix.moscow.Radio107528.PlaylistManager.action.EXPAND",
                   null,
                   this.getApplicationContext(),
                   Radio107528_PlaylistManager.class);

    // Create the playlist
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The following name is used as the base cache name for all the tracks in this list
    expander.path = "Radio107528/radio_playlist_480849_504518_107528";
    // Repeat starts OFF and shuffle follows getPlaylistMode, the same presets the LOADED and
    // EXPANDED handlers apply to the finished list.
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is the list id, the same id onCreate gives the list it builds in place.
    expander.id = getClass().getName();

    // The skeleton must be set before startService, because the EXPAND intent carries only
    // resource ids and the file name, not the list.
    Radio107528_PlaylistManager.setCurrentPlaylist(expander.build());

    // Expand the titles etc. on a background worker thread
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
                       R.array.Radio107528_track_files);
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
                       R.array.Radio107528_track_titles);
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                       R.array.Radio107528_track_descriptions);
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                       R.array.Radio107528_track_types);
    // Save the playlist again once it's fully expanded
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
                       "Radio107528_playlist.json");
    // With this flag the manager saves after expanding, which is why the EXPANDED handler does not
    // call savePlaylist itself.
    svcIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(svcIntent);

    // Show that we are refreshing
    startRefreshAnimation();
  }

  /**
   * Moves our list's cursor to the track, then confirms the adapter has an item at that index. If
   * it does and the service is known, the service gets our list and a play intent carrying
   * TRACK_INDEX. If the service has not been bound yet, the same intent is used to bind it;
   * otherwise the controls refresh at once. recycler must already exist, because its adapter is
   * read without a null check.
   */
  private void playTrackAt(int which)
  {
    if (playlist != null)
      playlist.setCurrentIndex(which);

    PlaylistAdapter adapter =
        (PlaylistAdapter) recycler.getAdapter();

    // Get the selected item
    AudioItem item = null;

    if (adapter != null)
      item = adapter.getItem(which);

    if (item != null &&
        audioService != null)
    {
      // Start the selected song
      audioService.setPlaylist(playlist);
      // Every hand-off of a list to the service in this activity sets playerType to 3 and turns
      // auto-start off.
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent svcIntent =
          new Intent(audioService.getPlayAction(),
                     null,
                     this,
                     audioService.getClass());

      svcIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", which);
      this.startService(svcIntent);

      // Force the track title to be redrawn
      trackTitleView = null;

      // Bind to the service if we haven't already done so
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
      }
      else
        // Update the play and pause buttons immediately
        updatePlaybackUi();
    }
  }

  /**
   * Takes the service from the binder and refreshes the controls. It then reconciles playlists:
   * when the service already holds a non-empty copy of our list, that copy is adopted, so both
   * sides share one object with its index and state. When the service has no list or an empty one,
   * it receives ours. When it holds a different non-empty list, nothing is handed over. Finally
   * any pending auto-play request is served.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection()
      {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
          // ServiceBinder holds a reference to its service; get() returns the AudioService
          // instance.
          audioService =
              (AudioService) ((ServiceBinder) binder).serviceRef.get();

          serviceBound = true;

          // Update the start and pause buttons
          updatePlaybackUi();

          // A service paused on our list resumes the blinking time after the activity comes back.
          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

          // Forward the playlist to the service
          if (playlist != null &&
              audioService != null)
          {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null &&
                svcList.size() != 0)
            {
              // Replacing our reference with the service's object means later index and mode
              // changes apply to the list the service is actually using.
              if (playlist.isSameAs(svcList))
              {
                // The service has a copy of our playlist.
                // Use the service's copy.
                playlist = svcList;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Update the adapter too
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recycler.getAdapter();

                if (adapter != null)
                  adapter.setPlaylist(svcList);
              }
            }

            else
            {
              // Nothing set in the service yet, use ours
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
            }

            // An explicit AutoPlayTrack index wins over the generic first-track auto-play. The
            // track plays only if the service is stopped, or is paused on some other list. For
            // example, a service paused on this same list is left paused. Both pending flags are
            // cleared whether or not playback started.
            if (autoPlayTrack >= 0)
            {
              // Start playing the pending track unless the service is busy with other playback
              if (audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                playTrackAt(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
              // The return skips the autoPlayPending block, which has already been cleared above.
              return;
            }

            if (autoPlayPending)
            {
              // Start playing the first track unless the service is busy with other playback
              if (audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                playTrackAt(0);
              autoPlayPending = false;
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
          // Only the bound flag is reset; audioService keeps its last value until onDestroy.
          serviceBound = false;
        }
      };

  /**
   * On connection this selects the shared audio_cache.dat file in the cache service and merges
   * this activity's Radio107528_cache.dat into it. A disconnect drops the bound flag and the cache
   * listener.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection()
      {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
          audioCacheService =
              (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

          cacheServiceBound = true;
          audioCacheService.selectFile("audio_cache.dat");
          audioCacheService.loadAndMerge("Radio107528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
          cacheServiceBound = false;
          cacheListener = null;
        }
      };

  /**
   * Saved dialog scroll offset. onSaveInstanceState records it only while the dialog shows, and
   * onPrepareDialog restores it only when a description is present.
   */
  int trackInfoScrollY;
  /**
   * The strings shown in the track info dialog. fillTrackInfo fills them, onPrepareDialog displays
   * them, and the instance state carries them across recreation, so the dialog can be rebuilt
   * without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null from the context-menu choice until the fetch
   * finishes or is cancelled. It is saved as a parcelable so a recreated activity restarts the
   * fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task. It is cancelled by the progress dialog's cancel and in onDestroy, and
   * cleared when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream that gave no info, compared by isNewHtml to skip asking again. It
   * is volatile because the field is read and written from posted runnables and task callbacks as
   * well as the UI thread.
   */
  volatile String lastBad7Html;
  /**
   * True while the track info dialog is up. The OK button and cancel clear it, and it is saved so
   * a recreated activity shows the dialog again.
   */
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;

  //************************************************************************
  // Public PlaylistManagerReceiver inner class
  //************************************************************************

  public class PlaylistManagerReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Dispatches the playlist manager's replies. LOADED and EXPANDED install the manager's
      // current list, NOT_LOADED starts an expansion, and ERROR may stop the refresh animation.
      String action = intent.getAction();

      if ("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service with the previous list.
        // A service with no list at all also counts as a match.
        boolean svcMatches = false;

        // Find out if the service is playing our playlist
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)))
          svcMatches = true;

        // Preset the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before playlist is reassigned, so without a saved preference the shuffle mode
        // carries over from the previous list. Repeat is always reset to OFF here.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get the current playlist
        Playlist currentList = Radio107528_PlaylistManager.getCurrentPlaylist();

        if (currentList != null)
        {
          // Use the current playlist
          playlist = currentList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Lets the service keep its current track and state if it holds the same list, then
          // hands it the new object.
          syncServicePlaylist(playlist);

          // Update the adapter
          updateAdapter();
          // Save the new list
          savePlaylist();

          // Repeats the hand-off for a matching service. For a non-null service with a list,
          // syncServicePlaylist has already set the list unless the service was on a different
          // list.
          if (svcMatches)
          {
            // Tell the service that its playlist is ours
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Update the play and pause buttons
          updatePlaybackUi();

          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }

        return;
      }

      // Nothing saved, or too old: rebuild the list from the resource arrays.
      if ("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand the file names and titles
        expandPlaylist();
        return;
      }

      // Same installation as PLAYLIST_LOADED without a save, since the manager saves after
      // expanding. The refresh animation stops even when the manager has no current list.
      if ("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean svcMatches = false;

        // Find out if the service is playing our playlist
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)))
          svcMatches = true;

        // Preset the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get the current playlist
        Playlist currentList = Radio107528_PlaylistManager.getCurrentPlaylist();

        if (currentList != null)
        {
          // Use the current playlist
          playlist = currentList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Update the adapter
          updateAdapter();

          if (svcMatches)
          {
            // Tell the service that its playlist is ours
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // No longer refreshing
        stopRefreshAnimation();
        return;
      }

      // Only the ERROR broadcast reaches here; PLAYLIST_SAVED needs no handling. The STATUS extra
      // names a PlaylistStatus constant, and valueOf throws on any other string.
      if (!"com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Get the status
        String name =
            intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");

        if (name != null)
        {
          PlaylistStatus status =
              PlaylistStatus.valueOf(name);

          // Loading and saving errors change nothing on screen. An expansion error ends the
          // refresh animation, since no EXPANDED broadcast will follow.
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              // These can be ignored
              break;

            case ERROR_EXPANDING:
              // No longer refreshing
              stopRefreshAnimation();
              return;

            default:
              return;
          }
        }
      }
    }
  }

  //************************************************************************
  // Public SetRingtoneReceiver inner class
  //************************************************************************

  public class SetRingtoneReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Nothing to do for either action
      if (!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action);
    }
  }

  //************************************************************************
  // Public AudioServiceReceiver inner class
  //************************************************************************

  public class AudioServiceReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every action is ignored unless the service holds our list, which also covers a service not
      // yet bound.
      String action = intent.getAction();

      // Only care about these actions if the service is playing our playlist
      if (!isPlayingThisPlaylist())
        return;

      if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
      {
        // Get the parameters
        String name =
            intent.getStringExtra("com.fenvanix.moscow.extra.STATE");

        intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);

        // Update the play, pause and stop buttons and the recycler view
        switch (AudioService.PlaybackState.valueOf(name))
        {
          // A track is starting: show its title, switch to the pause button, stop any blinking and
          // reset the progress to zero.
          case Preparing:
          {
            // Update the track title
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;
          }

          // Clears the title unless it shows the no_track placeholder, so the placeholder stays
          // put while a stale track title is wiped.
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
              // Clear the title
              setTrackTitle("");

            break;
          }

          // updatePlaybackUi also starts the one-second progress updater while the service plays.
          case Playing:
          {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          // Paused keeps the time visible but blinking until the next state change.
          case Paused:
          {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }

          default:
            break;
        }

        // Whatever the state, every row is redrawn so the adapter can mark the playing item;
        // recycler is assumed to exist.
        RecyclerView.Adapter adapter =
            recycler.getAdapter();

        if (adapter != null)
          // Count on the adapter to redraw the playing item
          adapter.notifyDataSetChanged();

        return;
      }

      // A missing SEEK_POSITION extra counts as 0, shown as 0:00.
      if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
      {
        // Seek position changed
        if (seekBar != null)
        {
          int seekPosition =
              intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
          return;
        }

        int seekPosition =
            intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);

        setCurrentTimeText(TimeFormatter.format(seekPosition));
        return;
      }

      if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Update the now playing text
        String text =
            intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");

        // Empty text shows the no_track placeholder. While stopped, the title shown, such as an
        // error message, is kept unless it is the placeholder.
        if (text == null ||
            text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null &&
                 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                 statusText != null &&
                 !statusText.equals(getString(R.string.no_track)))
          // Keep the title
          text = statusText;

        setTrackTitle(text);
        return;
      }

      // Only the ERROR action reaches this branch; TRACK_CHANGED needs nothing here. The error
      // text becomes the title and statusText, which the NOW_PLAYING_TEXT_CHANGED branch then
      // keeps for as long as the service stays stopped.
      if (!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action) &&
          "com.fenvanix.moscow.broadcast.ERROR".equals(action))
      {
        // Show the error in the now playing area
        String errorMessage =
            intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  //************************************************************************
  // Public AudioCacheServiceReceiver inner class
  //************************************************************************

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  //************************************************************************
  // Cache synchronization task
  //************************************************************************

  final class CacheSyncTask
      extends AsyncTask
  {
    /**
     * Runs off the UI thread over every list item whose URL the cache tracks. An available item
     * whose file is missing, or when cache reads are disallowed, is marked unavailable. A
     * DOWNLOADED but unavailable item becomes available if its file exists and reverts to NONE if
     * not. With a service, QUEUED items start downloading when policy allows, and PLAYING or
     * STREAMING entries that are not the service's current track become STOPPED. The service's
     * current track on our list is then set to STREAMING, PLAYING or PAUSED; a stopped service
     * leaves it as is. The result says whether anything changed.
     */
    @Override
    protected Object doInBackground(Object[] args)
    {
      // Bring the cache state of every playlist item in line with the
      // files on disk and the service's playback state
      boolean indicate = false;

      if (activity.playlist != null &&
          activity.audioCacheService != null)
      {
        // Both policy answers are read once per run and apply to every item.
        boolean allowCacheRead = CachePolicy.isCacheAvailable();
        boolean allowCacheQueue = CachePolicy.isDownloadAllowed();

        if (activity.audioService != null)
        {
          boolean svcMatches =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When the service holds another list, the empty placeholder item makes match false for
          // every row, so no row is treated as the service's current track.
          AudioItem svcItem = svcMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int totalItems = activity.playlist.size();

          // The loop also ends early once cancel is requested, for example by onStop.
          for (int ix = 0;
               ix < totalItems && !isCancelled();
               ix++)
          {
            AudioItem item = activity.playlist.getItem(ix);

            if (item != null)
            {
              String url = item.url;
              boolean match = item.isSameAs(svcItem);

              // See if this URL is being tracked or not
              if (activity.audioCacheService.isTracked(url))
              {
                // Get the current cache item
                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                if (cacheItem.available)
                {
                  // Make sure the file exists
                  boolean available = false;

                  // With cache reads disallowed, available stays false, so the item is marked
                  // unavailable even if its file exists.
                  if (allowCacheRead)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null &&
                          cacheItem.fileName.length() > 0)
                      {
                        String filePath =
                            activity.audioCacheService.getFilePath(cacheItem.fileName);

                        if (new File(filePath).exists())
                          available = true;
                      }
                    }
                  }

                  if (!available)
                  {
                    activity.audioCacheService.setAvailable(url, false);
                    indicate = true;
                  }
                }
                else

                  // Non-downloaded items are not available
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    // Make sure the file exists
                    boolean exists = false;

                    if (allowCacheRead)
                    {
                      if (activity.audioCacheService != null)
                      {
                        if (cacheItem.fileName != null &&
                            cacheItem.fileName.length() > 0)
                        {
                          String filePath =
                              activity.audioCacheService.getFilePath(cacheItem.fileName);

                          if (new File(filePath).exists())
                            exists = true;
                        }
                      }
                    }

                    if (exists)
                      // File exists.  Mark it available.
                      activity.audioCacheService.setAvailable(url, true);
                    else
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                    indicate = true;
                  }

                // A queued item is downloaded only when downloads are allowed and it is
                // downloadable and not live. Otherwise a PLAYING or STREAMING entry is reset to
                // STOPPED unless it is the service's current track on our list.
                CacheItem.CacheState status = cacheItem.state;

                if (allowCacheQueue &&
                    status == CacheItem.CacheState.QUEUED)
                {
                  // Start the download of a queued item
                  if (item.isDownloadable() &&
                      !item.type.isLive())
                    activity.audioCacheService.download(item.url);
                }
                else

                  // Reset items that are no longer playing
                  if (status == CacheItem.CacheState.PLAYING ||
                      status == CacheItem.CacheState.STREAMING)
                  {
                    if (!svcMatches || !match)
                    {
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      indicate = true;
                    }
                  }
              }

              // Fix up the status of the current track
              if (svcMatches &&
                  match)
              {
                // This item is currently in use by the service
                if (activity.audioService.isPlaying())
                  activity.audioCacheService.setStatus(url,
                                                       (activity.audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING :
                                                        CacheItem.CacheState.PLAYING));

                else if (activity.audioService.isPaused())
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                else
                  continue;

                // Indicate the change
                indicate = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run. No queued downloads start and no playing
          // states are changed.
          int totalItems = activity.playlist.size();

          for (int ix = 0;
               ix < totalItems && !isCancelled();
               ix++)
          {
            AudioItem item = activity.playlist.getItem(ix);

            if (item != null)
            {
              String url = item.url;

              // See if this URL is being tracked or not
              if (activity.audioCacheService.isTracked(url))
              {
                // Get the current cache item
                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                if (cacheItem.available)
                {
                  // Make sure the file exists
                  boolean available = false;

                  if (allowCacheRead)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null &&
                          cacheItem.fileName.length() > 0)
                      {
                        String filePath =
                            activity.audioCacheService.getFilePath(cacheItem.fileName);

                        if (new File(filePath).exists())
                          available = true;
                      }
                    }
                  }

                  if (!available)
                  {
                    activity.audioCacheService.setAvailable(url, false);
                    indicate = true;
                  }
                }
                else
                {
                  // Non-downloaded items are not available
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    // Make sure the file exists
                    boolean exists = false;

                    if (allowCacheRead)
                    {
                      if (activity.audioCacheService != null)
                      {
                        if (cacheItem.fileName != null &&
                            cacheItem.fileName.length() > 0)
                        {
                          String filePath =
                              activity.audioCacheService.getFilePath(cacheItem.fileName);

                          if (new File(filePath).exists())
                            exists = true;
                        }
                      }
                    }

                    if (exists)
                      // File exists.  Mark it available.
                      activity.audioCacheService.setAvailable(url, true);
                    else
                      // Mark it not available
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                    indicate = true;
                  }
                }
              }
            }
          }
        }
      }

      else if (activity.playlist != null)
      {
        // Nothing to do if there is no cache service
        AudioCacheService svc =
            activity.audioCacheService;
      }

      // The Boolean goes to onPostExecute, which redraws the list only when it is true.
      return (new Boolean(indicate));
    }

    @Override
    protected void onCancelled()
    {
      // Nothing to do
    }

    @Override
    protected void onPostExecute(Object arg)
    {
      // Runs on the UI thread after the background work. A cancelled run or an unchanged cache
      // leaves the list as is.
      Boolean result = (Boolean) arg;

      // Update the playlist if we didn't cancel and something changed
      if (!isCancelled())
        if (result.booleanValue())
          if (activity.recycler != null)
          {
            RecyclerView.Adapter adapter =
                activity.recycler.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
    }

    /**
     * Every step reads the activity through this reference, including from the background thread.
     */
    Radio107528 activity;
  }

  //************************************************************************
  // Protected methods
  //************************************************************************

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Title reported to the base class for analytics.
    return (getString(R.string.Radio107528_activity_title));
  }

  //************************************************************************
  // Private methods
  //************************************************************************

  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    // Called when a fetch finishes. It clears the task and the pending item, then posts to the
    // handler so the dialogs change on its thread. The runnable drops the progress dialog, fills
    // the fields, scrolls to the top and shows the info dialog. A live item that produced no info,
    // null or the shared empty object, has its URL remembered in lastBad7Html, so asking again
    // shows empty fields without fetching.
    trackInfoTask = null;
    pendingTrackItem = null;

    // Show the info dialog on the UI thread
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Make sure we don't have a current progress dialog
          removeDialog(IDD_GETTING_TRACK_INFO);

          // Filling before showDialog matters, because onPrepareDialog copies these fields into
          // the views.
          fillTrackInfo(item, info);

          // Scroll back to the top
          trackInfoScrollY = 0;

          // Display the track info dialog
          showingTrackInfo = true;
          showDialog(IDD_TRACK_INFO);

          // Remember streams that provide no live stream info
          if (item.type.isLive() &&
              (info == null || info == TrackInfo2.empty()))
            lastBad7Html = item.url;
        }
      });
  }

  /**
   * Copies the item's text and the fetched stream data into the trackInfo fields. With info, a
   * song title is added below the item title after a blank line; for example "Radio" and "Song"
   * give "Radio", an empty line, then "Song". The status text lists online or offline, current and
   * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
   * emptied, so those dialog sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String status;

    // TrackInfo2.empty() is compared by reference, as in showTrackInfo.
    if (info != null &&
        info != TrackInfo2.empty())
    {
      String newline = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
      else
        trackInfoTitle = item.title;

      // Build the stream status lines
      status = getString(info.status != 0
                         ?
                         R.string.metadata_status_online
                         :
                         R.string.metadata_status_offline)
               + newline
               + getString(R.string.metadata_current_listeners,
                           info.currentListeners,
                           info.uniqueListeners)
               + newline
               + getString(R.string.metadata_peak_listeners,
                           info.peakListeners)
               + newline
               + getString(R.string.metadata_max_listeners,
                           info.maxListeners)
               + newline
               + getString(R.string.metadata_bitrate,
                           info.bitrate);
    }
    else
    {
      // Without info only the item title shows, and the empty status hides the status section in
      // the dialog.
      trackInfoTitle = item.title;
      status = "";
    }

    // Fill in the strings
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * A null URL counts as not new, so such an item goes straight to the empty info dialog. For
   * example, if lastBad7Html holds URL u, asking again for u returns false and no fetch is made.
   */
  private boolean isNewHtml(String url)
  {
    // Compare the URL to the last bad one.  If they are different,
    // it is OK to try to load it again.
    return (url != null &&
            !url.equals(lastBad7Html));
  }

  /**
   * Hands newList to the service, carrying over its state when the service holds the same list. If
   * the service has no list, it simply receives newList. If its list neither matches playlist nor
   * isSameAs newList, the method returns and the service keeps its own list. Otherwise newList
   * takes the service's current track where it can be found, always takes the service's playback
   * state, and becomes the service's list.
   */
  private void syncServicePlaylist(Playlist newList)
  {
    if (audioService != null &&
        newList != null)
    {
      Playlist svcList = audioService.getPlaylist();

      if (svcList != null)
      {
        Playlist.prepare();

        // matches is tested against the playlist field, which both call sites have already set to
        // newList.
        if (!svcList.matches(playlist))
        {
          // Only take over the service's state if it holds the same list
          if (!svcList.isSameAs(newList))
            return;

          // The service list's index is trusted only if its item there is the service's current
          // item. For example, index 3 whose item equals the current item keeps 3. Index -1 or a
          // mismatch searches newList by item, then by URL. If both searches fail, the result is
          // -1, isValidIndex rejects it, and newList's own index stays.
          int svcIx = svcList.getCurrentIndex();

          if (svcIx == -1 ||
              !AudioItem.areSame(svcList.getItem(svcIx),
                                     audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();

            if (item != null)
            {
              svcIx = newList.indexOf(item);

              if (svcIx == -1)
                svcIx = newList.indexOfUri(item.url);
            }

            else
              svcIx = -1;
          }

          if (newList.isValidIndex(svcIx))
            newList.setCurrentIndex(svcIx);
        }

        // The playback state is copied even when the lists already match, so saved state follows
        // the service.
        newList.playbackState = audioService.getPlaybackState();
      }

      // Give the service the new playlist
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  //************************************************************************
  // Public methods
  //************************************************************************

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes resource array.
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates the reachability test to the shared static checker with the "material" key.
    return (parentChecker.isReachable(this, "material"));
  }

  /**
   * A negative track number is ignored. Otherwise playback starts at once, and the analytics
   * helpers are evaluated with their results unused.
   */
  @Override
  public void onItemClick(int trackNumber)
  {
    // Make sure we have a valid track
    if (trackNumber < 0)
      return;

    // Start playing the selected track
    playTrackAt(trackNumber);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid track. The group id encodes the action: 6 is track
   * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The item id carries the track
   * number, which onContextItemSelected reads back.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int trackNumber)
  {
    if (playlist != null &&
        playlist.isValidIndex(trackNumber))
    {
      // Get the selected track
      AudioItem item = playlist.getItem(trackNumber);

      // Set the title using the track title
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the list returns an item at that index.
        menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Add menu items based on what is possible
      if (ringtoneAllowed)

        // No ringtone on Wifi-only devices
        if (hasPhoneService())
          menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
    // Nothing to do
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Loads a content ad into contentAdLayout after the base class's delayed load.
    AdHelper.loadContentAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable lists are refreshed. The manager's status decides between a fresh expansion
    // and a reload of the saved file no older than a day; any other status leaves the list alone.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Radio107528_PlaylistManager.getStatus(this);

      // See if we need to reload the playlist
      if (status == PlaylistStatus.EXPANDED)
        // In memory copy was swapped out so force a reload
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        // Reload the saved copy if it is less than a day old
        loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return (super.onPrepareOptionsMenu(menu));
  }

  /**
   * Routes clicks from the transport buttons and the shuffle and repeat indicators by view id; a
   * null view is ignored.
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
        // Play always hands our list to the service first, so pressing play switches the service
        // to this list. The index sent is our list's current index, or 0 without a list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent svcIntent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());

        svcIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                           playlist != null ? playlist.getCurrentIndex() : 0);
        svcIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
        startService(svcIntent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }

    else if (id == R.id.pause)
    {
      // Pause and stop go to the service whatever list it is playing.
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }

    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    else if (id == R.id.prev)
    {
      // While the service plays our list, the service moves to the previous track. Otherwise only
      // our list's cursor moves back and the rows redraw, without starting playback.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }

      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    else if (id == R.id.next)
    {
      // Same split as previous: the service advances if it plays our list; otherwise our list
      // advances with the MANUAL reason.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }

      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    else if (id == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL switches back to SEQUENTIAL. The mode comes from
      // getPlaylistMode, so a saved preference decides the current state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }

    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No list, or a null mode, counts as
      // OFF, so the first press always gives ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (repeatMode)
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

        default:
          break;
      }
    }
  }

  /**
   * Options-menu actions. Items left unhandled, including the two shuffle items that only apply
   * their mode, go on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    boolean handled = false;

    switch (item.getItemId())
    {
      // Only shows a toast; no scrolling to the playing row happens here.
      case R.id.goto_current_track:
        Toast.makeText(this,
                       R.string.no_current_track,
                       Toast.LENGTH_LONG).show();

        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position first, so updateAdapter can restore it when the expanded list
        // arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        // The repeat items need a list. Without one they stay unhandled and pass to the base
        // class.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      // Builds the share text in order of preference. While the service has a track, the text is
      // listening_to with the now-playing text, skipped when it is empty or the no_track
      // placeholder, followed by a space and the current item's URL if the item shows one.
      // Otherwise the text comes from our list's current item through getListeningText. If still
      // empty, the station name is used.
      case R.id.share:
      {
        String message = "";

        if (audioService != null &&
            audioService.hasTrack())
        {
          String trackName = audioService.getNowPlayingText();

          if (trackName != null &&
              trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, trackName);

          AudioItem trackItem = audioService.getCurrentItem();

          if (trackItem != null &&
              trackItem.hasUrl())
          {
            if (message.length() > 0)
              message += " ";

            message += trackItem.url;
          }
        }

        else if (playlist != null &&
                 playlist.getCurrentIndex() != -1)
          message = getListeningText(playlist.getCurrentItem());

        if (message.length() == 0)
          message = getString(R.string.listening_to,
                              StationNames.getName(this, stationNameId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;
      }

      // These set the mode silently but leave handled false, so the base class also sees the item.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Stop works without a list; it only needs a bound service.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        break;
    }

    // Let the base class handle anything we didn't
    if (!handled)
      return (super.onOptionsItemSelected(item));

    return (true);
  }

  //************************************************************************
  // Private methods
  //************************************************************************

  private String getListeningText(AudioItem currentItem)
  {
    // For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". With no
    // artist, album or year the result is just "Song". The URL is appended after a space when
    // the item shows it. With no title, the URL alone is used. A non-empty result is wrapped in
    // listening_to; an empty one is returned as it is.
    String message = "";

    // A null item, or an item with neither title nor URL, yields an empty string.
    if (currentItem != null)
    {
      String trackName = currentItem.title;

      if (trackName != null &&
          trackName.length() > 0)
      {
        // Build the string with the complete track attribution if available.
        String artistName = currentItem.artist;
        String albumName = currentItem.album;
        String year = currentItem.year;

        boolean hasArtistName =
            artistName != null &&
            artistName.length() > 0;

        boolean hasAlbumName =
            albumName != null &&
            albumName.length() > 0;

        boolean hasYear =
            year != null &&
            year.length() > 0;

        if (hasArtistName ||
            hasAlbumName ||
            hasYear)
        {
          message = trackName + " (";

          if (hasArtistName)
          {
            message += artistName;

            if (hasAlbumName)
              message += ", " + albumName;

            if (hasYear)
              message += ", " + year;
          }

          else if (hasAlbumName)
          {
            // For example, no artist with album "Best" and year "1999" gives "Song (Best, 1999)".
            message += albumName;

            if (hasYear)
              message += ", " + year;
          }

          else if (hasYear)
            message += year;

          message += ")";
        }

        else
          message = trackName;

        // Append the URL if the user can see it
        if (currentItem.hasUrl())
        {
          if (message.length() > 0)
            message += " ";

          message += currentItem.url;
        }
      }

      else
      {
        // No track name
        String url = currentItem.url;

        if (url != null &&
            url.length() > 0)
          message = currentItem.url;
      }
    }

    return (message.length() > 0 ? getString(R.string.listening_to, message) : "");
  }

  //************************************************************************
  // Public methods
  //************************************************************************

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Get the track number
    int trackNumber = item.getItemId();

    // Item id -1 carries no track number, so the base class handles it.
    if (trackNumber == -1)
      return (super.onContextItemSelected(item));

    // Get the menu item selected
    int id = item.getGroupId();

    // Group ids 1, 2, 3, 4 and 6 match the entries added in onCreateItemContextMenu; the other
    // cases act on the cache or the service for that track. Every case except default returns
    // true, including one skipped because its allowed flag is off.
    switch (id)
    {
      // The three sound groups share one path. A disallowed action does nothing. If system
      // settings can be written, the request goes on to the storage check; otherwise the user is
      // first asked for write-settings access and onActivityResult resumes the request.
      case 1:
      {
        // Set the selected sound as the ringtone if it is allowed.
        if (!ringtoneAllowed)
          break;

        // See if we can write
        if (canWriteSettings())
          requestSetRingtone(1, trackNumber);

        else
          requestWriteSettingsPermission(1, trackNumber);

        break;
      }

      case 2:
      {
        // Set the selected sound as the notification sound if it is allowed.
        if (!notificationAllowed)
          break;

        // See if we can write
        if (canWriteSettings())
          requestSetRingtone(2, trackNumber);

        else
          requestWriteSettingsPermission(2, trackNumber);

        break;
      }

      case 3:
      {
        // Set the selected sound as the alarm if it is allowed.
        if (!alarmAllowed)
          break;

        // See if we can write
        if (canWriteSettings())
          requestSetRingtone(3, trackNumber);

        else
          requestWriteSettingsPermission(3, trackNumber);

        break;
      }

      // Shares one track's text, with the station name as the fallback when the item yields none.
      case 4:
      {
        // Send an intent with the requested data
        if (!shareAllowed)
          break;

        Intent sendIntent = null;

        if (playlist != null)
        {
          AudioItem currentItem = playlist.getItem(trackNumber);

          if (currentItem != null)
          {
            String message = getListeningText(currentItem);

            if (message.length() == 0)
              message = getString(R.string.listening_to,
                                  StationNames.getName(this, stationNameId));

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
          }

          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if (sendIntent != null)
          startActivity(sendIntent);

        break;
      }

      // Only stores the item and opens the progress dialog. The fetch itself starts in
      // onPrepareDialog, which runs for every showDialog.
      case 6:
        // Show the track info
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(trackNumber);

          if (trackItem != null)
          {
            trackItem.type.isLive();

            pendingTrackItem = trackItem;
            showDialog(IDD_GETTING_TRACK_INFO);
          }
        }

        break;

      // Downloads a non-live, downloadable track and plays it afterwards. The service gets a
      // PendingIntent for a PLAY of this track index with player type 3, the list id, the
      // manager's action prefix and the title. Inside that goes a second PendingIntent that
      // reloads the saved list file, so the service can restore the list later. The download then
      // starts through the bound cache service, or through a DOWNLOAD intent when it is not bound.
      case 11:
      {
        // Download the item and play it when complete
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(trackNumber);

          if (trackItem != null &&
              trackItem.isDownloadable() &&
              !trackItem.type.isLive())
          {
            // Get a unique ID for the auto play intent request code
            int requestCode =
              IdGenerator.next();

            Playlist listCopy = playlist;

            String title =
              trackItem.title;

            // Create the PendingIntent for the service to start playing once
            // the file downloads
            Intent autoPlayIntent =
              new Intent("com.fenvanix.moscow.audio.action.PLAY",
                         null,
                         this,
                         AudioService.class);

            autoPlayIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
                                    trackNumber);

            autoPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE",
                                    3);

            if (listCopy != null)
              autoPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
                                      listCopy.id);

            autoPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio107528_PlaylistManager.getActionPrefix());

            if (title != null &&
                !title.isEmpty())
              autoPlayIntent.putExtra("com.fenvanix.moscow.extra.TITLE",
                                      title);

            // Indicate how to restore the current playlist
            Intent loadIntent =
              Radio107528_PlaylistManager.createLoadIntent(this,
                                                           "Radio107528_playlist.json");

            autoPlayIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             IdGenerator.next(),
                                                             loadIntent,
                                                             0));

            PendingIntent playPendingIntent =
              PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

            // A missing PendingIntent ends the action with a toast but still reports the item as
            // handled.
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return (true);
            }

            if (audioCacheService != null)
              // Schedule this item so it will be played when it downloads
              audioCacheService.startDownload(trackItem.url,
                                              false,
                                              true,
                                              playPendingIntent);

            else
            {
              Intent queueIntent =
                new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                           null,
                           this.getApplicationContext(),
                           AudioCacheService.class);

              queueIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
                                   trackItem.url);

              queueIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
                                   true);

              queueIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
                                   playPendingIntent);

              startService(queueIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }

        break;
      }

      // Plain download with AUTOPLAY false, through the bound cache service or a DOWNLOAD intent.
      case 12:
      {
        // Download the item
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(trackNumber);

          if (trackItem != null &&
              trackItem.isDownloadable() &&
              !trackItem.type.isLive())
          {
            if (audioCacheService != null)
              audioCacheService.download(trackItem.url);

            else
            {
              Intent queueIntent =
                new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
                           null,
                           this.getApplicationContext(),
                           AudioCacheService.class);

              queueIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
                                   trackItem.url);

              queueIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
                                   false);

              startService(queueIntent);
            }
          }
        }

        break;
      }

      // Cancelling needs the bound cache service; unlike download and delete there is no intent
      // fallback.
      case 13:
      {
        // Cancel the download
        if (playlist != null &&
            audioCacheService != null)
        {
          AudioItem trackItem = playlist.getItem(trackNumber);

          if (trackItem != null)
            audioCacheService.cancelDownload(trackItem.url);
        }

        break;
      }

      case 14:
      case 15:
        // Start playing the selected track
        playTrackAt(trackNumber);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the service plays our list and this track is its current one;
      // otherwise the choice is ignored.
      case 16:
      {
        // Pause the track if the service is playing it from our playlist
        if (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackNumber))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent svcIntent =
            new Intent(audioService.getPauseAction(),
                       null,
                       this,
                       audioService.getClass());

          startService(svcIntent);
        }

        break;
      }

      case 17:
      {
        // Stop the track if the service is playing it from our playlist
        if (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackNumber))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent svcIntent =
            new Intent(audioService.getStopAction(),
                       null,
                       this,
                       audioService.getClass());

          startService(svcIntent);
        }

        break;
      }

      // Resets a track's saved progress. For the service's current track on our list, playback is
      // rewound first, then the cache progress is zeroed. For any other track, only the cache
      // progress is zeroed, and only when the cache service is bound. The rows redraw if either
      // happened.
      case 18:
      {
        boolean updated = false;

        if (audioService != null &&
            playlist != null)
        {
          if (playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackNumber))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The track is rewound before its cache progress is reset to 0.
            audioService.resetPosition();

            if (audioCacheService != null)
              audioCacheService.updateProgress(playlist.getUrl(trackNumber), 0);

            updated = true;
          }

          else if (audioCacheService != null)
          {
            audioCacheService.updateProgress(playlist.getUrl(trackNumber), 0);
            updated = true;
          }

          // Update the display if we changed anything
          if (updated)
          {
            RecyclerView.Adapter adapter =
              recycler.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;
      }

      // Deletes the cached file through the bound cache service, or with a DELETE intent when it
      // is not bound.
      case 19:
      {
        // Delete the item's file
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(trackNumber);

          if (trackItem != null)
          {
            if (audioCacheService != null)
              audioCacheService.deleteFile(trackItem.url);

            else
            {
              Intent queueIntent =
                new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
                           null,
                           this.getApplicationContext(),
                           AudioCacheService.class);

              queueIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI",
                                   trackItem.url);

              startService(queueIntent);
            }
          }
        }

        break;
      }

      default:
        return (super.onContextItemSelected(item));
    }

    return (true);
  }

  /**
   * Inflates the radio options menu, then pins or removes share and keeps or removes refresh.
   * Keeping refresh also records refreshMenuItem, and a refresh animation requested earlier starts
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Adjust the share button
    if (shareActionVisible)
    {
      MenuItem share =
        menu.findItem(R.id.share);

      if (share != null)
      {
        // Show the share button
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Reached whenever share exists, so the share action is pinned with the black icon.
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          // Use the black icon
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    else
      // Remove the share button
      menu.removeItem(R.id.share);

    // Start the refresh animation if we are refreshing
    if (needRefreshAction)
    {
      // From here on startRefreshAnimation can swap the item's view directly instead of deferring.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      // Without the item every animation request is only recorded in startProgressWhenReady.
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    // Finishes through the base class's overload, passing the inflater and false.
    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override
  protected boolean isDetailActivity()
  {
    return (false);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return (false);
  }

  @Override
  protected void setContentView()
  {
    // Every variant uses the shared audio_main layout; the radio controls are added into its stub
    // in onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * Order matters here. The controls must be inflated before the buttons are looked up, and the
   * recycler and layout manager must exist before any adapter is attached. Saved state is restored
   * before the auto-play and load decisions, which depend on it. The list then either loads in the
   * background, with the result arriving by broadcast after onStart registers the receivers, or is
   * built at once from resources.
   */
  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);

    // Save the broadcast manager.
    localBroadcastManager =
        LocalBroadcastManager.getInstance(this);

    // Update the toolbar title
    setToolbarTitle(R.string.Radio107528_activity_title);

    // Inflate the audio controls stub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null)
    {
      // The controls replace the stub. NO_ID lets the inflated root keep its own id, so
      // R.id.music_controls can still find it in onToolbarSwatchReady.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);

      View audioView = stub.inflate();

      if (audioView == null)
        stub.setVisibility(View.GONE);
    }

    // Hook up the play, pause and stop buttons
    if (playButton == null)
      playButton =
        (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton =
        (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton =
        (ImageButton) findViewById(R.id.stop);

    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // Later code calls recycler.getAdapter() without a null check, so the layout must contain this
    // view.
    recycler =
        (RecyclerView) findViewById(R.id.recycler);

    // Changes in content do not change the layout size of the RecyclerView
    recycler.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager =
        new LinearLayoutManager(this);

    recycler.setLayoutManager(layoutManager);

    if (stationNameId == -1)
      stationNameId = StationNames.getDefaultId(this);

    // Set when the track info is showing or being fetched
    boolean trackInfoPending = false;

    // Restore the saved state
    if (state != null)
    {
      trackInfoPending =
        state.getBoolean("ShowingTrackInfo");

      showingTrackInfo = trackInfoPending;

      this.lastBad7Html =
        state.getString("LastBad7Html");

      pendingTrackItem =
        state.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null)
        trackInfoPending = true;

      trackInfoTitle =
        state.getString("TrackInfoTitle");

      trackInfoAlbum =
        state.getString("TrackInfoAlbum");

      trackInfoArtist =
        state.getString("TrackInfoArtist");

      trackInfoYear =
        state.getString("TrackInfoYear");

      trackInfoShoutcast =
        state.getString("TrackInfoShoutcast");

      trackInfoDescription =
        state.getString("TrackInfoDescription");

      trackInfoScrollY =
        state.getInt("TrackInfoScrollY",
                     0);

      // Brings back the last title, such as an error message, before the service reports anything.
      statusText = state.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady =
          state.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = state.getBoolean("NeedRefreshAction");

      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;

    // Get the intent used to call this activity so we can check extras
    Intent launchIntent = this.getIntent();

    if (launchIntent != null)
    {
      // Start playing the indicated track number if we get one
      autoPlayTrack = state == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;

      // Don't auto start if this was called from a notification
      fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
    }

    // For example, a first launch from the launcher gives true, while a launch from a notification
    // or a recreation after rotation gives false.
    autoPlayPending =
        (state == null &&
         !fromNotification);

    // When the manager is idle, the resource arrays decide the path. An expandable list loads from
    // the saved file in the background and appears through PLAYLIST_LOADED or an expansion.
    // Otherwise the list is built here from the four arrays, and updateAdapter attaches it and
    // serves any pending auto-play.
    if (!Radio107528_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio107528_track_types, R.array.Radio107528_track_files);

      if (playlistExpandable)
      {
        long lifetime;

        needRefreshAction = true;

        // Restoring track info uses a zero maximum age.
        if (showingTrackInfo ||
            trackInfoPending)
          lifetime = 0L;
        else
          // Reload the playlist at most every 24 hours
          lifetime = 24 * 60 * 60 * 1000L;

        // Load the playlist from a file on a background thread
        loadPlaylist(lifetime);
      }

      else
      {
        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The following name is used as the base cache name for all the tracks in this list
        expander.path = "Radio107528/radio_playlist_480849_504518_107528";
        expander =
            expander.withResources(this,
                                   R.array.Radio107528_track_files,
                                   R.array.Radio107528_track_titles,
                                   R.array.Radio107528_track_descriptions,
                                   R.array.Radio107528_track_types);

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        playlist = expander.build();

        // Create the adapter and attach it to the recycler.
        updateAdapter();
      }
    }

    else
    {
      // Already loading or expanding.
      if (state == null)
        needRefreshAction =
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio107528_track_types, R.array.Radio107528_track_files);

      // Start the rotation if expanding
      if (Radio107528_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Volume is changed by the rocker
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load content ads
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the starting rotation; the controls are then tinted from the toolbar theme.
    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

    if (display != null)
      initialRotation =
          display.getRotation();

    // Apply the theme colors
    applyControlColors(-1);
  }

  @Override
  protected void onPause()
  {
    // Scroll position and playback state are saved on every pause, not only before a refresh.
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stores what onCreate needs to rebuild the track info dialog and the refresh state. The
    // dialog's scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is written and onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    // Save the item we are getting the track info for, if any
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo",
                             pendingTrackItem);

    outState.putString("LastBad7Html",
                       lastBad7Html);

    // Save the showing track info flag so we know to restore the dialog
    outState.putBoolean("ShowingTrackInfo",
                        showingTrackInfo);

    if (showingTrackInfo)
      if (trackInfoView != null)
      {
        View view =
            trackInfoView.findViewById(R.id.scrollview);

        if (view != null)
        {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY",
                          trackInfoScrollY);
        }
      }

    // Always save the track info for restoring the dialog
    outState.putString("TrackInfoTitle",
                       trackInfoTitle);

    outState.putString("TrackInfoAlbum",
                       trackInfoAlbum);

    outState.putString("TrackInfoArtist",
                       trackInfoArtist);

    outState.putString("TrackInfoYear",
                       trackInfoYear);

    outState.putString("TrackInfoShoutcast",
                       trackInfoShoutcast);

    outState.putString("TrackInfoDescription",
                       trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
                        startProgressWhenReady);

    outState.putBoolean("NeedRefreshAction",
                        needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable",
                        playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Called just before the activity is destroyed because of a
    // configuration change.
    configChanging = true;

    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The result code is ignored because canWriteSettings checks the permission directly. If
    // writing is now allowed and a request is pending, the saved group and track resume in
    // requestSetRingtone. Otherwise the pending request is dropped.
    if (requestCode == ACTION_MANAGE_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        // Can write settings so continue
        if (pendingRequestCode != -1 &&
            pendingRequestArg != -1)
          requestSetRingtone(pendingRequestCode, pendingRequestArg);
      }

      else
      {
        // Cannot set the ringtone
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStart()
  {
    // Binds to the audio service with the START action and player type 3, registers the three
    // broadcast receivers once each, and refreshes the controls. Each receiver reference is null
    // after onStop, so every start registers afresh.
    super.onStart();

    // Check which player we should use from now on.
    playerType = PodcastPreferences.getPlayerType(this);

    // Skipped while a bind is already done or in progress.
    if (!serviceBound && !serviceBinding)
    {
      // Bind to the service
      serviceBinding = true;

      Intent svcIntent =
          new Intent("com.fenvanix.moscow.audio.action.START",
                     null,
                     this,
                     AudioService.class);

      svcIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

      bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // Set up the event receivers if we haven't already done so

    if (audioServiceReceiver == null)
    {
      // The categories match the CATEGORY_DEFAULT category the filters require.
      IntentFilter filter =
          new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");

      filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver =
          new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver,
                                               filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter =
          new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver =
          new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                               filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter =
          new IntentFilter("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.moscow.Radio107528.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver =
          new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                               filter);
    }

    // Update the player display
    updatePlaybackUi();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    // See if we can set this now
    switch (requestCode)
    {
      case PERMISSION_SET_RINGTONE_REQUEST_CODE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);

        break;
      }

      case PERMISSION_SET_NOTIFICATION_REQUEST_CODE:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);

        break;
      }

      case PERMISSION_SET_ALARM_REQUEST_CODE:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);

        break;
      }

      default:
      {
        // Pass to super
        super.onRequestPermissionsResult(requestCode,
                                         permissions,
                                         grantResults);
        break;
      }
    }

    // Reset the state
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onStop()
  {
    // Order matters here. The expandable list is saved unless the manager is already saving or
    // expanding; the cache task is cancelled; the service is unbound; all three receivers are
    // dropped. The blink timer and progress updater are stopped and cached views released. onStart
    // rebinds, and its connection and state broadcasts restart the timers.
    super.onStop();

    // Save the playlist if needed
    if (playlistExpandable)
      if (!Radio107528_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind the service
    if (serviceBound || serviceBinding)
    {
      // Unbinding also covers a bind still in progress, since both flags are cleared together.
      unbindService(audioConnection);

      serviceBound = false;
      serviceBinding = false;
    }

    // Clear the event receivers
    if (audioServiceReceiver != null)
    {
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

    // The blink and progress updates stop here; the service connection restarts them.
    stopBlinking();

    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);

    if (seekBar != null)
      seekBar.removeCallbacks(progressUpdater);

    // These are recreated as needed; drop them to avoid leaks
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // Terminate the trackInfoTask
    if (trackInfoTask != null)
    {
      // Cancels any info fetch still running so its result does not reach a destroyed activity.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
  {
    // -1 means no background color was found; the controls keep their background then. The control
    // color is applied either way, and -1 makes applyControlColors fall back to the toolbar theme.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    applyControlColors(controlColor);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    // Builds the two track dialogs. The info dialog's OK button and cancel both clear
    // showingTrackInfo. The progress dialog's cancel stops the running fetch and removes the
    // dialog, so the next showDialog builds it fresh.
    switch (dialogId)
    {
      case IDD_TRACK_INFO:
      {
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
      }

      case IDD_GETTING_TRACK_INFO:
      {
        // Create the progress dialog
        ProgressDialog progressDialog =
          new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface d)
          {
            // Cancel running task on Cancel
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(IDD_GETTING_TRACK_INFO);
            }
          }
        });

        return (progressDialog);
      }

      default:
        break;
    }

    return (super.onCreateDialog(dialogId));
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    // For the info dialog, copies the title and each optional section into trackInfoView. An empty
    // or null section hides its heading, line and text. For example, the artist is always "" after
    // fillTrackInfo, so its three views are GONE. For the progress dialog, starts the fetch for
    // pendingTrackItem.
    switch (dialogId)
    {
      case IDD_TRACK_INFO:
      {
        if (showingTrackInfo)
          if (trackInfoView != null)
          {
            TextView textView;

            // Fill in all the fields
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
            {
              String info;

              // An untitled track shows the track_has_no_title text instead of an empty title.
              if (trackInfoTitle != null &&
                  trackInfoTitle.length() > 0)
                info = trackInfoTitle;
              else
                info = getString(R.string.track_has_no_title);

              textView.setText(info);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
              if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

              if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

              if (textView != null)
              {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

              if (artistLine != null)
                artistLine.setVisibility(View.GONE);

              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
              if (albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);

              if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);

              if (textView != null)
              {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (albumHeading != null)
                albumHeading.setVisibility(View.GONE);

              if (albumLine != null)
                albumLine.setVisibility(View.GONE);

              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null &&
                trackInfoYear.length() > 0)
            {
              if (yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);

              if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);

              if (textView != null)
              {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (yearHeading != null)
                yearHeading.setVisibility(View.GONE);

              if (yearLine != null)
                yearLine.setVisibility(View.GONE);

              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);

            View shoutcastLine =
                trackInfoView.findViewById(R.id.shoutcast_line);

            textView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0)
            {
              if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);

              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);

              if (textView != null)
              {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);

              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);

              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null &&
                trackInfoDescription.length() > 0)
            {
              if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);

              if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);

              if (textView != null)
              {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore the scroll position
                final ScrollView scrollView =
                    ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                // The scroll is posted so it runs after the description text has been laid out;
                // without a description the offset is not restored.
                if (scrollView != null)
                  scrollView.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
            else
            {
              if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.GONE);

              if (descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);

              if (textView != null)
                textView.setVisibility(View.GONE);
            }
          }

        break;
      }

      // A live item asks the stream for info, unless lastBad7Html says it gave none before, in
      // which case empty info shows at once. A non-live item reads its tags from a bundled asset
      // or a remote URL through InfoCallback. That callback clears the pending item and hands the
      // result to Radio107528InfoCallback. With no pending item, the progress dialog is removed.
      case IDD_GETTING_TRACK_INFO:
      {
        // Start getting the track info
        final AudioItem item = pendingTrackItem;

        if (item != null)
        {
          if (item.type.isLive())
          {
            if (isNewHtml(item.url))
            {
              // Remember the item so it can be restored
              pendingTrackItem = item;

              StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
              {
                @Override
                public void onResult(TrackInfo2 info)
                {
                  showTrackInfo(item, info);
                }
              };

              // Read the stream info
              StreamInfoTask task = new StreamInfoTask(listener);
              // Storing the task lets the progress dialog's cancel and onDestroy stop it.
              trackInfoTask = task;
              String[] sources = {item.url};
              task.execute(sources);
              break;
            }

            // Show the track info with the empty fields
            showTrackInfo(item, TrackInfo2.empty());
            break;
          }

          // Remember the item so it can be restored
          pendingTrackItem = item;

          InfoCallback listener = new InfoCallback()
          {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
              pendingTrackItem = null;
              new Radio107528InfoCallback(Radio107528.this, item).onTrackInfo(info);
            }
          };

          if (item.isAsset())
          {
            AssetInfoTask task =
              new AssetInfoTask(listener);

            trackInfoTask = task;

            try
            {
              String url = item.url;
              String folderName = playlist != null ? playlist.folder : null;

              // Asset paths are relative to the list's folder; for example, folder "music" and url
              // "a.mp3" open "music/a.mp3".
              if (folderName != null &&
                  !"".equals(folderName))
                url = folderName + "/" + url;

              AssetFileDescriptor[] sources = {getAssets().openFd(url)};
              task.execute(sources);
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog still appears, with empty info.
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // Show the info using an empty object
                    showTrackInfo(item, TrackInfo2.empty());
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask task =
              new RemoteInfoTask(listener);

            trackInfoTask = task;
            String[] sources = {item.url};
            task.execute(sources);
          }
        }
        else

          // Nothing to get the info for
          if (handler != null)
          {
            // The removal is posted so it runs after this dialog preparation has returned.
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                // Kill the progress dialog
                removeDialog(IDD_GETTING_TRACK_INFO);
              }
            });
          }

        break;
      }

      default:
        break;
    }
  }

  //************************************************************************
  // Private methods
  //************************************************************************

  private void requestWriteSettingsPermission(final int itemId, final int itemPosition)
  {
    // Save the item we are trying to set so we don't forget
    pendingRequestCode = itemId;
    // Saves the group and track so onActivityResult can resume. OK opens the system write-settings
    // screen for this package, with ACTION_MANAGE_WRITE_SETTINGS as the request code. Cancel, back
    // or dismissal clears the pending request.
    pendingRequestArg = itemPosition;
    // Use the alert dialog to request the permission
    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton)
                           {
                             switch (whichButton)
                             {
                               case DialogInterface.BUTTON_POSITIVE:
                               {
                                 Intent intent =
                                       new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                                 startActivityForResult(intent,
                                                        ACTION_MANAGE_WRITE_SETTINGS);
                                 break;
                               }

                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                               {
                                 // Clean up and go on
                                 pendingRequestCode = -1;
                                 pendingRequestArg = -1;
                                 break;
                               }
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                             // Clean up and go on
                             pendingRequestCode = -1;
                             pendingRequestArg = -1;
                           }
                         });
  }

  /**
   * Saves the group and track, then makes sure external storage can be written. If the permission
   * is missing, either a rationale dialog leads to the request or the request is made at once;
   * either way the group id is the request code, and onRequestPermissionsResult finishes the job.
   * If it is granted, the group id picks the ringtone type, and the pending request is cleared
   * right away.
   */
  private void requestSetRingtone(final int itemId, final int itemPosition)
  {
    // Save the item so we don't forget it
    pendingRequestCode = itemId;
    pendingRequestArg = itemPosition;
    // Make sure we are able to write
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
        PackageManager.PERMISSION_GRANTED)
    {
      // Display a rationale if needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              "android.permission.WRITE_EXTERNAL_STORAGE"))
        // The user has denied this permission in the past, tell them why we need it
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                                 switch (whichButton)
                                 {
                                   case DialogInterface.BUTTON_POSITIVE:
                                   {
                                     // Request permission again
                                     String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                     // The request code is read from pendingRequestCode at click
                                     // time, which still holds the group id saved above unless
                                     // another request replaced it.
                                     ActivityCompat.requestPermissions(Radio107528.this,
                                                                       permissions,
                                                                       pendingRequestCode);
                                     break;
                                   }

                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                   {
                                     // Clean up and go on
                                     pendingRequestCode = -1;
                                     pendingRequestArg = -1;
                                     break;
                                   }
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                 // Clean up and go on
                                 pendingRequestCode = -1;
                                 pendingRequestArg = -1;
                               }
                             });

      else
      {
        // Request the permission now
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        ActivityCompat.requestPermissions(this, permissions, itemId);
      }
    }

    else
    {
      // We are able to set ringtones
      switch (itemId)
      {
        case 1:
        {
          startSetRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2:
        {
          startSetRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3:
        {
          startSetRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Before Android 6.0 no special permission is needed, so the result is always true there.
   */
  private boolean canWriteSettings()
  {
    boolean can = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      can = Settings.System.canWrite(this);

    return (can);
  }

  /**
   * Both buttons share one listener, which tells them apart by whichButton; the cancel listener
   * covers back and outside taps.
   */
  private void showPermissionDialog(String permissionText,
                                    DialogInterface.OnClickListener dialogListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    // Use the passed text to set the permission message
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);

    AlertDialog dialog =
        builder.setMessage(permissionText)
               .setPositiveButton(android.R.string.ok, dialogListener)
               .setNegativeButton(android.R.string.cancel, dialogListener)
               .setOnCancelListener(cancelListener)
               .create();

    dialog.show();
  }

  /**
   * A missing telephony manager counts as having a phone, so only a reported PHONE_TYPE_NONE
   * blocks ringtones.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager tm =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // Devices without a phone report PHONE_TYPE_NONE
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Pause shows only when playing is true and the service holds our list; play shows in every
   * other case. The stop button is left untouched.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean serviceIsPlaying = playing &&
                               isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setVisibility(serviceIsPlaying ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (serviceIsPlaying)
        pauseButton.setVisibility(View.VISIBLE);

      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * -1 takes the control color from the toolbar theme. If the theme attribute is missing,
   * primaryColor keeps its previous value. secondaryColor starts as the primary color and takes
   * the theme's accent when a theme exists. The primary color tints the play, pause and stop icons
   * and the title and time texts.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      // Take the color from the toolbar theme
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
        color = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
        primaryColor = color;
      }
    }
    else
      primaryColor = color;

    secondaryColor = primaryColor;

    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (themeId != 0)
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), primaryColor);

    ImageView play = (ImageView) findViewById(R.id.play);

    if (play != null)
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pause = (ImageView) findViewById(R.id.pause);

    if (pause != null)
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView) findViewById(R.id.track_title);

    if (title != null)
      title.setTextColor(primaryColor);

    TextView time = (TextView) findViewById(R.id.time_current);

    if (time != null)
      time.setTextColor(primaryColor);

    ImageView stop = (ImageView) findViewById(R.id.stop);

    if (stop != null)
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order that external storage is mounted, a list exists, the index gives an item, the
   * item is not live, and a phone exists when a ringtone is wanted. Each failure ends with its own
   * toast. When all pass, SetRingtoneService gets the item, the list folder and the ringtone type.
   */
  private void startSetRingtone(int which, int ringtoneType)
  {
    // Make sure the storage is mounted
    String status = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(status))
    {
      // The storage is not available
      String typeName = getRingtoneTypeName(ringtoneType);

      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, typeName),
                     Toast.LENGTH_LONG).show();

      return;
    }

    if (playlist == null)
    {
      // No list
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;

    if (playlist.isValidIndex(which))
      item = playlist.getItem(which);

    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live tracks can't be used
    if (!item.type.isLive())
    {
      // No ringtone on devices without a phone
      if (!hasPhoneService() &&
          ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
        Toast.makeText(this,
                       R.string.unable_to_set_ringtone_on_wifi,
                       Toast.LENGTH_LONG).show();

        return;
      }

      // Start the service to set the ringtone
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      this.startService(intent);
    }

    else
    {
      // Show the error.  Can't set a live item.
      String ringtoneName = getRingtoneTypeName(ringtoneType);

      Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, ringtoneName),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names for the error toasts; any other
   * type throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return (typeName);
  }

  /**
   * Attaches an adapter the first time and otherwise swaps its list, then scrolls to the saved
   * listIndex. With both a list and a bound service, a pending AutoPlayTrack or first-track
   * request is served as the existing comment describes. autoPlayPending is cleared on either
   * path, but only when both are present.
   */
  private void updateAdapter()
  {
    if (recycler != null)
    {
      if (recycler.getAdapter() == null)
        recycler.setAdapter(new PlaylistAdapter(this,
                                                this,
                                                this,
                                                playlist,
                                                R.layout.audio_list_row_radio107528));

      else
      {
        // We have an adapter but we need to replace its playlist
        PlaylistAdapter adapter =
            (PlaylistAdapter) recycler.getAdapter();

        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      // Restore the scroll position
      SharedPreferences prefs =
          getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      // See if we have queued up any other requests

      boolean wasNotPlaying = false;

      if (playlist != null &&
          audioService != null)
      {
        // A pending track plays only when the service is stopped or is paused on another
        // list, so a service busy with other playback is left alone. Once both the list and the
        // service exist, the pending request is dropped whether or not it played.
        if (autoPlayTrack >= 0)
        {
          boolean svcMatches = playlist.isSameAs(audioService.getPlaylist());

          if (audioService.isStopped() ||
              (audioService.isPaused() && !svcMatches))
            // Start playing the pending track
            playTrackAt(autoPlayTrack);
          // A consumed track request also clears autoPlayPending, so the first-track request
          // cannot fire later.
          autoPlayTrack = -1;
          wasNotPlaying = true;
        }

        else if (autoPlayPending)
        {
          // Compare the playlist in the service with the one we are using now.
          boolean svcMatches = playlist.isSameAs(audioService.getPlaylist());

          if (audioService.isStopped() ||
              (audioService.isPaused() && !svcMatches))
            // Start playing the first track
            playTrackAt(0);

          wasNotPlaying = true;
        }
      }

      if (wasNotPlaying)
        autoPlayPending = false;
    }
  }

  /**
   * One static checker is shared by every instance of this activity and used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();
}
