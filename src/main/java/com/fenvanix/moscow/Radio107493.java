/*
 * Runs one radio station's playlist screen: it builds or loads a playlist, hands it to a bound
 * audio playback service and draws the controls, progress time, track list, per-track context menu
 * and track-info dialogs. The playlist comes either straight from resource arrays or through a
 * playlist-manager service that loads, expands and saves a JSON file, and that service answers
 * with local broadcasts. onCreate picks one of these paths, onStart binds the audio service and
 * registers three receivers, and onStop saves, unbinds and unregisters them. When the service
 * connects, the playlist is handed over or adopted, and any pending autoplay runs then. The
 * playlist, audioService and the bound, binding and autoplay flags are shared by the receivers,
 * click handlers and lifecycle methods, so a change to one usually needs checking in the others.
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

public class Radio107493 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Registered in onStart for the playback service's five actions and removed in onStop. Each
     * action is handled in its own branch, which returns early once done.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts are dropped unless this screen's playlist is the one the service holds,
            // so playback started from another playlist never changes these controls.
            if(!isCurrentPlaylistActive())
                return;
            if("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(s))
            {
                // The state extra must name an AudioService.PlaybackState constant: Enum.valueOf
                // throws IllegalArgumentException for any other name and NullPointerException when
                // the extra is missing.
                String state = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing: the title is refreshed from the service, the pause button is shown,
                // blinking stops, and the progress and time go back to 0 and "0:00".
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped: the title is blanked unless it already holds the no_track text, so that
                // message stays on screen after a stop.
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing: updatePlaybackUi posts the first progressUpdater tick, which then
                // repeats every second while the service reports playing.
                case Playing:
                    updatePlaybackUi();
                    updateControls(true);
                    stopBlinking();
                    break;

                // Paused: the play button comes back and the time text starts blinking until
                // another state arrives.
                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the whole list, so rows that show playback state
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(s))
            {
                // The position extra defaults to 0 when missing. It goes to both the seek bar and
                // the time text, or only to the time text when no seek bar has been looked up.
                if(seekBar != null)
                {
                    int j = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setTimeText(TimeFormatter.format(j));
                    return;
                }
                int i = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(i));
                return;
            }
            if("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real text is replaced by
                // "" while the service is stopped and the title does not already say no_track,
                // which matches the Stopped branch above.
                if(s1 == null || s1.length() == 0)
                    s1 = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s1 = "";
                setTrackTitle(s1);
                return;
            }
            // TRACK_CHANGED passes this test without any action. Only ERROR changes the title, and
            // only when it carries a message.
            if(!"com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(s) && "com.fenvanix.moscow.broadcast.ERROR".equals(s))
            {
                String s2 = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
                if(s2 != null)
                    setTrackTitle(s2);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Registered in onStart for the playlist manager's five result actions. It takes the manager's
     * current playlist, syncs it with the service and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean serviceTakesPlaylist;
                // This test runs before the playlist field is replaced, so it compares the
                // service's playlist with the old one: the service gets the new playlist only when
                // it has none or is playing this screen's.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceTakesPlaylist = true;
                } else
                {
                    serviceTakesPlaylist = false;
                }
                // Each load resets repeat to OFF and reapplies the shuffle mode chosen by
                // getPlaylistMode.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The loaded playlist is read from the manager's static holder, not from the
                // broadcast intent.
                Playlist loadedPlaylist = Radio107493_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // The sync runs before the list is redrawn, so the highlighted index and the
                    // playback state match the service on the first draw.
                    syncPlaylistFromService(Radio107493.this, playlist);
                    refreshPlaylistView();
                    // The loaded playlist goes straight back to the manager as a SAVE request,
                    // using the same file name as the load.
                    savePlaylist();
                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A playlist loaded while the service is paused on it starts the time
                    // blinking, as onServiceConnected does.
                    if(audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else
            if("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // When nothing could be loaded, expandPlaylist rebuilds the playlist from the
                // resource arrays. Its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else
            if("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                // Same hand-over as PLAYLIST_LOADED but with no save call here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceTakesPlaylist;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceTakesPlaylist = true;
                } else
                {
                    serviceTakesPlaylist = false;
                }
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist expandedPlaylist = Radio107493_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncPlaylistFromService(Radio107493.this, playlist);
                    refreshPlaylistView();
                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshAction();
            } else
            if(!"com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    switch(PlaylistStatus.valueOf(s1))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.fenvanix.moscow.SetRingtoneService.ERROR".equals(s);
        }

        public SetRingtoneReceiver()
        {
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Runs on a worker thread and reads and writes the activity's fields through activity. It
         * returns Boolean.TRUE when any cache entry was changed, which is what makes onPostExecute
         * redraw.
         */
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist1 = activity.playlist;
            boolean flag = false;
            // With no playlist or no cache service, nothing is checked and FALSE is returned.
            if(playlist1 != null && activity.audioCacheService != null)
            {
                // Whether caching and downloads are allowed is read once per run, not once per
                // item.
                boolean flag1 = CachePolicy.isCacheAvailable();
                boolean flag2 = CachePolicy.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // When another playlist is playing, the item compared against is
                    // AudioItem.empty(), so no row counts as the current one.
                    boolean flag3 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioitem = flag3 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = activity.playlist.size();
                    flag = false;
                    // The loop stops as soon as the task is cancelled, and the result covers only
                    // the items checked until then.
                    for(int j = 0; j < i && !isCancelled(); j++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if(audioitem1 != null)
                        {
                            String s = audioitem1.url;
                            boolean flag5 = audioitem1.isSameAs(audioitem);
                            if(activity.audioCacheService.isTracked(s))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                // An entry marked available is demoted when caching is off or its
                                // file is gone from disk.
                                if(cacheitem.available)
                                {
                                    if(!(flag1 && Radio107493.isCachedFile(activity, cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setAvailable(s, false);
                                        flag = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry that is not marked available becomes
                                    // available again if its file exists. Otherwise its state is
                                    // reset to NONE.
                                    if(flag1 && Radio107493.isCachedFile(activity, cacheitem.fileName))
                                        activity.audioCacheService.setAvailable(s, true);
                                    else
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    flag = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // QUEUED entries are downloaded only when downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                if(flag2 && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem1.isDownloadable() && !audioitem1.type.isLive())
                                        activity.audioCacheService.download(audioitem1.url);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag5))
                                {
                                    // A PLAYING or STREAMING state on an item that is not the
                                    // service's current one is set to STOPPED.
                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The current item of the active playlist gets its state from the
                            // player (STREAMING, PLAYING or PAUSED), even when the cache does not
                            // track its URL. A stopped player leaves the state as it is.
                            if(flag3 && flag5)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                    flag = true;
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a playback service, only availability is reconciled. Playing states
                    // are left as they are.
                    int i = activity.playlist.size();
                    flag = false;
                    for(int k = 0; k < i && !isCancelled(); k++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(k);
                        if(audioitem2 != null)
                        {
                            String s1 = audioitem2.url;
                            if(activity.audioCacheService.isTracked(s1))
                            {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(s1);
                                if(cacheitem1.available)
                                {
                                    // continue skips the change flag, so entries that already
                                    // match the disk do not trigger a redraw.
                                    if(flag1 && Radio107493.isCachedFile(activity, cacheitem1.fileName))
                                        continue;
                                    activity.audioCacheService.setAvailable(s1, false);
                                } else
                                {
                                    if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(flag1 && Radio107493.isCachedFile(activity, cacheitem1.fileName))
                                        activity.audioCacheService.setAvailable(s1, true);
                                    else
                                        activity.audioCacheService.setStatus(s1, CacheItem.CacheState.NONE);
                                }
                                flag = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            // The Boolean goes to onPostExecute, which runs on the UI thread.
            return new Boolean(flag);
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // A cancelled task or a run with no changes leaves the list alone.
            if(!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Must be set before execute. doInBackground dereferences it at once and throws
         * NullPointerException if it is null.
         */
        Radio107493 activity;

        CacheSyncTask()
        {
            super();
        }
    }


    /**
     * -1 in stationNameId, the pending permission fields, displayRotation and autoPlayTrack means "not
     * set". Both colors start as white with alpha 0xdf until the toolbar theme supplies a color.
     */
    public Radio107493()
    {
        stationNameId = -1;
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
        // Only an initial value. onStart replaces it with the saved player-type preference.
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        // Share is on by default, while the ringtone, notification and alarm menu entries stay off
        // unless these flags are set.
        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        // The same connection object is used by onStart's bind, by playTrack's fallback bind and
        // by onStop's unbind.
        playServiceConnection = new ServiceConnection() {

            // Called on the main thread once bound. If the service already holds a non-empty
            // playlist that isSameAs this one, the activity adopts the service's object, so index
            // and state are shared. If the service has none or an empty one, this playlist is
            // handed over. A different non-empty playlist is left alone so its playback is not
            // taken over. Pending autoplay then runs: an explicit track from the intent first,
            // otherwise track 0 on a fresh launch.
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service comes from the binder's serviceRef and may be null. The steps below
                // check audioService before using it.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before any playlist hand-over, so they show the
                // service's current state right away.
                updatePlaybackUi();
                if(audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 != null && playlist1.size() != 0)
                    {
                        if(playlist.isSameAs(playlist1))
                        {
                            playlist = playlist1;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // As in refreshPlaylistView, autoplay starts only when the service is
                    // stopped, or paused on another playlist.
                    boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(playlist1);
                    // An explicit track from the launch intent takes priority. The return skips
                    // the track-0 autoplay, and both requests are cleared.
                    if(autoPlayTrack >= 0)
                    {
                        if(mayStart)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if(autoPlayPending)
                    {
                        if(mayStart)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy sets it to null.
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        }
;
        cacheServiceConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                // The shared cache file is selected first, then this station's own cache file is
                // merged in.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio107493_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // The reference to the session loader is dropped together with the cache binding.
                sessionTask = null;
            }

        }
;
        // Each tick flips the time text between visible and invisible. stopBlinking always ends
        // with the view visible.
        blinkTimer = new BlinkTimer(new Runnable() {

            public final void run()
            {
                if(currentTimeView != null)
                {
                    TextView textview = currentTimeView;
                    int visibility;
                    if(blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    textview.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        }
);
        // Shows the service position once per tick and posts itself again after 1000 ms only while
        // the service reports playing, so pausing or stopping ends the loop. onStop removes
        // pending ticks from both views.
        progressUpdater = new Runnable() {

            public final void run()
            {
                if(audioService != null)
                    if(seekBar != null)
                    {
                        int i = audioService.getPosition();
                        // A position of -1 means none is known, so the text shows "0:00".
                        if(i != -1)
                        {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        int j = audioService.getPosition();
                        if(j != -1)
                            setTimeText(TimeFormatter.format(j));
                        else
                            setTimeText("0:00");
                        // Without a seek bar, the next tick is posted on the time view instead.
                        if(audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
            }

        }
;
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts, then appends the play URI for
     * HTTP items, all inside the listening_to string. Title "Song", no artist, album "A", year
     * "1999" gives "Song (A, 1999)". With no title, the play URI alone is used. A null item, or
     * one with neither title nor URI, gives "".
     */
    private String buildTrackDescription(AudioItem audioitem)
    {
        if(audioitem != null)
        {
            String text;
            String title = audioitem.title;
            text = "";
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String result;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                result = title;
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Parts are joined with ", " only between the parts that are present. Artist
                    // "X" with year "2000" and no album gives "Song (X, 2000)".
                    result = (new StringBuilder()).append(result).append(" (").toString();
                    if(hasArtist)
                    {
                        result = (new StringBuilder()).append(result).append(artist).toString();
                        if(hasAlbum)
                            result = (new StringBuilder()).append(result).append(", ").append(album).toString();
                        if(hasYear)
                            result = (new StringBuilder()).append(result).append(", ").append(year).toString();
                    } else
                    {
                        if(hasAlbum)
                        {
                            result = (new StringBuilder()).append(result).append(album).toString();
                            if(hasYear)
                                result = (new StringBuilder()).append(result).append(", ").append(year).toString();
                        } else
                        if(hasYear)
                            result = (new StringBuilder()).append(result).append(year).toString();
                    }
                    result = (new StringBuilder()).append(result).append(")").toString();
                }
                if(audioitem.hasUrl())
                {
                    // With a title present result is never empty here, so the space is always added.
                    if(result.length() > 0)
                        result = (new StringBuilder()).append(result).append(" ").toString();
                    result = (new StringBuilder()).append(result).append(audioitem.url).toString();
                }
                text = result;
            } else
            {
                String url = audioitem.url;
                if(url != null && url.length() > 0)
                    text = audioitem.url;
            }
            // Callers treat "" as "nothing to share" and fall back to the listening_to text with
            // the station name.
            if(text.length() == 0)
                return "";
            return getString(R.string.listening_to, new Object[] {
                text
            });
        } else
        {
            return "";
        }
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the four resource arrays and
     * save it as Radio107493_playlist.json. The result comes back as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107493_PlaylistManager.class);
        // The playlist shell is put into the manager's static holder before startService, and the
        // receiver later reads the result from that same holder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio107493/radio_playlist_480849_504518_107493";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this activity's class name, the same id onCreate gives a playlist it builds
        // directly.
        expander.id = getClass().getName();
        Radio107493_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107493_track_files);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107493_track_titles);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107493_track_descriptions);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107493_track_types);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107493_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING, or until
        // onStop.
        startRefreshAction();
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the activity playlist's mode is used, then the
     * service's mode, then SEQUENTIAL. Those first two are returned as they are, even when null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        if(s != null)
            shufflemode = Playlist.ShuffleMode.valueOf(s);
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private SharedPreferences getPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE. The list scroll position and playback state go to
        // getPreferences instead, which is this activity's own file.
        return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification, 4 alarm. Any other value, 3
     * included, throws IllegalArgumentException, which is why the menu's type 3 is turned into 4
     * before setAsRingtone runs.
     */
    private String getRingtoneLabel(int i)
    {
        int j;
        if(i != 4)
        {
            switch(i)
            {
            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else
        {
            j = R.string.alarm_sound;
        }
        return getString(j);
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is younger than l milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107493.PlaylistManager.action.LOAD", null, this, Radio107493_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107493_playlist.json");
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    static boolean isCachedFile(Radio107493 radio107493, String s)
    {
        // Static so that CacheSyncTask can call it from its worker thread. A missing cache
        // service, a null name or an empty name all give false before the file system is touched.
        return radio107493.audioCacheService != null && s != null && s.length() > 0 && (new File(radio107493.audioCacheService.getFilePath(s))).exists();
    }

    /**
     * The single test for "this screen owns playback". It requires a bound service, a playlist,
     * and isSameAs between the two.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewHtml(String s)
    {
        // lastBadHtml holds the last live URL that returned no stream info. Asking again for that
        // URL skips the network fetch. A null URL gives false.
        return s != null && !s.equals(lastBadHtml);
    }

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS needs a runtime grant only from API 23. Older versions always count as
        // allowed.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Only phone type 0 (PHONE_TYPE_NONE) makes
        // this false, which hides the ringtone entry and blocks setting a ringtone.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * When the refresh menu item does not exist yet, refreshBusy remembers the request so
     * onCreateOptionsMenu can start the spinner later. Once the spinner is shown, the flag is
     * cleared.
     */
    private void startRefreshAction()
    {
        boolean flag;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            flag = false;
        } else
        {
            flag = true;
        }
        // refreshBusy is also saved across recreation under "StartProgressWhenActionReady".
        refreshBusy = flag;
    }

    private void stopRefreshAction()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshBusy = false;
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Nothing happens until the time view has been looked up. Once stopped, the view is forced
        // visible so blinking never leaves it hidden.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily, because onStop clears the field.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The index is set even when no row exists for i. The service is asked to play only when the
     * adapter has that row and a service is connected.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(i) : null) != null && audioService != null)
        {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the view reference makes updatePlaybackUi look it up again and rewrite the
            // title with the new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and the UI
            // update happens in onServiceConnected.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        // The adapter is created once. Later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107493));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            // Restores the first row saved by savePlaybackState. It starts at row 0 when nothing
            // was saved.
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // A pending autoplay fires only when the service is stopped, or is paused on a different
        // playlist. Either way the request is consumed, so it runs at most once per launch.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag3 = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag3)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // A fresh launch with no explicit track plays track 0. Otherwise the method stops
                // here and the pending flag is left untouched.
                if(!autoPlayPending)
                    return;
                boolean flag2 = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag2)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The type and row are stored so the grant callbacks can finish the work. The type is also
     * used as the permission request code, which onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionCode = j;
        // Any result other than 0 (PERMISSION_GRANTED) needs a request, preceded by a rationale
        // dialog when the platform asks for one.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // -1 is the OK button (BUTTON_POSITIVE) and -2 is Cancel
                        // (BUTTON_NEGATIVE). Only OK goes on to the system request, and every
                        // other outcome clears the pending request.
                        switch(k)
                        {
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                            break;

                        case -1: 
                            ActivityCompat.requestPermissions(Radio107493.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            break;

                        case -2: 
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                            break;
                        }
                    }

                }
, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }

                }
);
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // The permission is already held, so the ringtone is set at once. Menu type 3 (alarm)
        // becomes ringtone type 4.
        switch(i)
        {
        default:
            break;

        case 1: // '\001'
            setAsRingtone(j, 1);
            break;

        case 2: // '\002'
            setAsRingtone(j, 2);
            break;

        case 3: // '\003'
            setAsRingtone(j, 4);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Shows a rationale, then opens the system write-settings screen with request code 50.
     * onActivityResult checks that code and goes on to the storage permission.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionCode = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch(k)
                {
                default:
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                    break;

                case -1: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The settings screen is pointed at this app's own package.
                    intent.setData(Uri.parse("package:com.fenvanix.moscow"));
                    startActivityForResult(intent, 50);
                    break;

                case -2: 
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                    break;
                }
            }

        }
, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }

        }
);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state and
     * current index. It does nothing before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once rather than later, so the values are on disk before
                    // the activity goes to the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the playlist into the manager's static holder and starts a SAVE. The PLAYLIST_SAVED
     * reply needs no action in the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.moscow.Radio107493.PlaylistManager.action.SAVE", null, this, Radio107493_PlaylistManager.class);
        intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107493_playlist.json");
        Radio107493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * i is a row index and j a ringtone type (1, 2 or 4). The checks run in this order: storage
     * mounted, playlist present, valid row, not a live stream, and a phone for type 1. The first
     * one that fails shows a toast and stops.
     */
    private void setAsRingtone(int i, int j)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneLabel(j)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony. Notification and alarm sounds can
                    // be set on devices without a phone.
                    if(!hasPhone() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's asset folder and the type.
                    // It reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneLabel(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The mode is written to both the activity's playlist and the service's, since these can be
     * different objects. It is saved as PLAYLIST_MODE so getPlaylistMode prefers it next time. A
     * toast appears only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Repeat goes to the service through its setter and to the activity's playlist directly, then
     * is saved under REPEAT_MODE. The menu items pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void showToast(String s)
    {
        // One Toast object is created on first use and reused, with only its text replaced each
        // time.
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Called from the info tasks' callbacks. The dialog work is posted to the activity's handler,
     * which was created on the main thread with the activity.
     */
    void showTrackInfo(final AudioItem audioitem, final TrackInfo2 trackinfo2)
    {
        currentTask = null;
        pendingTrack = null;
        if(handler != null)
            handler.post(new Runnable() {

                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioitem, trackinfo2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no info is remembered in lastBadHtml, so the
                    // next request for the same URL shows empty info without fetching.
                    if(audioitem.type.isLive() && (trackinfo2 == null || trackinfo2 == TrackInfo2.empty()))
                        lastBadHtml = audioitem.url;
                }

            }
);
    }

    private void fillTrackInfo(AudioItem audioitem, TrackInfo2 trackinfo2)
    {
        String s;
        if(trackinfo2 != null && trackinfo2 != TrackInfo2.empty())
        {
            String s1 = System.getProperty("line.separator");
            // A stream song title goes under the item title after two line separators. Title
            // "Station" with song "Tune" gives "Station", a blank line, then "Tune".
            trackInfoTitle = trackinfo2.getSongTitle().length() > 0 ? audioitem.title + s1 + s1 + trackinfo2.getSongTitle() : audioitem.title;
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak, max and bitrate.
            s = (new StringBuilder())
                    .append(getString(trackinfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackinfo2.currentListeners), Integer.valueOf(trackinfo2.uniqueListeners))).append(s1)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackinfo2.peakListeners))).append(s1)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackinfo2.maxListeners))).append(s1)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackinfo2.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Stream info has no artist, album or year, so these are blanked to keep earlier values
        // out of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    private void applyToolbarTheme(int i)
    {
        // -1 means "take the color from the toolbar theme". If that theme attribute is missing,
        // textColor keeps its earlier value.
        if(i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(j != 0)
            {
                i = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, j));
                textColor = i;
            }
        } else
        {
            textColor = i;
        }
        accentColor = textColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The accent comes from the same toolbar theme, with textColor as the fallback.
        if(k != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, k), textColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(textColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(textColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTimeText(String s)
    {
        // The time view is looked up lazily, so calls before the layout is ready do nothing.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText is updated even when no view exists. It is saved across recreation and
        // compared against no_track by the receiver.
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Makes playlist1 match what the service is doing, then hands it to the service. When the
     * service's playlist is not equal to the activity's but isSameAs playlist1, the current index
     * is carried over. The service's stored index is used only if it still points at the item
     * actually playing. Otherwise the playing item is looked up in playlist1, first by item and
     * then by play URI. For example, a stored index of 3 that no longer matches, with the playing
     * item found at 5, gives index 5. An index that is not valid leaves playlist1's index
     * untouched. A service playlist that is neither equal nor isSameAs makes the method return
     * before anything is handed over.
     */
    static void syncPlaylistFromService(Radio107493 radio107493, Playlist playlist1)
    {
        if(radio107493.audioService != null && playlist1 != null)
        {
            Playlist playlist2 = radio107493.audioService.getPlaylist();
            if(playlist2 != null)
            {
                Playlist.prepare();
                // matches compares the service's playlist with the activity field, not with
                // playlist1. When they match, only the state below is copied.
                if(!playlist2.matches((Object)radio107493.playlist))
                {
                    if(!playlist2.isSameAs(playlist1))
                        return;
                    int i = playlist2.getCurrentIndex();
                    if(i == -1 || !AudioItem.areSame(playlist2.getItem(i), radio107493.audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = radio107493.audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            i = playlist1.indexOf(audioitem);
                            if(i == -1)
                                i = playlist1.indexOfUri(audioitem.url);
                        } else
                        {
                            i = -1;
                        }
                    }
                    if(playlist1.isValidIndex(i))
                        playlist1.setCurrentIndex(i);
                }
                // The service's playback state is copied whether or not the index was carried
                // over.
                playlist1.playbackState = radio107493.audioService.getPlaybackState();
            }
            // The service gets playlist1 even when it had no playlist before.
            radio107493.audioService.setPlaylist(playlist1);
            radio107493.audioService.playerType = 3;
        }
    }

    private void updateControls(boolean flag)
    {
        int j;
        // Pause is shown only when the caller says playing and this playlist is the service's.
        // Exactly one of play and pause is visible after the call.
        if(flag && isCurrentPlaylistActive())
            j = 1;
        else
            j = 0;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(j != 0)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(j != 0)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlaybackUi()
    {
        // Nothing changes unless this playlist is the active one, so a screen for another playlist
        // keeps its stopped controls.
        if(audioService != null && isCurrentPlaylistActive())
        {
            if(audioService.hasTrack())
            {
                // The title is fetched only when the view has not been looked up yet. playTrack
                // and onStop clear it to force this.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                if(i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                // Starts the once-a-second progress loop. A stopped or paused service leaves only
                // the static time.
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id carries the action and the item id carries the row index.
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Group 6 (track info) is offered only for rows that have an item.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification, alarm and share each need their allow flag. The ringtone
            // also needs hasPhone.
            if(ringtoneAllowed && hasPhone())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio107493_activity_title);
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
        // The parent class names come from a resource array, not from code.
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
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Request code 50 comes from the write-settings screen. If the grant was given and a
        // request is pending, it goes on to the storage permission. Otherwise the pending request
        // is dropped.
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionCode != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionCode);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play)
        {
            // Play hands this screen's playlist to the service before starting it, so it takes
            // over whatever was playing. The track is the current index, or 0 without a playlist.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if(i == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if(i == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        if(i == R.id.prev)
        {
            // For the active playlist, the service moves the track. Otherwise only the local index
            // moves and the list is redrawn, without starting playback.
            if(isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(i == R.id.next)
        {
            if(isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if(adapter1 != null)
                    adapter1.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(i == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if(i == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // Item id -1 carries no row, so the base class handles it.
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts the
        // info fetch for pendingTrack.
        if(j == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem6 = playlist.getItem(i);
                if(audioitem6 != null)
                {
                    audioitem6.type.isLive();
                    pendingTrack = audioitem6;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        int updated = 0;
        switch(j)
        {
        case 1: // '\001'
            if(ringtoneAllowed)
            {
                // A ringtone needs two grants: write-settings first, then storage. Each path ends
                // by calling setAsRingtone.
                if(canWriteSettings())
                {
                    requestStoragePermission(1, i);
                    return true;
                }
                requestWriteSettingsPermission(1, i);
                return true;
            }
            break;

        case 2: // '\002'
            if(notificationAllowed)
            {
                if(canWriteSettings())
                {
                    requestStoragePermission(2, i);
                    return true;
                }
                requestWriteSettingsPermission(2, i);
                return true;
            }
            break;

        case 3: // '\003'
            if(alarmAllowed)
            {
                if(canWriteSettings())
                {
                    requestStoragePermission(3, i);
                    return true;
                }
                requestWriteSettingsPermission(3, i);
                return true;
            }
            break;

        case 4: // '\004'
            if(shareAllowed)
            {
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = buildTrackDescription(audioitem);
                        // An empty description falls back to "listening to" plus the station name.
                        String s1 = s.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : s;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Group 11 downloads the item and then plays it. A play intent wrapped in a PendingIntent,
        // which itself carries a PendingIntent for reloading the playlist, goes to the cache
        // service, or to a DOWNLOAD action when no cache service is bound.
        case 11: // '\013'
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null && audioitem5.isDownloadable() && !audioitem5.type.isLive())
                {
                    // Each PendingIntent gets its own request code from IdGenerator, so the play
                    // and load intents stay distinct instead of replacing each other.
                    int requestCode = IdGenerator.next();
                    Playlist playlist3 = playlist;
                    String s3 = audioitem5.title;
                    Intent intent6 = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
                    intent6.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", i);
                    intent6.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
                    if(playlist3 != null)
                        intent6.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", playlist3.id);
                    intent6.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107493_PlaylistManager.getActionPrefix());
                    if(s3 != null && !s3.isEmpty())
                        intent6.putExtra("com.fenvanix.moscow.extra.TITLE", s3);
                    Intent intent7 = Radio107493_PlaylistManager.createLoadIntent(this, "Radio107493_playlist.json");
                    intent6.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent7, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent6, 0);
                    if(pendingintent != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem5.url, false, true, pendingintent);
                        } else
                        {
                            Intent intent8 = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent8.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem5.url);
                            intent8.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
                            intent8.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent8);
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

        case 12: // '\f'
            if(playlist != null)
            {
                AudioItem audioitem4 = playlist.getItem(i);
                if(audioitem4 != null && audioitem4.isDownloadable() && !audioitem4.type.isLive())
                {
                    // Group 12 downloads without autoplay, either through the bound cache service
                    // or through a DOWNLOAD service intent.
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem4.url);
                        return true;
                    }
                    Intent intent1 = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem4.url);
                    intent1.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
                    startService(intent1);
                    return true;
                }
            }
            break;

        case 13: // '\r'
            // Group 13 can cancel a download only through a bound cache service. There is no
            // intent fallback.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null)
                {
                    audioCacheService.cancelDownload(audioitem3.url);
                    return true;
                }
            }
            break;

        case 14: // '\016'
        case 15: // '\017'
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // '\020'
            // Groups 16 and 17 pause or stop only when the row is the current track of the active
            // playlist. Otherwise they fall through to break.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent5);
                return true;
            }
            break;

        case 17: // '\021'
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent4);
                return true;
            }
            break;

        case 18: // '\022'
            if(audioService != null && playlist != null)
            {
                // Group 18 rewinds. The service position is reset only for the playing row, while
                // the cached progress for the row's URL is set to 0 in both cases.
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if(audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getUrl(i), 0);
                    updated = 1;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getUrl(i), 0);
                    updated = 1;
                }
                if(updated != 0)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19: // '\023'
            if(playlist != null)
            {
                AudioItem audioitem7 = playlist.getItem(i);
                if(audioitem7 != null)
                {
                    // Group 19 deletes the cached file through the service, or with a DELETE
                    // intent when the service is not bound.
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioitem7.url);
                        return true;
                    }
                    Intent intent2 = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioitem7.url);
                    startService(intent2);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // Every handled group that reaches the break returns true, even when nothing could be
        // done.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107493_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the inflated layout's own root id.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain R.id.recycler. There is no null check, and later code uses
        // recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationNameId == -1)
            stationNameId = StationNames.getDefaultId(this);
        boolean flag = false;
        boolean flag1;
        // Restores the dialog and title state. A pending info request counts as showing info,
        // which changes the playlist max age below.
        if(bundle != null)
        {
            flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
                flag1 = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshBusy = bundle.getBoolean("StartProgressWhenActionReady");
            refreshVisible = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag1 = false;
        }
        Intent intent1 = getIntent();
        boolean flag2;
        if(intent1 != null)
        {
            // The launch intent's autoplay track is read only on a fresh start, not after
            // recreation.
            if(bundle == null)
                autoPlayTrack = intent1.getIntExtra("AutoPlayTrack", -1);
            flag2 = intent1.getBooleanExtra("fromNotification", false);
        } else
        {
            flag2 = false;
        }
        // Autoplay of track 0 is pending only on a fresh launch not opened from a notification.
        // The flag variable is always false here, so every other case gives false.
        autoPlayPending = bundle == null && !flag2 ? true : flag;
        // If the manager is not already loading, an expandable playlist is loaded from JSON.
        // Otherwise the playlist is built straight from the resource arrays and shown.
        if(!Radio107493_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107493_track_types, R.array.Radio107493_track_files);
            if(playlistExpandable)
            {
                refreshVisible = true;
                // The max age is 86400000 ms (24 hours), or 0 while a track-info dialog is shown
                // or pending.
                loadPlaylist(!showingTrackInfo && !flag1 ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio107493/radio_playlist_480849_504518_107493";
                Playlist.PlaylistExpander expander1 = expander.withResources(this, R.array.Radio107493_track_files, R.array.Radio107493_track_titles, R.array.Radio107493_track_descriptions, R.array.Radio107493_track_types);
                expander1.source = Playlist.PlaylistSource.AUTOMATIC;
                expander1.shuffleMode = getPlaylistMode();
                expander1.repeatMode = Playlist.RepeatMode.OFF;
                expander1.id = getClass().getName();
                playlist = expander1.build();
                refreshPlaylistView();
            }
        } else
        {
            // While the manager is already busy, only a fresh start recomputes the flags, and the
            // spinner shows if expansion is in progress.
            if(bundle == null)
            {
                boolean flag4 = Playlist.isExpandable(this, R.array.Radio107493_track_types, R.array.Radio107493_track_files);
                playlistExpandable = flag4;
                refreshVisible = flag4;
            }
            if(Radio107493_PlaylistManager.isExpanding(this))
                startRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 takes the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        default:
            return super.onCreateDialog(i);

        case 2: // '\002'
        {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    showingTrackInfo = false;
                }

            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }
).create();
        }

        case 3: // '\003'
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling does something only while a task is running: the task is
                    // cancelled, the request dropped and the dialog removed.
                    if(currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }

            }
);
            return progressdialog;
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem menuitem1 = menu.findItem(R.id.share);
            if(menuitem1 != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share always sits on the toolbar.
                menuitem1.setShowAsAction(2);
                if(menuitem1 != null)
                {
                    menuitem1.setShowAsAction(2);
                    menuitem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshVisible)
        {
            // The refresh item is kept for the spinner. A spinner requested before the menu
            // existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshBusy)
                startRefreshAction();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(currentTask != null)
        {
            // The info task is cancelled, and audioService is cleared so late callbacks find no
            // service.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.share:
        {
            String s = "";
            // With a track loaded, the share text is the service's now-playing text plus the item
            // URL. The no_track text is never shared.
            if(audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasUrl())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.url;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is described instead.
                s = buildTrackDescription(playlist.getCurrentItem());
            }
            String s2 = s.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : s;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            flag = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Returning false lets the base class also see the shuffle items.
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if(!flag)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Each optional section shows its heading, divider and text only when its value is
            // non-empty. Otherwise all three are hidden.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoArtist);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view1 != null)
                        view1.setVisibility(View.GONE);
                    if(view2 != null)
                        view2.setVisibility(View.GONE);
                    if(textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.album_heading);
                View view5 = trackInfoView.findViewById(R.id.album_line);
                TextView textview6 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(textview6 != null)
                    {
                        textview6.setText(trackInfoAlbum);
                        textview6.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(textview6 != null)
                        textview6.setVisibility(View.GONE);
                }
                View view7 = trackInfoView.findViewById(R.id.year_heading);
                View view8 = trackInfoView.findViewById(R.id.year_line);
                TextView textview9 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(textview9 != null)
                    {
                        textview9.setText(trackInfoYear);
                        textview9.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(textview9 != null)
                        textview9.setVisibility(View.GONE);
                }
                View view10 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view11 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview12 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view10 != null)
                        view10.setVisibility(View.VISIBLE);
                    if(view11 != null)
                        view11.setVisibility(View.VISIBLE);
                    if(textview12 != null)
                    {
                        textview12.setText(trackInfoShoutcast);
                        textview12.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view10 != null)
                        view10.setVisibility(View.GONE);
                    if(view11 != null)
                        view11.setVisibility(View.GONE);
                    if(textview12 != null)
                        textview12.setVisibility(View.GONE);
                }
                View view13 = trackInfoView.findViewById(R.id.description_heading);
                View view14 = trackInfoView.findViewById(R.id.description_line);
                TextView textview15 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view13 != null)
                        view13.setVisibility(View.VISIBLE);
                    if(view14 != null)
                        view14.setVisibility(View.VISIBLE);
                    if(textview15 != null)
                    {
                        textview15.setText(trackInfoDescription);
                        textview15.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout. Earlier, the text would
                        // not have its height yet.
                        if(scrollview != null)
                            scrollview.post(new Runnable() {

                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            }
);
                        return;
                    }
                } else
                {
                    if(view13 != null)
                        view13.setVisibility(View.GONE);
                    if(view14 != null)
                        view14.setVisibility(View.GONE);
                    if(textview15 != null)
                        textview15.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if(i == 3)
        {
            // Dialog 3 starts the info fetch. Live streams use StreamInfoTask unless the URL is
            // known to give no info, assets use AssetInfoTask and other items use RemoteInfoTask.
            // Every path ends by showing dialog 2.
            final AudioItem audioitem = pendingTrack;
            if(audioitem != null)
            {
                if(audioitem.type.isLive())
                {
                    if(isNewHtml(audioitem.url))
                    {
                        // pendingTrack stays set while the fetch runs, so onSaveInstanceState can
                        // keep it across recreation.
                        pendingTrack = audioitem;
                        StreamInfoTask.ResultListener streaminfolistener = new StreamInfoTask.ResultListener() {

                            public final void onResult(TrackInfo2 trackinfo2)
                            {
                                showTrackInfo(audioitem, trackinfo2 != null ? trackinfo2 : TrackInfo2.empty());
                            }

                        };
                        StreamInfoTask streaminfotask = new StreamInfoTask(streaminfolistener);
                        currentTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            audioitem.url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                pendingTrack = audioitem;
                InfoCallback assetinfolistener = new InfoCallback() {

                    public final void onTrackInfo(final TrackInfo assetmetadata)
                    {
                        // Null metadata or no handler falls back to empty stream info.
                        if(assetmetadata == null || handler == null)
                        {
                            showTrackInfo(audioitem, TrackInfo2.empty());
                            return;
                        }
                        // The request is cleared before posting, so a recreation after this point
                        // does not start the fetch again.
                        currentTask = null;
                        pendingTrack = null;
                        handler.post(new Runnable() {

                            public final void run()
                            {
                                removeDialog(3);
                                String s = assetmetadata.title;
                                String s1 = assetmetadata.album;
                                String s2 = assetmetadata.artist;
                                String s3 = assetmetadata.year;
                                // Missing metadata values fall back to the item title, or to ""
                                // for artist, album and year.
                                trackInfoTitle = s != null && s.length() > 0 ? s : audioitem.title;
                                trackInfoArtist = s2 != null && s2.length() > 0 ? s2 : "";
                                trackInfoAlbum = s1 != null && s1.length() > 0 ? s1 : "";
                                trackInfoYear = s3 != null && s3.length() > 0 ? s3 : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioitem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                        }
);
                    }

                };
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(assetinfolistener);
                    currentTask = assetinfotask;
                    try
                    {
                        String s = audioitem.url;
                        String s1 = playlist != null ? playlist.folder : null;
                        // The asset path is folder/url, or url alone when the folder
                        // is null or empty. For example, "music" and "a.mp3" give "music/a.mp3".
                        String s2 = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s2)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        // A file that cannot be opened shows empty info instead of leaving the
                        // progress dialog up.
                        if(handler != null)
                            handler.post(new Runnable() {

                                public final void run()
                                {
                                    showTrackInfo(audioitem, TrackInfo2.empty());
                                }

                            }
);
                        return;
                    }
                }
                RemoteInfoTask remoteinfotask = new RemoteInfoTask(assetinfolistener);
                currentTask = remoteinfotask;
                remoteinfotask.execute(new String[] {
                    audioitem.url
                });
                return;
            }
            // With no item to fetch, the progress dialog is just removed.
            if(handler != null)
                handler.post(new Runnable() {

                    public final void run()
                    {
                        removeDialog(3);
                    }

                }
);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        // The request code is the menu type from requestStoragePermission. A first result of 0
        // means granted, and type 3 becomes ringtone type 4.
        switch(i)
        {
        case 1:
            if(ai.length > 0 && ai[0] == 0)
                setAsRingtone(pendingPermissionCode, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == 0)
                setAsRingtone(pendingPermissionCode, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == 0)
                setAsRingtone(pendingPermissionCode, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        // The pending request is cleared whatever the result.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, and a
        // SAVED status reloads the file with a 24-hour max age.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Radio107493_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys here are read back in onCreate, "LastBad7Html" included, so renaming one on
        // only one side loses that value.
        if(pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The scroll position is taken live from the dialog, so rotation keeps the reading
                // position.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshBusy);
        bundle.putBoolean("NeedRefreshAction", refreshVisible);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is pending. onServiceConnected then
        // sets serviceBound.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field to null, so start and stop stay paired.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
            intentfilter2.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter2.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentfilter2.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
            intentfilter2.addAction("com.fenvanix.moscow.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter2);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.fenvanix.moscow.Radio107493.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        // Refreshes the controls from a service that is already connected. A first connection does
        // this in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Radio107493_PlaylistManager.isSaving(this))
            savePlaylist();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinds while a bind is still pending too, since bindService was already called.
        if(serviceBound || serviceBinding)
        {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink and the progress updates stop here; onStart and the service connection
        // restart them.
        if(blinkTimer != null)
            blinkTimer.stop();
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if(seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // Clearing these references makes the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no swatch color, which keeps the controls background. The text color is applied
        // either way.
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(j);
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

    private BlinkTimer blinkTimer;
    /**
     * URL of the last live stream that returned no stream info. It is saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * May be replaced by the service's own playlist object in onServiceConnected, so both then
     * share index and state.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch until the first autoplay check. It is set in onCreate and cleared by
     * refreshPlaylistView or onServiceConnected.
     */
    private boolean autoPlayPending;
    int stationNameId;
    /**
     * The menu type (1 to 3) of a permission flow in progress, or -1 when there is none.
     */
    private int pendingPermissionType;
    /**
     * The playlist row that the permission flow will act on, or -1 when there is none.
     */
    private int pendingPermissionCode;
    private MenuItem refreshItem;
    /**
     * A spinner request waiting for the refresh menu item to exist.
     */
    private boolean refreshBusy;
    private boolean refreshVisible;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the service connects, and again after onDestroy. Every user checks for null.
     */
    private AudioService audioService;
    private ServiceConnection playServiceConnection;
    private PlayerType playerType;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int textColor;
    private int accentColor;
    private int toolbarColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private boolean blinkVisible;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private CacheLoader sessionTask;
    private CacheSyncTask infoTask;
    /**
     * Created while the activity is constructed, so posted work runs on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    private int displayRotation;
    /**
     * Track index from the launch intent, or -1. It is consumed once by refreshPlaylistView or
     * onServiceConnected.
     */
    private int autoPlayTrack;
    private String statusText;
    /**
     * Item whose info is being fetched. It survives recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * The running info task, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask currentTask;
    boolean showingTrackInfo;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
}
