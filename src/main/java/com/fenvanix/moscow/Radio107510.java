/*
 * Shows one radio playlist with player controls and drives a separately running AudioService that
 * does the playback. The playlist is either built in place from resource arrays or obtained from a
 * playlist manager service that loads, expands and saves a JSON file and answers through local
 * broadcasts. Each answer installs the new list and hands it to the player, so the player's
 * current track and state carry over. The player's broadcasts flow back into the buttons, title,
 * timer and blinker, but only while the player holds this screen's list. onStart binds the player
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so player-dependent
 * code must tolerate a null service.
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
 * Receives three kinds of callbacks from its own views: clicks on the player buttons through
 * onClick, row taps through onItemClick, and per-row context menu creation through
 * onCreateItemContextMenu. The entries chosen in that menu come back in onContextItemSelected.
 */
public class Radio107510 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean isFirstLaunch = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultId. The share actions pass it
	 * to StationNames.getName when they have no track text to share.
	 */
	int stationNameId = -1;
	/**
	 * -1 means no ringtone request is pending. It is set and cleared together with
	 * pendingTrackIndex.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Row index into playlist that setAsRingtone uses once a permission reply arrives; it is
	 * meaningful only while pendingPermissionRequest is not -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Both colours start at the same fixed value and are replaced by applyThemeColors. onCreate
	 * calls it with -1, and onToolbarSwatchReady calls it with the toolbar foreground colour.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * View inflated by onCreateDialog for the track info dialog. onPrepareDialog fills its fields
	 * and onSaveInstanceState reads its scroll offset, so both depend on the dialog having been
	 * created first.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved across recreation and reapplied by a posted
	 * scrollTo. showTrackInfo resets it to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Set on a fresh launch that did not come from a notification. The first place that sees both
	 * a bound player and a playlist, the service connection or refreshPlaylistView, plays track 0
	 * at most once and then clears it.
	 */
	private boolean autoPlayPending;
	boolean showingTrackInfo;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean configChanging;
	private boolean shareMenuVisible = true;
	/**
	 * Toggled on every blinker tick, so the elapsed time alternates between visible and invisible
	 * while playback is paused, stopped or preparing.
	 */
	private boolean blinkVisible = false;
	/**
	 * refreshNeeded keeps the refresh menu item, progressWhenReady records a spinner request made
	 * before the menu existed, and playlistExpandable says the list comes through the manager
	 * service. All three are saved and restored with the instance state.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * serviceBindPending is set when bindService is called and serviceBound when the connection
	 * reports back. onStop unbinds when either is set, and onStart binds only when neither is.
	 */
	private boolean serviceBindPending = false;
	private boolean serviceBound = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu offers and which ones
	 * onContextItemSelected obeys; of the four, only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Display rotation captured in onCreate; it stays -1 when the default display could not be
	 * read.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read on a fresh start only,
	 * with -1 meaning none. It takes precedence over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Item whose metadata the progress dialog is fetching. A non-null value is saved with the
	 * instance state so the fetch restarts after recreation; showTrackInfo and a cancel clear it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item URL in hasNewBadHtml and carried across recreation in the saved state.
	 * It is volatile, so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
	 * and each section is hidden when its text is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Connection for the AudioService. onStart binds it and onStop unbinds it, so these callbacks
	 * can run again after each restart.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance comes out of the binder's reference, so audioService is tested
			// for null below rather than assumed.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Does nothing unless the player already holds this activity's playlist.
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// There are three cases. If the player holds the same non-empty list, the activity
			// adopts the player's instance. If it has no list or an empty one, it is given this
			// one. If it holds a different list, that list is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Using the player's own object for the field and the adapter means that
						// index and state changes made here and in the player happen on one shared
						// list.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins over the plain first-launch
				// autoplay. Both are reset afterwards so a later rebind does not replay them.
				// As in refreshPlaylistView, a service paused on this playlist or playing is left
				// alone.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Computed after the handover above. When the player was just given this list,
				// samePlaylist is true, so only a stopped player autoplays.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A stream
	 * then appends " " and its URL. Without a title only the stream URL is used. A null item, or
	 * one with neither title nor URL, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		StringBuilder nowPlaying = new StringBuilder();
		if (item != null)
		{
			String info = item.title;
			if (info != null && info.length() > 0)
			{
				nowPlaying.append(info);

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The separators follow the parts present. Album "B" and year "2001" without an
				// artist give " (B, 2001)", and a lone year gives " (2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying.append(" (");
					if (hasArtist)
					{
						nowPlaying.append(artist);
						if (hasAlbum)
							nowPlaying.append(", ").append(album);
						if (hasYear)
							nowPlaying.append(", ").append(year);
					}
					else if (hasAlbum)
					{
						nowPlaying.append(album);
						if (hasYear)
							nowPlaying.append(", ").append(year);
					}
					else if (hasYear)
					{
						nowPlaying.append(year);
					}
					nowPlaying.append(")");
				}

				// The URL follows the bracketed details after one space; item.hasUrl decides it
				// here, while the no-title branch below tests url for emptiness directly.
				if (item.hasUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying.append(" ");
					nowPlaying.append(item.url);
				}
			}
			else
			{
				String streamUrl = item.url;
				if (streamUrl != null && streamUrl.length() > 0)
					nowPlaying.append(item.url);
			}
		}
		// Returns "" rather than the formatted listening_to text, so callers can detect the empty
		// case by length and fall back to the station name.
		if (nowPlaying.length() == 0)
			return "";
		return getString(R.string.listening_to, nowPlaying.toString());
	}

	/**
	 * Stores the request and index first, so the dialog, permission and settings callbacks can
	 * pick them up later. Without storage permission it asks for it, after a rationale dialog when
	 * the system wants one, and returns; the work then resumes in onRequestPermissionsResult. With
	 * permission it runs setAsRingtone at once and clears the pair.
	 */
	private void setRingtoneWithPermission(int request, int index)
	{

		pendingPermissionRequest = request;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingPermissionRequest, equal to
										// request at this point, as the request code, so
										// onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(Radio107510.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										return;
									default:
										// The negative button abandons the request, so the pending
										// pair goes back to -1.
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
			return;
		}

		// Request codes 1, 2 and 3 equal the PERMISSION_REQUEST_READ_WRITE_* constants. Any other
		// code does nothing but still clears the pending pair.
		switch (request)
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

			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read Radio107510_playlist.json, passing maxAgeMillis
	 * through as the maximum age of that saved file. The outcome arrives later at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.fenvanix.moscow.Radio107510.PlaylistManager.action.LOAD", null,
				this, Radio107510_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107510_playlist.json");
		loadIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// Checks whether a cached file is present in the cache folder.
	boolean isCachedFileAvailable(String fileName)
	{
		// Returns false when the cache service is not bound or the name is null or empty, so
		// callers treat the file as missing in those cases.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk on a background thread,
	 * and also with the player's state when a player is bound. doInBackground returns whether any
	 * record was written, and onPostExecute redraws the list only then. The activity field must be
	 * assigned before execute, since every step reaches the activity through it.
	 */
	final class UpdateCacheTask extends AsyncTask
	{
		Radio107510 activity;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Get policies.
				boolean useCacheFolder = CachePolicy.isCacheAvailable();
				// Holds CachePolicy.isDownloadAllowed; queued downloads are started below only
				// when it is true.
				boolean downloadQueued = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the player is on another list, an empty placeholder stands in for the
					// current item. Every per-item playback update below is then skipped, because
					// playlistIsPlaying is false.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistIsPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update availability status of downloaded tracks.
					int size = activity.playlist.size();
					// The loop tests isCancelled on each pass, so the cancel(true) in onStop ends
					// it between items.
					for (int ix = 0; ix < size && !isCancelled(); ix++)
					{
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) continue;
						String url = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A record marked available is marked unavailable when its file is
							// gone or the cache folder is unusable. A record that is not available
							// but is in state DOWNLOADED becomes available when its file exists,
							// and drops to NONE otherwise.
							if (cacheItem.available)
							{
								// If file is not available, set pinned status to false.
								if (!(useCacheFolder && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setAvailable(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Downloaded track: update availability status
								if (useCacheFolder && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setAvailable(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								updated = true;
							}

							// A QUEUED record starts downloading when the policy allows it and the
							// item is downloadable and not live. A PLAYING or STREAMING record
							// that is not the item now playing from this list is reset to STOPPED.
							CacheItem.CacheState downloadStatus = cacheItem.state;
							if (downloadQueued && downloadStatus == CacheItem.CacheState.QUEUED)
							{
								// If download is queued, start it now if allowed.
								if (item.isDownloadable() && !item.type.isLive())
									activity.audioCacheService.download(item.url);
							}
							else if ((downloadStatus == CacheItem.CacheState.PLAYING ||
									downloadStatus == CacheItem.CacheState.STREAMING) &&
									(!playlistIsPlaying || !isCurrentItem))
							{
								// Reset downloads with play state, unless they are the current item.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// Update state for items marked as current item.
						if (playlistIsPlaying && isCurrentItem)
						{
							// The current item's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other player state,
							// continue leaves the record as it is and does not mark the pass as
							// updated.
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
								state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								state = CacheItem.CacheState.PAUSED;
							else
								continue; // don't change state

							activity.audioCacheService.setStatus(url, state);
							updated = true;
						}
					}
				}
				else
				{
					// Without a bound player only availability is reconciled, and playback states
					// are left as they are.
					int size = activity.playlist.size();
					for (int ix = 0; ix < size && !isCancelled(); ix++)
					{
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) continue;
						String url = item.url;

						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// The continue statements skip the updated flag, so updated becomes
							// true only when a record was written.
							if (cacheItem.available)
							{
								// If file is available, keep pinned status.
								if (useCacheFolder && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.audioCacheService.setAvailable(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								// Downloaded track: update availability status
								if (useCacheFolder && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setAvailable(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			// Returned as an Object because the task is declared without type arguments;
			// onPostExecute casts it back.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Skips the redraw when the task was cancelled or nothing changed;
			// notifyDataSetChanged rebinds every row.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private UpdateCacheTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheHelper;

	/**
	 * Bound cache service, or null. While it is null, the download and delete menu actions fall
	 * back to startService intents, cancelling a download does nothing, and isCachedFileAvailable
	 * reports false.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Select audio cache file.
			audioCacheService.selectFile("audio_cache.dat");

			// Import list from predefined cache.
			audioCacheService.loadAndMerge("Radio107510_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. It is started on pause,
	 * stop and preparation and stopped on playing, in onStop and in onDestroy. The playing case
	 * and onStop make the view visible again after stopping it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so work posted from showTrackInfo and
	 * onPrepareDialog runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Shows the player position once and posts itself again after 1000 ms while the player is
	 * playing, so the loop ends by itself on pause or stop. It posts on the seek bar when one is
	 * held and on the time view otherwise, and onStop removes it from both. A position of -1 means
	 * no position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Hands the given playlist to the audio service, keeping its current track and state.
	private void syncServicePlaylist(Playlist incomingPlaylist)
	{
		// Does nothing without a bound player or a list. Callers assign the incoming list to
		// playlist before calling, so the matches test compares the player's list with the
		// incoming one.
		if (audioService == null || incomingPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist))
			{
				// A player list that neither matches nor is the same playlist belongs to another
				// playlist, and the method returns without handing anything over.
				if (!servicePlaylist.isSameAs(incomingPlaylist))
					return;

				// Sync selected track.
				int index = servicePlaylist.getCurrentIndex();
				// The player list's own index is trusted only when its item is the player's
				// current item; otherwise that item is looked up in the incoming list by equality,
				// then by URL. Example: the player list says 4, but its current item is not at 4,
				// and indexOf finds it at 2 in the incoming list. An index that stays -1 or is out
				// of range leaves the incoming index unchanged.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = incomingPlaylist.indexOf(item);
						if (index == -1)
							index = incomingPlaylist.indexOfUri(item.url);
					}
					else
						index = -1;
				}

				if (incomingPlaylist.isValidIndex(index))
					incomingPlaylist.setCurrentIndex(index);
			}

			// Runs whenever the player holds a list, also when the lists already matched and no
			// index was synced.
			incomingPlaylist.playbackState = audioService.getPlaybackState();
		}

		// A player without a list receives the incoming one directly, with no state copied.
		audioService.setPlaylist(incomingPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Applies the playlist manager's replies. LOADED and EXPANDED both install the manager's
	 * current playlist and hand it to the player. NOT_LOADED starts an expansion from the built-in
	 * arrays, and ERROR only stops the spinner for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed from the old playlist before the field is replaced. It is true when the
				// player has no list or holds the one being replaced, and in that case the player
				// is given the new list unconditionally below.
				boolean incomingPlaylistIsServiceCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Each install resets repeat to OFF and takes shuffle from the saved preference,
				// so neither setting is carried over from the incoming list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Replace current playlist with the one loaded.
				Playlist incomingPlaylist = Radio107510_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the screen as it was.
				if (incomingPlaylist != null)
				{
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Ensure that playback state and position are preserved.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Only the loaded list is saved back here; the expand request asks the manager
					// to save by itself through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (incomingPlaylistIsServiceCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After the swap, the buttons, title and timer are redrawn, and a player
					// paused on this list restarts the blinker.
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If playlist was not loaded, expand it from built-in arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Decided before playlist is replaced, under the same rule as the LOADED branch.
				boolean incomingPlaylistIsServiceCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Replace current playlist with the one expanded.
				Playlist incomingPlaylist = Radio107510_PlaylistManager.getCurrentPlaylist();
				if (incomingPlaylist != null)
				{
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Ensure that playback state and position are preserved.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (incomingPlaylistIsServiceCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other non-null name.
				String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Mirrors the player's local broadcasts in the controls. State changes drive the buttons,
	 * timer and blinker, position updates move the seek bar, text changes set the title, and
	 * errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// Ignore events raised by service playing another playlist.
				return;
			}

			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes PlaybackState.valueOf throw, so the
				// player must send a constant name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing takes the title from the player and shows the pause button; the
					// timer blinks at 0:00 until playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Playing calls syncPlaybackUi, which reposts the position updater. The
					// blinker stops and the view is made visible, because a tick may have left it
					// hidden.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						if (timeCurrentView != null)
							timeCurrentView.setVisibility(View.VISIBLE);
						break;
					// The seek bar is looked up again because onStop clears the field. The title
					// is cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every row is redrawn so that per-row state follows the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. A non-empty text is replaced with "" when the
				// player is stopped and the title is not no_track; for example, a stopped player
				// with the title "Song" clears the title.
				String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered in onStart and unregistered in onStop for the two ringtone service actions;
	 * neither action changes anything here.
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
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Ends a metadata fetch. The task fields are cleared at once, and the dialog work is posted
	 * through uiHandler, so it runs on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismisses and forgets the progress dialog before the info dialog opens, so a
					// later fetch gets a freshly created one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// TrackInfo2.empty() is compared by identity; it marks "no metadata", and then
					// only the item title is shown.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// Example: item title "Station" and song title "Song" give "Station", two
						// line separators, then "Song". An empty song title leaves the item title
						// alone.
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online; the listener counts and the bitrate
						// follow, each on its own line.
						shoutcast = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Album, artist and year are always empty on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// Each newly fetched track starts its description at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Radio107510.this.showDialog(DIALOG_TRACK_INFO);
					Radio107510.this.hasNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; for example, a null lastBadHtml
	 * and any stream URL give true. onPrepareDialog fetches live stream metadata only when this is
	 * true, and otherwise shows the item without metadata.
	 */
	private boolean hasNewBadHtml(String url)
	{
		if (url != null) return !url.equals(lastBadHtml);
		return false;
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by the which
	 * argument; cancelling the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String explanation,
									   DialogInterface.OnClickListener clickListener,
									   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * When both buttons exist, exactly one of play and pause is visible. A playing report counts
	 * only while the player holds this list, so a player busy with another list leaves the play
	 * button shown. Missing buttons are looked up again on each call.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean isPlaying = playing && isPlayingThisPlaylist();

		// Update play button.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Update pause button.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the mode on this list and on the player's list, which may be the same object, then
	 * persists PLAYLIST_MODE, the value currentShuffleMode reads first. A null or empty message,
	 * as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Change mode in the playlist.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// Change mode in the playing list.
		Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
		if (playingList != null)
			playingList.shuffleMode = shuffleMode;

		// Save preference.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Display shuffle mode.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The player's mode is set through setRepeatMode, while this list's field is set directly, and
	 * the choice is persisted under REPEAT_MODE. The onClick cycle shows a toast; the options menu
	 * passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Below API 23 writing system settings needs no runtime grant, so this reports true; from API
	 * 23 on, the system's per-app setting decides.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Creates one Toast on first use and reuses it for each later message, changing only its text.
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
	 * Remembers the request, then explains it and opens the system screen where the user lets this
	 * package write settings. The result returns to onActivityResult under
	 * PERMISSION_REQUEST_WRITE_SETTINGS, which retries through setRingtoneWithPermission.
	 * Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int request, int index)
	{
		// Get permission to change settings in API 23+.
		pendingPermissionRequest = request;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI limits the settings screen to this app.
								requestIntent.setData(Uri.parse("package:com.fenvanix.moscow"));
								startActivityForResult(requestIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
								return;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Looks the time view up lazily, so it works before the field is set and after it is.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * -1 means no toolbar swatch; the control colour then comes from the toolbar_theme attribute
	 * when the theme defines one, and themeColor keeps its last value otherwise. The accent colour
	 * starts as the theme colour and is then taken from getAccentColor with the same theme. The
	 * play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
	 * their colour, and the title and time texts take the same colour.
	 */
	private void applyThemeColors(int swatchAccent)
	{
		if (swatchAccent == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = swatchAccent;
		}

		// Use theme foreground color as indicator color.
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), themeColor);
		}

		// Update widget foreground colors.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the item is found,
	 * the item is not a live stream, and for a ringtone that the device has telephony. The first
	 * failure shows a long toast and stops. Otherwise the item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An index out of range gives a null item and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Prevent invalid operations.
					if (item.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent in = new Intent(this, SetRingtoneService.class);
					in.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
					in.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					in.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
					startService(in);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the title for the saved state and for the comparisons against no_track.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Selects the row in this list first, so the list records the choice even when no player is
	 * bound. With an item and a player, the list and the index go to the player through a play
	 * intent. When the player is not yet bound, the same intent is used to bind it, and the
	 * connection callback finishes the UI update.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item comes from the adapter, so the adapter must already be set for anything to
		// play.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null; // signal new track must be shown
			// Clearing trackTitleView makes the next syncPlaybackUi pull the new title from the
			// player, because that method sets the title only while the field is null.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
	}

	/**
	 * Lower-cases the activity type, giving "radio_event".
	 */
	private static String analyticsEventName()
	{
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names, and any other value throws
	 * IllegalArgumentException. Every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeStringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:         typeStringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:     typeStringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:            typeStringId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}

	/**
	 * Installs a list built from the playlist path alone as the manager's current playlist, then
	 * asks the manager to fill it from the four resource arrays and save it when done. The reply
	 * is PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until either arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107510.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107510_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio107510/radio_playlist_480849_504518_107510";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the class name, the same id onCreate gives the list it builds from resources.
		builder.id = getClass().getName();
		Radio107510_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio107510_track_files);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio107510_track_titles);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio107510_track_descriptions);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio107510_track_types);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
				"Radio107510_playlist.json");
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its list. It then scrolls to
	 * the row that savePlaybackState stored under listIndex, or to 0 when none was stored. Once a
	 * player is bound, it consumes any pending autoplay request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			// Create adapter.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio107510));
		}
		else
		{
			// Update adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to saved position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). A service that is stopped gets the track whatever it holds. A
				// paused service gets it only when it is paused on another playlist, so a paused
				// session of this playlist is not restarted. Both autoplay flags are cleared
				// either way, so the request is used once.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences file that holds the shuffle and repeat settings.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence is the saved PLAYLIST_MODE name, then this list's mode, then the player's, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// Save current track position.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 comes back when no row is fully visible, as with an empty list, and is stored as 0.
		if (position == -1)
			position = 0;

		// Save position, track, and state.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					// Playback state and current index are stored only when a list exists; the
					// scroll position is stored regardless.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the player and a list exist and the player's list is the same playlist
	 * as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// false, which hides the ringtone entry and blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the options menu exists there is no item to animate, so progressWhenReady records the
	 * request and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		progressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Also drops any deferred spinner request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressWhenReady = false;
	}

	/**
	 * Redraws the title, timer and buttons from the player, but only when it holds this list. The
	 * title is taken from the player only while trackTitleView is null, which is the case after
	 * playTrack and after onStop. While the player is playing, the position updater is posted
	 * after 1000 ms on the time view.
	 */
	private void syncPlaybackUi()
	{
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		// Update now playing text, timer, and progress bar.
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");

			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
		else
			setTimeText("0:00");

		// Update playback buttons.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands this list to the manager as its current playlist and asks it to write
	 * Radio107510_playlist.json; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenvanix.moscow.Radio107510.PlaylistManager.action.SAVE", null,
				this, Radio107510_PlaylistManager.class);
		saveIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107510_playlist.json");
		Radio107510_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) return;

		// Play selected track in selected playlist.
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id, and
	 * onContextItemSelected reads them back that way. Track info and the title header need a
	 * non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null) return;

		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && hasTelephony())
			contextMenu.add(CONTEXT_MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundAllowed)
			contextMenu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			contextMenu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			contextMenu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107510_activity_title);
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

	/**
	 * Asks the shared checker, keyed by "material", whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings screen is handled here. When the grant now holds and a request is
	 * still pending, setRingtoneWithPermission retries it, going on to the storage permission
	 * check; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				// Permission to change settings, retry operation.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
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
	 * Play sends the list's current index, or 0 without a list, with player type 3. Pause and stop
	 * go to the player whatever list it holds. Previous and next control the player only when it
	 * holds this list, and otherwise just move this list's selection. The shuffle indicator
	 * toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play current track.
				if (audioService != null)
				{
					// The player is given this list before the play intent, so play starts from
					// this screen's list even if the player held another.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Send pause request to player.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// Send stop request to player.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					// Send prev track command to player.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Set prev track, update adapter.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					// Send next track command to player.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Advance track, update adapter.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Toggle repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
				// as OFF.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu. An id of -1 goes to the
		// superclass, as does an unknown group. Handled groups return true even when their flag or
		// a null check stops them.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_ITEM_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// The write-settings permission is checked first; setRingtoneWithPermission
					// then checks the storage permission.
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_READ_WRITE_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_READ_WRITE_RINGTONE, index);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
			{
				if (notificationSoundAllowed)
				{
					// Handle setting as notification sound.
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_READ_WRITE_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_READ_WRITE_NOTIFICATION_SOUND, index);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
			{
				if (alarmSoundAllowed)
				{
					// Handle setting as alarm sound.
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_READ_WRITE_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_READ_WRITE_ALARM_SOUND, index);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_SHARE:
			{
				// Share now playing information.
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String textToShare = buildNowPlayingText(audioItem);
							// An item with no title and no URL is shared as listening to the
							// station name.
							if (textToShare.length() == 0)
							{
								textToShare = getString(R.string.listening_to,
										StationNames.getName(this, stationNameId));
							}

							// Create share intent and launch it.
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							startActivity(shareIntent);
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
				break;
			}
			case CONTEXT_MENU_ITEM_TRACK_INFO:
			{
				// Load song metadata.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						gettingTrackInfo = audioItem;
						// Opening the progress dialog triggers onPrepareDialog, which starts the
						// fetch for gettingTrackInfo.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_ITEM_CACHE:
			{
				// Download selected track and play it afterwards.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Build intent to start playing after download.
						int requestId = IdGenerator.next();
						// The play intent carries the row index, player type 3, the playlist id,
						// the manager prefix and, when non-empty, the title. The pending load
						// intent for the playlist file travels inside it.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent action = new Intent("com.fenvanix.moscow.audio.action.PLAY",
								null, this, AudioService.class);
						action.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
						action.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							action.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
						action.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
								Radio107510_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							action.putExtra("com.fenvanix.moscow.extra.TITLE", title);

						// Build intent to load playlist.
						Intent load = Radio107510_PlaylistManager.createLoadIntent(this,
								"Radio107510_playlist.json");
						// Each pending intent gets its own request code from IdGenerator.next.
						action.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), load, 0));

						// Download and play selected track.
						PendingIntent onDownload = PendingIntent.getService(this, requestId, action, 0);
						// A null pending intent shows an error toast, and the item is still
						// reported as handled.
						if (onDownload != null)
						{
							if (audioCacheService != null)
							{
								// With the cache service bound, the download starts directly.
								// Otherwise a DOWNLOAD intent with AUTOPLAY true and the pending
								// play intent starts it.
								audioCacheService.startDownload(audioItem.url, false, true, onDownload);
							}
							else
							{
								// Start service to download track.
								Intent in = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								in.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
								in.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
								in.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", onDownload);
								startService(in);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CONTEXT_MENU_ITEM_DOWNLOAD:
			{
				// Download selected track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							// Start service to download track.
							Intent in = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							in.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							in.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
							startService(in);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			{
				// Cancel download if service is available
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Cancelling needs a bound cache service; without one nothing happens.
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}
			// Both entries play the row the same way, through playTrack.
			case CONTEXT_MENU_ITEM_STREAM_AUDIO_FILE:
			case CONTEXT_MENU_ITEM_PLAY_AUDIO_FILE:
			{
				// Play selected track.
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_ITEM_PAUSE:
			{
				// Pause selected track if it is the one being played.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					// Pause and stop act only on the row that is the current item of the list the
					// player holds; other rows do nothing.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_STOP:
			{
				// Stop selected track if it is the one being played.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_RESET_PROGRESS:
			{
				// Reset progress of downloaded item.
				if (audioService != null && playlist != null)
				{
					boolean changesCurrent = false;
					// If the item belongs to the list now in the player, playback is rewound
					// before its stored progress is reset to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changesCurrent = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changesCurrent = true;
					}

					// The adapter is redrawn only when something was reset. Without a cache
					// service, a row that is not current changes nothing.
					if (changesCurrent)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case CONTEXT_MENU_ITEM_DELETE_CACHED_FILE:
			{
				// Delete cached file.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Without a bound cache service, a DELETE intent starts the service to
							// remove the file.
							audioCacheService.deleteFile(audioItem.url);
						}
						else
						{
							// Start service to delete file.
							Intent in = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							in.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							startService(in);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, and the list view exists
	 * before any playlist is shown. The saved state is restored before the intent is read, because
	 * a restored instance ignores the autoplay extra. The playlist then comes from one of three
	 * paths: a manager request already running, loading the saved file for an expandable list, or
	 * building it here from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		// The receivers registered in onStart use this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Configure toolbar.
		setToolbarTitle(R.string.Radio107510_activity_title);

		// Show player controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize audio player list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so RecyclerView can skip relayout when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get index of selected station.
		if (stationNameId == -1)
			stationNameId = StationNames.getDefaultId(this);

		// Restore UI state.
		boolean trackInfoPending = false;
		// A recreated activity gets back its track info texts and flags. A dialog that was showing
		// marks the track info as pending, which sets the age limit for the cached playlist to 0
		// below.
		if (savedState != null)
		{
			// Restore previous track information, if available.
			showingTrackInfo = savedState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedState.getString(EXTRA_LAST_BAD_HTML);
			gettingTrackInfo = (AudioItem) savedState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			// A fetch that was running when the activity went away also counts as pending track
			// info.
			if (gettingTrackInfo != null) trackInfoPending = true;
			trackInfoTitle = savedState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

			// Restore status text.
			statusText = savedState.getString(EXTRA_STATUS_TEXT);
			// The restored title is shown at once, before the player connects.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedState.getBoolean(EXTRA_PROGRESS_WHEN_READY);
			refreshNeeded = savedState.getBoolean(EXTRA_REFRESH_NEEDED);
			playlistExpandable = savedState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}

		// Get options from extras.
		Intent activityIntent = getIntent();
		boolean fromNotification = false;
		if (activityIntent != null)
		{
			// The autoplay extra counts only on a fresh start, so a recreated activity does not
			// start the track again.
			autoPlayTrack = savedState == null ? activityIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedState == null && !fromNotification;
		// When the manager is already busy, no second request is made; the running one answers
		// through the receiver registered in onStart.
		if (Radio107510_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Compute if playlist needs to be refreshed only if it's first launch.
			if (savedState == null)
			{
				// Expandability is worked out only on a fresh start; a recreated activity keeps
				// the restored flags.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio107510_track_types, R.array.Radio107510_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio107510_PlaylistManager.isExpanding(this))
			{
				// Playlist is being expanded in background thread.
				startRefreshSpinner();
			}
		}
		else
		{
			// Compute if playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107510_track_types, R.array.Radio107510_track_files);

			if (playlistExpandable)
			{
				// Determine maximum age of cached playlist.
				refreshNeeded = true;
				// 86400000 ms is 24 hours. When a track info dialog is showing or pending, the age
				// limit becomes 0.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ?
						86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Built in place from the four resource arrays with the same id, shuffle and
				// repeat settings as the expanded list, then shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio107510/radio_playlist_480849_504518_107510";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Radio107510_track_files, R.array.Radio107510_track_titles,
						R.array.Radio107510_track_descriptions, R.array.Radio107510_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// Control volume rocker.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach ad layout.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Applies the theme's colours until a toolbar swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO inflates a new view and keeps it in trackInfoView for onPrepareDialog, and
	 * both OK and cancel clear showingTrackInfo so the dialog is not restored.
	 * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the task
	 * and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(Radio107510.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true)
						.setView(Radio107510.this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						   {
							   @Override
							   public final void onClick(DialogInterface dialogInterface, int which)
							   {
								   showingTrackInfo = false;
							   }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						   {
							   @Override
							   public final void onCancel(DialogInterface dialogInterface)
							   {
								   showingTrackInfo = false;
							   }
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(Radio107510.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling with no task running neither removes the dialog nor
							// clears gettingTrackInfo.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * When shareMenuVisible is set, the share item is forced into the action bar with its icon.
	 * The refresh item stays only when refreshNeeded, and it is kept in refreshMenuItem so the
	 * spinner can attach to it; a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch with interruption and stops the blinker before dropping the
	 * player reference.
	 */
	@Override
	protected void onDestroy()
	{
		// Delete task.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		if (blinker != null)
			blinker.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The shuffle items leave handled false, so the superclass also sees them; the repeat
		// items count as handled only when a list exists.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// Send stop request to player.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// When the player has a track, the share text is listening_to with its now-playing
			// text, unless that is empty or no_track, followed by the item URL after a space.
			// Otherwise it comes from this list's current item through buildNowPlayingText. Empty
			// text falls back to the station name.
			case R.id.share:
				// Share now playing information.
				String metadataText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						metadataText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (metadataText.length() > 0)
							metadataText += " ";
						metadataText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					metadataText = buildNowPlayingText(audioItem);
				}

				String textToShare = metadataText;
				if (textToShare.length() == 0)
				{
					textToShare = getString(R.string.listening_to,
							StationNames.getName(this, stationNameId));
				}

				// Create share intent and launch it.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);

				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items go to the superclass, and its answer becomes the result.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * DIALOG_TRACK_INFO fills in the title, using track_has_no_title when it is empty, and shows
	 * each of the five sections only when its text is non-empty. DIALOG_GETTING_TRACK_INFO starts
	 * the fetch that fits gettingTrackInfo, or posts an error runnable when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Does nothing unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					// Show or hide artist data.
					View heading = Radio107510.this.trackInfoView.findViewById(R.id.artist_heading);
					View line = Radio107510.this.trackInfoView.findViewById(R.id.artist_line);
					TextView contents = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contents != null)
						{
							contents.setText(trackInfoArtist);
							contents.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contents != null)
							contents.setVisibility(View.GONE);
					}

					// Show or hide album data.
					heading = Radio107510.this.trackInfoView.findViewById(R.id.album_heading);
					line = Radio107510.this.trackInfoView.findViewById(R.id.album_line);
					contents = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contents != null)
						{
							contents.setText(trackInfoAlbum);
							contents.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contents != null)
							contents.setVisibility(View.GONE);
					}

					// Show or hide year data.
					heading = Radio107510.this.trackInfoView.findViewById(R.id.year_heading);
					line = Radio107510.this.trackInfoView.findViewById(R.id.year_line);
					contents = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contents != null)
						{
							contents.setText(trackInfoYear);
							contents.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contents != null)
							contents.setVisibility(View.GONE);
					}

					// Show or hide SHOUTcast data.
					heading = Radio107510.this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = Radio107510.this.trackInfoView.findViewById(R.id.shoutcast_line);
					contents = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contents != null)
						{
							contents.setText(trackInfoShoutcast);
							contents.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contents != null)
							contents.setVisibility(View.GONE);
					}

					// Show or hide description.
					heading = Radio107510.this.trackInfoView.findViewById(R.id.description_heading);
					line = Radio107510.this.trackInfoView.findViewById(R.id.description_line);
					contents = (TextView) Radio107510.this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contents != null)
						{
							contents.setText(trackInfoDescription);
							contents.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) Radio107510.this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the new text is laid
								// out.
								scrollView.post(new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contents != null)
							contents.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (gettingTrackInfo != null)
				{
					AudioItem item = gettingTrackInfo;
					// A live item whose URL passes hasNewBadHtml gets a StreamInfoTask. Otherwise
					// showTrackInfo runs at once with TrackInfo2.empty(), which shows the title
					// only.
					if (item.type.isLive())
					{
						if (hasNewBadHtml(item.url))
						{
							// Get stream metadata.
							gettingTrackInfo = item;
							Radio107510TrackLoadListener listener = new Radio107510TrackLoadListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.url});
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						// Get MP3 metadata.
						gettingTrackInfo = item;
						Radio107510InfoCallback infoListener = new Radio107510InfoCallback(this, item);
						// Items inside the app's assets are opened as a file descriptor under the
						// playlist folder; for example, folder "f" and url "a.mp3" open "f/a.mp3".
						// Other items are read from their URL by a RemoteInfoTask.
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetInfoTask;
							try
							{
								// Get asset file descriptor to item.
								String fileName = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch is abandoned and an
								// empty info dialog is posted for the item.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (uiHandler != null)
									uiHandler.post(new ShowEmptyTrackInfoRunnable(this, item));
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.url});
						}
					}
				}
				else if (uiHandler != null)
				{
					// With no item to fetch, an error runnable is posted instead.
					uiHandler.post(new Radio107510InfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission runs setAsRingtone for the stored index, with the type that
	 * matches the request code; a denial does nothing. The pending pair is cleared afterwards in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_READ_WRITE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_READ_WRITE_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_READ_WRITE_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies only to expandable playlists. If the manager's last recorded status is EXPANDED, the
	 * list is expanded again from the arrays. If it is SAVED, the file is reloaded with the
	 * 24-hour age limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus managerStatus = Radio107510_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (managerStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
	 * is written, and onCreate reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfo);
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

		// Save track information, if available.
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);

		// Save status text.
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player with a START intent for player type 3 unless it is already bound or
	 * binding; BIND_AUTO_CREATE creates the service if needed. Each receiver is created and
	 * registered only when its field is null, and onStop clears those fields, so every start
	 * registers exactly one of each. The UI is then synced in case the player is already
	 * connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Bind audio player and register broadcast receiver to receive notifications from it.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Prepare to receive setting ringtone status reports.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Prepare to receive playlist manager status reports.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107510.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then stops
	 * all player tracking. It cancels the cache task, unbinds, unregisters the three receivers,
	 * stops the blinker and position updates, and clears cached views so the next start looks them
	 * up and shows the title again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Radio107510_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Stop updating and reflecting audio player state.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that is still pending is unbound too, since bindService was already called for
		// it.
		if (serviceBound || serviceBindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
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
		if (blinker != null)
			blinker.stop();
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Because this is null, the next syncPlaybackUi pulls the title from the player again.
		trackTitleView = null;
		seekBar = null;

		// Stop animating refresh operation.
		stopRefreshSpinner();
	}

	/**
	 * A background of -1 means no swatch, and the controls keep their colour. The foreground goes
	 * to applyThemeColors either way, where -1 selects the theme's own colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// Apply toolbar swatch color to player controls, if available.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Context menu group identifiers.
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ITEM_CACHE = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM_AUDIO_FILE = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY_AUDIO_FILE = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE_CACHED_FILE = 19;

	// Identifiers for instance state information.
	private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Managed dialog id used with showDialog, onCreateDialog and onPrepareDialog, kept distinct
	 * from DIALOG_TRACK_INFO below.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String EXTRA_STATUS_TEXT = "StatusText";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// Intent extras.
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	// Permission request identifiers.
	private static final int PERMISSION_REQUEST_READ_WRITE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_READ_WRITE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_READ_WRITE_ALARM_SOUND = 3;
	/**
	 * Kept apart from the codes 1 to 3, which setRingtoneWithPermission and
	 * onRequestPermissionsResult use for the three sound types.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final int DIALOG_TRACK_INFO = 2;
}
