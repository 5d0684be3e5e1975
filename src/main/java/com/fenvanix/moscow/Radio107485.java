/*
 * Runs the screen for one radio playlist. It builds the playlist from resource arrays, or asks
 * Radio107485_PlaylistManager to load, expand and save it, and shows it in a RecyclerView. It
 * binds to AudioService and turns button and row taps into play, pause, stop, previous and next
 * intents. Results come back asynchronously, through ServiceConnection callbacks and through local
 * broadcasts handled by the inner receivers; these replace the playlist field, keep the service's
 * copy in step, and refresh the title, time text and buttons. Shuffle and repeat modes persist in
 * one named preferences file, and the list position persists in the activity's own preferences.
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
 * Listens for clicks on the control buttons, and acts as the row and context-menu listener for
 * PlaylistAdapter. Row callbacks hand over a position, which is used directly as the playlist
 * index.
 */
public class Radio107485 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final boolean defaultEnabled = true;
	/**
	 * A single checker is shared by every instance. isParentReachable queries it with the key
	 * material.
	 */
	private static final ParentChecker parentChecker = new ParentChecker();

	/**
	 * Holds the last primary colour from onToolbarSwatchReady. The same colour is also painted
	 * behind the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Holds the text last put in the track title view. It is saved as StatusText, and it is
	 * compared with the no_track string to decide whether Stopped and text-change broadcasts blank
	 * the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Binding completes after
	 * onStart returns, so control paths check it for null before sending intents.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection. When it is null, downloads and deletes fall back to intents that
	 * start AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a background cache pass is not left running once the
	 * screen is no longer visible.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Content view of dialog 2. It is kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the values shown in the track info dialog. All of them go into the
	 * instance state and come back in onCreate, so the dialog can be rebuilt with the same text
	 * and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching, or null when no fetch is pending. It is saved as
	 * GettingTrackInfo. If it is restored, onCreate treats the info dialog as involved and loads
	 * the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is kept so that cancelling dialog 3 or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose info fetch returned nothing. While it matches, opening
	 * that stream's info again shows empty info at once instead of starting another fetch. It is
	 * saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding through the playlist manager. In that case the
	 * playlist is loaded, saved and refreshed through that service rather than built synchronously
	 * in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that was not opened from the notification. It is cleared once
	 * the first autoplay decision has run with a connected service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the framework asks for a retained instance, and reset in every onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
	 * it. needRefreshAction decides whether the refresh menu item is kept at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up. It is cleared by the OK button and by cancelling.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader pendingDialogTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Values 1, 2 and 3 choose ringtone, notification and alarm in saveAsSound and
	 * onRequestPermissionsResult.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Holds the playlist index of the chosen item, because it is passed as
	 * the first (index) argument of setAsRingtone. -1 means nothing is pending; it is cleared
	 * together with pendingPermRequest.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * -1 means unset, and onCreate then replaces it with StationNames' default. Both share paths
	 * fall back to this station's name when no track text can be built.
	 */
	int stationNameId = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the control icons and texts. applyToolbarColors replaces it with the swatch colour
	 * or the theme colour; toolbarAccentColor is derived from it there.
	 */
	private int toolbarColorValue = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when the
	 * connection arrives. onStart binds only when both are false, so it does not bind again while
	 * a bind is in flight. onStop unbinds when either one is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Context menu switches. An entry is added only while its flag is on, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The next visibility for the time text while paused. It flips on each blink tick.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation, read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on fresh creation. -1
	 * means no request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text for one item, for example title "Song", artist "Band", year "1999" becomes
	 * "Song (Band, 1999)". With no metadata the title alone is used, a shareable item gets " "
	 * plus its url appended, and an item without a title falls back to its url. A non-empty text
	 * is passed through the listening_to format; a null item, or one with no title and no url,
	 * gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// The title branch and the url-only branch both leave titleString empty when nothing
		// usable is present, which makes the final check return an empty string.
		String titleString = "";
		if (item != null)
		{
			String track = item.title;
			if (track != null && track.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					titleString = track + " (";
					if (hasArtist)
					{
						titleString += artist;
						if (hasAlbum)
						{
							titleString += ", " + album;
						}
						if (hasYear)
						{
							titleString += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						titleString += album;
						if (hasYear)
						{
							titleString += ", " + year;
						}
					}
					else if (hasYear)
					{
						titleString += year;
					}
					titleString += ")";
				}
				else
				{
					titleString = track;
				}


				if (item.hasUrl())
				{
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					titleString = item.url;
				}
			}
		}

		return titleString.length() > 0 ? getString(R.string.listening_to, titleString) : "";
	}

	/**
	 * permRequest is 1, 2 or 3 and also serves as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type was asked for. index is the item
	 * index. The pending fields are set first because a permission dialog may finish this flow
	 * later, in a callback.
	 */
	private void saveAsSound(final int permRequest, final int index)
	{
		// The pending pair is stored before any permission check, because both the rationale
		// dialog and the system permission prompt finish in later callbacks that read these
		// fields.
		pendingPermRequest = permRequest;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Android reports that a rationale should be shown after the user has already denied
			// once. The request then goes through a confirmation dialog first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The field is passed rather than the parameter. It still
										// holds the same value, because only the cancel and
										// decline paths reset it.
										ActivityCompat.requestPermissions(
												Radio107485.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining drops the pending pair, so a later permission
										// or settings result does not replay the request.
										pendingPermRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult with permRequest as its request
				// code.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permRequest);
			}
		}
		else
		{
			// Storage access is already granted, so the request is carried out immediately and the
			// pending pair is cleared. Any other permRequest value only clears the pair.
			switch (permRequest)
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

			pendingPermRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Radio107485_PlaylistManager to load the saved playlist file, passing maxAge in
	 * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107485.PlaylistManager.action.LOAD",
				null, this, Radio107485_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107485_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. When the stream
	 * reports a song title, it is placed after a blank line. For example, item title Radio with
	 * song Tune gives Radio, an empty line, then Tune. Artist, album and year are always blanked
	 * here, and the scroll offset resets to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastString = "";

					// The empty marker is compared by reference, so only the object returned by
					// TrackInfo2.empty() counts as having no info.
					if (info != null && info != TrackInfo2.empty())
					{
						String separator = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0)
								? item.title + separator + separator + info.getSongTitle() : item.title;

						// A status of 0 shows the offline text; any other value shows online.
						String onlineString = getString((info.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);

						shoutcastString = onlineString + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

						shoutcastString += separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners);

						shoutcastString += separator +
								getString(R.string.metadata_max_listeners, info.maxListeners);

						shoutcastString += separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from the fields assigned just above.
					showDialog(2);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode both to the local playlist and to the service's playlist, which may be
	 * separate objects. It then saves the mode name as PLAYLIST_MODE so getPlaylistMode can
	 * restore it. A non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Repeat mode goes to the service through audioService.setRepeatMode rather than through its
	 * playlist field. It is also set on the local playlist and saved as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * the dialog by cancelling goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only while playing and while the service holds this screen's playlist;
	 * otherwise play is shown. The buttons are looked up lazily because they live in the controls
	 * inflated from the ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlayingThis = playing && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingThis)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingThis)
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
	 * The BlinkTimer runs this while paused, alternating the time text between visible and
	 * invisible. Because the last tick may have hidden the view, every place that stops the timer
	 * sets it back to VISIBLE.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position once a second. Each run reschedules itself only while the service
	 * reports playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
	 * When there is no seek bar, the chain is carried on the time view instead.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						setTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns true for a non-null url that differs from the last failed live url. A null url never
	 * counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Returns false without a cache service or with a null or empty name. Otherwise it checks for
	 * a file at the path the cache service builds from the name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Resolves the service from the binder, refreshes the now-playing views, and restarts the
		// blink when this playlist is paused. If the service already holds a non-empty playlist
		// that isSameAs this one, the activity adopts the service's object so both edit the same
		// instance. A service with no playlist or an empty one receives this one instead. A
		// different non-empty playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkRunnable != null)
						{
							blinkRunnable.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSameAs(svcPlaylist))
					{
						playlist = svcPlaylist;

						// The player type 3 is set here, as in every other place this screen hands
						// the service a playlist, and auto start is turned off.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit AutoPlayTrack from the launch intent wins over the fresh-start
				// autoplay of track 0. Both flags are cleared so a later reconnect does not start
				// playback again. As in refreshPlaylistAdapter, a track that is playing or paused
				// on this playlist is not interrupted.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canStart)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared. audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect, selects the cache file audio_cache.dat and merges the records from
		// Radio107485_cache.dat into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107485_cache.dat");
		}

		// Clears the bound flag and the pending dialog task. audioCacheService itself keeps its
		// reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingDialogTask = null;
		}
	};

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * playback state name and current index, in this activity's private preferences.
	 * refreshPlaylistAdapter later scrolls back to listIndex. Nothing is written without a layout
	 * manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Request 50 returns from the system write-settings screen opened by requestWriteSettings. If
	 * the permission is now held and a sound request is still pending, the flow resumes at
	 * saveAsSound, which next checks storage access. Otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermRequest != -1 && pendingTrackIndex != -1)
					{
						saveAsSound(pendingPermRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service before starting it, so TRACK_INDEX refers to this
	 * list. Index 0 is sent when no playlist exists yet.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			Intent intent;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
					intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, the service moves. Otherwise only the
				// local selection moves and the list redraws; no playback starts.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Every mode other than SEQUENTIAL counts as on, so a tap from SHUFFLE or any
				// other mode sets SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String message = getString(R.string.audio_shuffle_is_on);
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, message);
				}
				else
				{
					String message = getString(R.string.audio_shuffle_is_off);
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, message);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(mode, message);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, message);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(mode, message);
						break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107485_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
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
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Lower-cases Radio_event, giving radio_event.
	 */
	private static String getEventName()
	{
		String eventName = "Radio" + "_event";
		eventName = eventName.toLowerCase();
		return eventName;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not live,
	 * and, for ringtones only, a device with telephony. Each failure shows a toast, naming the
	 * sound type where it applies. Only after all checks pass is SetRingtoneService started with
	 * the item, the playlist folder and the type. Its outcome returns as RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAsRingtone(final int index, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the method returns true there.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system screen for this
	 * package's write-settings permission with request code 50, and onActivityResult handles the
	 * answer. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettings(final int permRequest, final int index)
	{
		pendingPermRequest = permRequest;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvanix.moscow"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107485_activity_title);

		// The radio control bar is inflated into the music_controls stub. If inflation yields no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsContent = stub.inflate();
			if (controlsContent == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A value already set is kept; only -1 takes the default station.
		if (stationNameId == -1)
		{
			stationNameId = StationNames.getDefaultId(this);
		}

		// savedShowInfo becomes true when the info dialog was showing or a fetch was in progress.
		// Either case makes the load below use max age 0 instead of one day.
		boolean savedShowInfo = false;
		if (state != null)
		{
			savedShowInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowInfo;

			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				savedShowInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			if (state == null)
			{
				// Read only on a fresh start, so a recreated activity does not replay the launch
				// request.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Opening from the notification never autoplays, and neither does recreation from saved
		// state.
		autoPlayOnStart = (state == null && !fromNotification);

		// With the manager idle, an expandable playlist is loaded through it with a max age of
		// 86,400,000 ms (one day), or 0 when the info dialog is involved. Otherwise the playlist
		// is built synchronously from the four track resource arrays and shown at once.
		if (!Radio107485_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107485_track_types,
					R.array.Radio107485_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !savedShowInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107485/radio_playlist_480849_504518_107485";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio107485_track_files,
						R.array.Radio107485_track_titles,
						R.array.Radio107485_track_descriptions,
						R.array.Radio107485_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A load or expand is already running. This instance waits for its broadcast, and
			// while expanding it shows the refresh spinner.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio107485_track_types,
						R.array.Radio107485_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107485_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the control colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the managed dialogs: 2 is the info box around trackInfoView, and 3 is an
	 * indeterminate progress dialog. onPrepareDialog fills dialog 2 and starts the fetch for
	 * dialog 3 each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder.setCancelable(true).setView(trackInfoView)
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
				break;

			case 3: // progress while the track info is fetched
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog cancels a running fetch, forgets the item and
				// removes the dialog. Without a running task it does nothing.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share action is forced into the toolbar with its icon, or removed when sharing is off.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * starts now that the item exists. Otherwise refreshMenuItem is null, so showRefreshItem can
	 * only record requests.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Prefers the saved PLAYLIST_MODE name, then the playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before the playlist is replaced, so the rebuilt
				// list can scroll back. The spinner runs until PLAYLIST_EXPANDED or an expanding
				// error arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				// With a track in the service, the text is its now-playing text, unless that
				// equals no_track, followed by the current item's url. Otherwise the local current
				// item is formatted by buildNowPlayingText. An empty result falls back to
				// listening to the station name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += trackItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}

				if (shareText.length() == 0)
				{
					String stationName = StationNames.getName(this, stationNameId);
					shareText = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String message = null;
				setShuffleMode(mode, message);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = null;
				setShuffleMode(mode, message);
				break;
			}

			case R.id.repeat_mode_off:
				// Repeat items act only when a playlist exists, and count as handled only then.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					String message = null;
					setRepeatMode(mode, message);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					String message = null;
					setRepeatMode(mode, message);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					String message = null;
					setRepeatMode(mode, message);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry uses its group id for the action and the playlist index as its item id;
		// onContextItemSelected reads the index back with getItemId. An invalid index adds
		// nothing. The track info entry needs a real item, and the ringtone entry needs telephony.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

		AudioItem item = playlist.getItem(itemIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneAvailable())
		{
			menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled)
		{
			menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled)
		{
			menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no playlist index, so the item goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId())
		{
			// Sound groups go through saveAsSound when settings can be written, and otherwise
			// through the write-settings request first. A disabled sound type still returns true,
			// so the selection is consumed without effect.
			case 1: // Set as Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSound(1, index);
					}
					else
					{
						requestWriteSettings(1, index);
					}
				}
				return true;

			case 2: // Set as Notification Sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSound(2, index);
					}
					else
					{
						requestWriteSettings(2, index);
					}
				}
				return true;

			case 3: // Set as Alarm Sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSound(3, index);
					}
					else
					{
						requestWriteSettings(3, index);
					}
				}
				return true;

			case 4: // Share
				// Shares the item's own text, falling back to the station name. A missing item or
				// playlist shows an error toast instead.
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String itemText = buildNowPlayingText(audioItem);
							if (itemText.length() == 0)
							{
								String stationName = StationNames.getName(this, stationNameId);
								itemText = getString(R.string.listening_to, stationName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			case 6: // Track info
				// Setting pendingTrackItem before showDialog(3) matters, because onPrepareDialog
				// for dialog 3 reads it to start the fetch.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Builds a play PendingIntent that the cache service fires once the download
			// completes. Fresh request codes from IdGenerator.next keep PendingIntents
			// for different tracks distinct, because extras alone do not make two PendingIntents
			// different.
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String suggestedTitle = audioItem.title;

						Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
								Radio107485_PlaylistManager.getActionPrefix());

						if (suggestedTitle != null && !suggestedTitle.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", suggestedTitle);
						}

						Intent loadIntent = Radio107485_PlaylistManager.createLoadIntent(this,
								"Radio107485_playlist.json");
						// A second PendingIntent, for loading Radio107485_playlist.json, is
						// attached to the play intent under PLAYLIST_LOAD_INTENT. It takes its own
						// request code.
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);

						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD intent carrying AUTOPLAY and the play
							// PendingIntent starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case 12: // Download Only
				// Uses the same routing as the download-and-play group, but with AUTOPLAY false
				// and no play intent.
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
							Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case 13: // Cancel Download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				return true;

			case 14:
			case 15: // Play
				// Play breaks out of the switch to the analytics calls below. Each other handled
				// group returns directly.
				playTrack(index);
				break;

			case 16: // Pause
				// Pause and stop act only on the track the service is currently on, and only when
				// the service holds this playlist.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case 17: // Stop
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			case 18: // Reset
				// Reset zeroes the stored progress for the item's url. For the service's current
				// track it also rewinds the player. The list redraws only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19: // Delete
				// Deleting goes to the bound cache service, or to a DELETE intent when the service
				// is not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll and playback position every time the screen leaves the foreground.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section of the info box shows its heading, separator line and text
				// together, or hides all three when the value is null or empty. A missing title
				// shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							titleText.setText(trackInfoTitle);
						}
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistSep = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0))
					{
						if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
						if (artistSep != null) artistSep.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null) artistLabel.setVisibility(View.GONE);
						if (artistSep != null) artistSep.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumSep = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0))
					{
						if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
						if (albumSep != null) albumSep.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null) albumLabel.setVisibility(View.GONE);
						if (albumSep != null) albumSep.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearSep = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (!(trackInfoYear == null || trackInfoYear.length() <= 0))
					{
						if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
						if (yearSep != null) yearSep.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null) yearLabel.setVisibility(View.GONE);
						if (yearSep != null) yearSep.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0))
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
						if (shoutcastSep != null) shoutcastSep.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
						if (shoutcastSep != null) shoutcastSep.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSep = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0))
					{
						if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
						if (descriptionSep != null) descriptionSep.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
						if (descriptionSep != null) descriptionSep.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Starts the fetch for pendingTrackItem. Live streams use StreamInfoTask unless
				// the url already failed, in which case empty info shows at once. Other items use
				// AssetInfoTask on the asset's file descriptor, or RemoteInfoTask on the url.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLive())
					{
						if (isNewBadHtml(item.url))
						{
							pendingTrackItem = item;

							StreamInfoTask.ResultListener callback =
									new StreamInfoTask.ResultListener()
									{
										public void onResult(final TrackInfo2 result)
										{
											trackInfoTask = null;
											pendingTrackItem = null;

											if (handler != null)
											{
												final String url = item.url;
												handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														removeDialog(3);

														// A non-empty result clears the failure marker. An
														// empty or null one records this url, so the next
														// request for it skips the fetch.
														if (result != null && result != TrackInfo2.empty())
														{
															lastBadHtml = null;
														}
														else
														{
															lastBadHtml = url;
														}
														showTrackInfo(item, result);
													}
												});
											}
										}
									};
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.url);
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackItem = item;

						InfoCallback callback =
								new InfoCallback()
								{
									public void onTrackInfo(final TrackInfo result)
									{
										trackInfoTask = null;
										pendingTrackItem = null;

										if (handler != null)
										{
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);

													// Real metadata goes to Radio107485InfoCallback. A
													// null result shows the dialog with the title only.
													if (result != null)
													{
														new Radio107485InfoCallback(Radio107485.this, item).onTrackInfo(result);
													}
													else
													{
														showTrackInfo(item, TrackInfo2.empty());
													}
												}
											});
										}
									}
								};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try
							{
								String assetName = item.url;

								// Asset names are relative to the playlist folder. For example,
								// folder music and url a.mp3 give music/a.mp3. A null or empty
								// folder leaves the name unchanged.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}

								assetInfoTask.execute(getAssets().openFd(assetName));
							}
							catch (IOException e)
							{
								// When openFd fails, for example on a missing asset, the fetch
								// state is cleared, the progress dialog closes, and empty info is
								// shown.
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
											removeDialog(3);
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.url);
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so the progress dialog is
					// removed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Request codes 1 to 3 come from saveAsSound and map to ringtone, notification and alarm. A
	 * denial, or an empty result array as Android delivers for an interrupted request, does
	 * nothing. The pending pair is cleared in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					switch (requestCode)
					{
						case 1:
							setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Applies only to expandable playlists. A manager status of EXPANDED expands the playlist
		// again, and SAVED reloads it with a one-day max age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107485_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the keys that onCreate reads back. The info dialog's scroll offset is stored only
		// while the dialog is showing; otherwise no offset is written, and onCreate restores 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service unless a bind exists or is in flight, then registers the three
		// local receivers. Each receiver field is nulled in onStop, so the receivers are
		// registered again on every start. The final refresh does nothing while audioService is
		// null.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.moscow.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding. After
		// that, the sync task is cancelled, the service is unbound and the receivers are
		// unregistered, undoing what onStart set up.
		super.onStop();

		if (playlistExpandable && !Radio107485_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and the progress updates stop here; onServiceConnected and updateNowPlaying
		// start them again.
		if (blinkRunnable != null && timeCurrentView != null)
		{
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Dropping these view references makes the next updateNowPlaying rewrite the title, and
		// makes later lookups fetch the views again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A primaryColor of -1 means no colour; any other value is stored and also colours the
	 * controls bar. The second colour goes on to applyToolbarColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int color)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout controlsContent = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContent != null)
			{
				controlsContent.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(color);
	}

	/**
	 * With color -1, the control colour comes from the toolbar theme attribute when one exists;
	 * without that theme the previous toolbarColorValue stays. The accent colour derives from the
	 * theme, with the control colour as its fallback. The play, pause and stop icons are tinted
	 * with SRC_IN, and the title and time texts are recoloured.
	 */
	private void applyToolbarColors(int color)
	{
		int theme = 0;

		if (color == -1)
		{
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, theme));
				toolbarColorValue = color;
			}
		}
		else
		{
			toolbarColorValue = color;
		}

		toolbarAccentColor = toolbarColorValue;

		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, theme), toolbarColorValue);
		}

		ImageView buttonIcon = (ImageView) findViewById(R.id.play);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.pause);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarColorValue);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarColorValue);
		}

		buttonIcon = (ImageView) findViewById(R.id.stop);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view. Before the menu exists, it
	 * only records the request in startProgressWhenReady.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and cancels any deferred spinner request.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the view up lazily; while it is missing, the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so the text still reaches the
	 * instance state.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Acts only when the service is on this playlist. The title is rewritten only when
	 * trackTitleView is null, which happens after onStop or playTrack dropped it; broadcasts keep
	 * it current afterwards. The progress chain is restarted with removeCallbacks first, so
	 * repeated calls do not stack chains on the time view.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play a certain track.
	 *
	 * @param index Track index to play
	 */

	private void playTrack(int index)
	{
		// The playlist's current index is set before the service receives the playlist, so the
		// service sees the selection. The item is looked up through the adapter, so nothing plays
		// until the adapter exists. When the service is not bound yet, the play intent is also
		// used to bind.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the view makes updateNowPlaying, now or after binding, write the new
				// track's title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	private void refreshPlaylistAdapter()
	{
		// Creates the adapter on first use and afterwards swaps in the current playlist, then
		// scrolls back to the saved listIndex. With a connected service, it applies the same
		// autoplay rule as onServiceConnected. For example, with the service paused on this
		// playlist and AutoPlayTrack 3, playback is left alone but the request is still cleared.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107485));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than in the
	 * intent, so it is set before startService. Only the file name goes in the extras.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107485.PlaylistManager.action.SAVE",
				null, this, Radio107485_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107485_playlist.json");
		Radio107485_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist without resources, using this screen's path, id, saved shuffle mode and
	 * repeat OFF, and passes the track resource ids as extras. The manager expands it and, because
	 * of SAVE_AFTER_EXPANDING, saves it; completion arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107485.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio107485_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107485/radio_playlist_480849_504518_107485";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio107485_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107485_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107485_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107485_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107485_track_types);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107485_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Returns true when the service holds a playlist that isSameAs this one. It does not check
	 * whether anything is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the list position and track index
	 * use getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reuses one Toast, replacing its text, so quick mode toggles show the latest message. Null or
	 * empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the track
	 * the service is currently on selected.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match the current one, the new playlist
				// must still be the same list by isSameAs. Otherwise the method returns, and the
				// service keeps its own playlist.
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service is on. Otherwise that item is searched in the new playlist,
					// first as an item and then by url. For example, service index -1 with the
					// playing item at position 2 of the new list gives 2.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is invalid in the new playlist leaves its selection unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk in the background, and
	 * reports whether any record changed; onPostExecute then redraws the list. doInBackground
	 * dereferences the activity field, so the field has to be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio107485 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When the cache is unavailable, every file check fails, so available records get
				// marked unavailable.
				boolean cacheEnabled = CachePolicy.isCacheAvailable();
				boolean cacheQueue = CachePolicy.isDownloadAllowed();

				boolean playlistMatches = false;
				if (activity.audioService != null)
				{
					playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int t = 0; t < size && !isCancelled(); t++)
					{
						AudioItem item = activity.playlist.getItem(t);
						if (item == null) continue;

						String url = item.url;
						CacheItem.CacheState itemState;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// An available record whose file is gone is marked unavailable. A
						// DOWNLOADED record becomes available again when its file exists, and is
						// reset to NONE when it does not.
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.available)
							{
								boolean foundFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!foundFile)
								{
									activity.audioCacheService.setAvailable(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean foundFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (foundFile)
								{
									activity.audioCacheService.setAvailable(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							itemState = cacheItem.state;

							// Queued items are downloaded when policy allows it. PLAYING or
							// STREAMING marks left on anything other than the service's current
							// track on this playlist are reset to STOPPED.
							if (cacheQueue && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.download(item.url);
								}
							}
							else if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING)
							{
								if (!playlistMatches || !isCurrentItem)
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if (playlistMatches && isCurrentItem)
						{
							// Playing and streaming gives STREAMING, playing alone gives PLAYING,
							// and paused gives PAUSED. Any other state gives null and leaves the
							// record as it is.
							CacheItem.CacheState newState =
									activity.audioService.isPlaying() ?
											activity.audioService.isStreaming() ?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING :
											(activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
							if (newState != null)
							{
								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run. Records already
					// consistent are skipped with continue, so they do not set changed.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.url;
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.available)
							{
								boolean foundFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (foundFile)
								{
									continue;
								}
								activity.audioCacheService.setAvailable(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								boolean foundFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (foundFile)
								{
									activity.audioCacheService.setAvailable(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// A cancelled pass skips the redraw even if records changed.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Receives RINGTONE_SET and ERROR from the ringtone service; neither branch takes any action.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// wasPlayingThis is taken before the playlist field is replaced, since afterwards
				// the comparison would run against the new list. A service with no playlist also
				// counts.
				boolean wasPlayingThis = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				// A loaded playlist always starts with repeat OFF and the saved shuffle mode
				// before it is handed to the service and saved again.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist returnedPlaylist = Radio107485_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null)
				{
					playlist = returnedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					if (wasPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkRunnable != null)
								{
									blinkRunnable.start();
								}
							}
						}
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from resources by expansion.
				expandPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingThis = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist returnedPlaylist = Radio107485_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null)
				{
					playlist = returnedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistAdapter();

					if (wasPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.Radio107485.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so playback of a
			// different playlist does not touch these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			else if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing already shows pause and resets the seek bar and time to zero
					// before any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkRunnable != null && timeCurrentView != null)
						{
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && timeCurrentView != null)
						{
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows play and starts the blink; onStop or a later Playing, Preparing
					// or Stopped state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null)
						{
							blinkRunnable.start();
						}
						break;

					case Stopped:
						// The seek bar is looked up here if needed. The title is blanked unless it
						// already shows no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkRunnable != null && timeCurrentView != null)
						{
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
				}

				// The list redraws after every state broadcast, so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions update the seek bar when present and always the time text; a missing
				// extra reads as 0.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While stopped, new text is blanked unless the title
				// currently shows no_track, which matches the Stopped handling above.
				String newText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");

				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					newText = "";
				}

				setTitleText(newText);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a null message leaves it unchanged.
				String msg = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTitleText(msg);
				}
			}
		}
	}

	/**
	 * Takes no action for any broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
