/*
 * Drives one radio playlist screen. It builds or fetches the playlist, shows it in a RecyclerView,
 * and forwards play, pause, stop, skip and cache actions to AudioService and AudioCacheService,
 * mostly as intents passed to startService. When the bundled track list is expandable, onCreate
 * and onRestart send load or expand requests to Radio107507_PlaylistManager, and
 * PlaylistManagerReceiver adopts the playlist published through getCurrentPlaylist, hands it to
 * the audio service and refreshes the list. onStart binds AudioService and registers the local
 * broadcast receivers, and onStop undoes both, so service broadcasts reach this activity only
 * between those two calls. The playlist, audioService and the track-info fields are shared by the
 * click handlers, receivers, dialogs and the background CacheSyncTask, while the ringtone
 * permission steps carry their request in pendingPermissionCode and pendingItemPosition.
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

import com.fenvanix.moscow.AudioService.PlaybackState;
import com.fenvanix.moscow.Playlist.AdvanceReason;
import com.fenvanix.moscow.Playlist.PlaylistSource;
import com.fenvanix.moscow.Playlist.RepeatMode;
import com.fenvanix.moscow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Is its own listener for the control buttons, for row clicks from PlaylistAdapter and for the
 * per-row context menu, so those callbacks all read and change the same playlist and service
 * fields below.
 */
public class Radio107507 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultId; the two share paths use it
	 * to name the station when no track text is available.
	 */
	int stationNameId = -1;
	/**
	 * Null until onServiceConnected runs and cleared again in onDestroy, so every use outside the
	 * connection callback checks it first.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;
	/**
	 * serviceBound is set once the connection callback arrives; serviceStarting is set as soon as
	 * bindService is requested, so onStart does not bind a second time while a bind is pending.
	 * onStop unbinds if either is set and then clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colours keep these starting values only until applyThemeColors replaces them from the
	 * toolbar theme or from the swatch callback.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private Playlist playlist;
	/**
	 * These four flags decide both whether onCreateItemContextMenu adds the ringtone,
	 * notification, alarm and share entries and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Flips currentTimeView between visible and invisible on each tick while playback of this
	 * playlist is paused; textBlinkVisible holds the visibility the next tick will apply.
	 */
	private BlinkTimer blinker;
	private boolean textBlinkVisible = false;
	/**
	 * When true, the share item is pinned to the toolbar with its icon; when false,
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * runnables posted from task callbacks update dialogs and views on that thread.
	 */
	final private android.os.Handler handler = new android.os.Handler();
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared when the cache service disconnects, so nothing keeps a loader that belongs to a dead
	 * connection.
	 */
	private CacheLoader pendingLoader;
	/**
	 * Cancelled and dropped in onStop so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	private int lastRotation = -1;
	private static boolean enabled = true;
	private View trackInfoView;
	/**
	 * The track* fields hold exactly what dialog 2 shows; they are written by showTrackInfo, read
	 * by onPrepareDialog and carried through onSaveInstanceState so a recreated activity can
	 * redraw the same dialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	/**
	 * Set while dialog 3 fetches information for this item; a non-null value saved in the bundle
	 * makes onCreate treat the launch as a track-info restore.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL for which stream info is not fetched again: isDifferentFromLastBad compares against it
	 * and dialog 3 then shows empty info straight away. It is saved in the bundle under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio107507_PlaylistManager rather than straight from the
	 * bundled arrays; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * shouldAutoPlay is true only on a fresh launch that did not come from the notification;
	 * autoPlayTrack is the row named by the launching intent, or -1. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service consumes them.
	 */
	private boolean shouldAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * Set when the activity is kept across a configuration change and cleared in onPause.
	 */
	private boolean configurationRetained;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh spinner that was requested before the menu existed, so
	 * onCreateOptionsMenu can show it; needRefresh decides whether the refresh item stays in the
	 * menu at all. Both survive recreation through the bundle.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;
	/**
	 * Request code 1, 2 or 3 for ringtone, notification or alarm and the row it applies to, held
	 * across the asynchronous permission steps; -1 means no request is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemPosition = -1;

	/**
	 * Only builds the two service connections and the blink timer here; views and services are not
	 * available until onCreate and the bind callbacks.
	 */
	public Radio107507() {
		audioService = null;
		serviceBound = false;
		serviceStarting = false;
		gettingTrackInfoItem = null;
		cacheBound = false;
		trackInfoTask = null;
		lastBadHtml = null;
		showingTrackInfo = false;

		audioConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is cast to ServiceBinder and the service taken from its serviceRef;
				// the later steps check audioService for null before using it.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;

				// The UI is brought in line with what the service is already doing before any
				// playlist is swapped or autoplay starts.
				updateNowPlayingUi();

				// Resumes the time blink when the service is paused on this very playlist, since
				// the Paused broadcast may have been sent before this activity registered its
				// receiver.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
						PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}

				// If the service already holds a non-empty playlist equal to ours, its instance is
				// adopted so the current index and playback state come from the service; if it
				// holds none or an empty one, ours is handed over. A different non-empty service
				// playlist is left untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;

							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter =
									(PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// An explicit track from the launching intent takes precedence over track 0.
					// Both flags are cleared so autoplay happens only once. Without a playlist
					// yet, refreshList does this step later. As there, a track starts only when the
					// service is stopped, or paused on another playlist.
					boolean mayPlay = audioService.isStopped() ||
							audioService.isPaused() && !playlist.isSameAs(servicePlaylist);

					// Both autoplay flags are cleared after this step whether or not playback
					// began, so a later reconnect never replays.
					if (autoPlayTrack >= 0) {
						if (mayPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						shouldAutoPlay = false;
					} else if (shouldAutoPlay) {
						if (mayPlay) {
							playTrack(0);
						}
						shouldAutoPlay = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the bound flag is cleared; audioService keeps its reference until
				// onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// On connect, audio_cache.dat is selected as the working cache file before
				// Radio107507_cache.dat is merged in, so the merge happens after the selection.
				audioCacheService =
						(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Radio107507_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Dropping pendingLoader here keeps it tied to a live connection.
				cacheBound = false;
				pendingLoader = null;
			}
		};

		// Example: textBlinkVisible starts false, so the first tick hides the time, the next shows
		// it, and so on until blinker.stop.
		blinker = new BlinkTimer(new Runnable() {

			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(textBlinkVisible ? TextView.VISIBLE :
							TextView.INVISIBLE);
					textBlinkVisible = !textBlinkVisible;
				}
			}
		});
	}

	/**
	 * Lowercases the joined text, so the result is radio_event.
	 */
	static private String getAnalyticsEventName() {
		return ("Radio" + "_event").toLowerCase();
	}

	/**
	 * Builds the share text, wrapped in listening_to. Examples: title "T", artist "A", year "Y"
	 * gives "T (A, Y)"; with no artist, album or year just "T". An item without a title gives its
	 * URL. Empty text, as for a null item, is returned as is, without listening_to.
	 */
	private String describeItem(AudioItem item) {
		String itemString = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					String trackString = title + " (";

					// With an artist, album and year follow it comma-separated, as in "T (A, B,
					// Y)"; without an artist, title "T", album "B" and year "Y" give "T (B, Y)",
					// and a year alone gives "T (Y)".
					if (haveArtist) {
						trackString += artist;

						if (haveAlbum) {
							trackString += ", " + album;
						}

						if (haveYear) {
							trackString += ", " + year;
						}
					} else {
						if (haveAlbum) {
							trackString += album;

							if (haveYear) {
								trackString += ", " + year;
							}
						} else {
							if (haveYear) {
								trackString += year;
							}
						}
					}

					itemString = trackString + ")";
				} else {
					itemString = title;
				}

				// A URL is appended after a space, so title "T" and URL "U" give "T U".
				if (item.hasUrl()) {
					if (itemString.length() > 0) {
						itemString += " ";
					}

					itemString += item.url;
				}
			} else {
				String url = item.url;

				if (url != null && url.length() > 0) {
					itemString = item.url;
				}
			}
		}

		return itemString.length() > 0 ?
				getString(R.string.listening_to, itemString) : "";
	}

	/**
	 * The pending code and row are stored first because the rationale dialog and the permission
	 * request both finish later, in the dialog listener or in onRequestPermissionsResult. When the
	 * storage permission is already granted, the ringtone is set at once and the pending values
	 * are cleared.
	 */
	private void setRingtoneWithPermission(int permissionCode, int position) {
		pendingPermissionCode = permissionCode;
		pendingItemPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale should be shown, the user confirms first; OK
				// requests the permission with the pending code as request code, so
				// onRequestPermissionsResult can tell ringtone, notification and alarm apart.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionCode = -1;
										pendingItemPosition = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio107507.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;

									// Any button other than OK and Cancel is treated as a refusal.
									default:
										pendingPermissionCode = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// only clears the pending request.
			switch (permissionCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is a
	 * valid index and that the item is not a live stream. Ringtones also need telephony, while
	 * notification and alarm sounds do not. Each failing check ends with its own toast; when all
	 * pass, the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) :
						null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.fenvanix.moscow" +
								".SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.moscow" +
								".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.moscow" +
								".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);

					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// True unless the device reports that it has no phone radio.
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText keeps the last text shown so it can be saved in the bundle and compared against
	 * no_track in the Stopped case; the view is looked up lazily because onStop and playTrack
	 * reset it to null.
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
	 * Precedence: the mode saved under PLAYLIST_MODE, then the playlist's own mode, then the
	 * service's, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		String savedMode = preferences != null ?
				preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ?
				ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the
	 * activity-private preferences that savePlaybackState uses.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves the first completely visible row, or 0 when no row is fully visible (-1), so
	 * refreshList can scroll back to it. When a playlist exists, its playback state name and
	 * current index are stored as well. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			// Save list index.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name()
						);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog 2 shows the gathered track information and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running info task
	 * and removes the dialog so it is built fresh next time.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int
									which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new
						DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						}
				);
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs before every showDialog. For dialog 2 it fills the views from the track* fields; for
	 * dialog 3 it starts the fetch, which is how a restored gettingTrackInfoItem resumes its
	 * request after recreation.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(
						R.id.title_text);

				if (titleText != null) {
					String title =
							trackTitle != null && trackTitle.length() > 0 ?
									trackTitle :
									getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeadingView =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id
						.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R
						.id.artist_text);

				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only when the value is non-empty; otherwise all three are GONE
				// so no empty heading remains.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(TextView.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(TextView.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(TextView.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(TextView.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(TextView.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id
						.album_heading);
				View albumLineView =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(TextView.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(TextView.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(TextView.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(TextView.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(TextView.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id
						.year_heading);
				View yearLineView =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(TextView.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(TextView.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(TextView.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(TextView.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(TextView.GONE);
					}
				}

				View shoutcastHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id
						.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(TextView.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(TextView.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(TextView.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(TextView.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(TextView.GONE);
					}
				}

				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id
								.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(TextView.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(TextView.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(TextView.VISIBLE);

						final View scrollView =
								trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The restored scroll offset is applied in a posted runnable so it
							// runs after the new text has been laid out; scrolling earlier would
							// be clamped against the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									((ScrollView) scrollView).scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(TextView.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(TextView.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(TextView.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (gettingTrackInfoItem != null) {
				AudioItem item = gettingTrackInfoItem;

				// For live streams, a URL equal to lastBadHtml, or a null URL, skips the network
				// fetch and shows the dialog with TrackInfo2.empty().
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.url)) {
						gettingTrackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new
								Radio107507TrackLoadListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.url);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = item;

					Radio107507InfoCallback listener = new Radio107507InfoCallback(this, item);

					// Asset items open folder/url from the APK assets, with the folder prefix only
					// when the playlist has a non-empty folder. An IOException clears the task
					// state and posts an empty-info runnable instead.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String path = item.url;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);

							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Radio107507EmptyInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read from their URL
						// by RemoteInfoTask.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.url);
					}
				}
			} else if (handler != null) {
				// Without an item, dialog 3 is answered with a posted Radio107507InfoErrorRunnable.
				handler.post(new Radio107507InfoErrorRunnable(this));
			}
		}
	}

	/**
	 * False for a null URL, so such a stream is never fetched.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Task state is cleared at once, and the dialog work is posted to the main-thread handler.
	 * Example: song title "S" for item title "T" gives trackTitle "T", two line breaks, "S".
	 * Non-empty info also builds the shoutcast block: online or offline from a non-zero status,
	 * then current and unique listeners, peak, max and bitrate, one per line. An info equal to
	 * TrackInfo2.empty() leaves it blank.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before dialog 2 is shown, so the two never
					// stay on screen together.
					removeDialog(3);

					String shoutcast = "";

					if (info != null && info != TrackInfo2.empty()) {
						String br = System.getProperty("line.separator");
						trackTitle = info.getSongTitle().length() > 0 ?
								item.title + br + br +
										info.getSongTitle() :
								item.title;
						String status = getString((info.status != 0)
								 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast = status + br;
						shoutcast += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + br;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info
						.peakListeners) + br;
						shoutcast += getString(R.string.metadata_max_listeners,
								info
						.maxListeners) + br;
						shoutcast += getString(R.string.metadata_bitrate,
								info
						.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * False without a cache service or with an empty name; otherwise checks for the file at the
	 * path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then continues the pending ringtone request. Cancel, other buttons and
	 * dismissal clear the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int
			position) {
		pendingPermissionCode = permissionCode;
		pendingItemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingItemPosition = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com" +
										".fenvanix.moscow"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingPermissionCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemPosition = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 there is no per-app write-settings grant to check, so writing is taken as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The same listener serves OK and Cancel; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface
			.OnClickListener
			listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create
				().show();
	}

	/**
	 * For request code 50, a granted write-settings permission resumes the stored ringtone request
	 * through the storage-permission step; a refusal clears it. If the permission is granted but
	 * nothing is pending, nothing happens.
	 */
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingItemPosition !=
							-1) {
						setRingtoneWithPermission(pendingPermissionCode,
								pendingItemPosition);
					}
				} else {
					pendingPermissionCode = -1;
					pendingItemPosition = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * One Toast is reused, so each message replaces the text of the same toast; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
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

	protected String getActivityTitleForAnalytics() {
		return  (getString(R.string.Radio107507_activity_title));
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * -1 asks for the toolbar theme's control colour as primary; any other value is used as the
	 * colour directly. The accent colour comes from the theme's accent with primary as its
	 * fallback, or equals primary when there is no toolbar theme. The play, pause and stop icons
	 * are tinted and the title and time text coloured with primary.
	 */
	private void applyThemeColors(int primaryColor) {
		// Check ImageView icons as well as TextViews.
		if (primaryColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, theme));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		accentColor = this.primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			int secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, theme), this.primaryColor);
			accentColor = secondaryColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);

		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls and the RecyclerView are set up before any playlist is
	 * built, because refreshList needs recyclerView, and saved state is read before the intent,
	 * because autoplay depends on whether this is a fresh launch.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107507_activity_title);

		ViewStub controlsViewStub =
				(ViewStub) findViewById(R.id.music_controls);

		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			controlsViewStub.setInflatedId(View.NO_ID);

			View controlsView = controlsViewStub.inflate();

			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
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

		boolean fromNotification = false;
		boolean restoringTrackInfo = false;

		// Restores the dialog and refresh state saved by onSaveInstanceState under the same keys;
		// statusText is pushed back into the title view at once.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			gettingTrackInfoItem = savedState.getParcelable("GettingTrackInfo"
			);

			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast = savedState.getString("TrackInfoShoutcast");
			trackDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedState.getInt("TrackInfoScrollY",
							0);
			statusText = savedState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady =
					savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh launch, so a rotation does not
			// start the track again.
			autoPlayTrack = savedState == null ?
					intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		shouldAutoPlay = savedState == null && !fromNotification;
		boolean isLoadingOrExpanding = Radio107507_PlaylistManager
				.isLoadingOrExpanding(this);

		// While the playlist manager is already loading or expanding, no new request is sent; its
		// result broadcast will arrive at PlaylistManagerReceiver once onStart registers it.
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107507_track_types,
					R.array.Radio107507_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// The load allows a stored playlist up to 86400000 ms old, but 0 when a track-info
				// dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L :
						0L);
			} else {
				// Build the playlist straight from the bundled track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Same path, resource arrays, AUTOMATIC source, repeat OFF and class-name id as
				// expandPlaylist, so both routes produce playlists that compare as the same.
				expander.path = "Radio107507/radio_playlist_480849_504518_107507";
				expander = expander.withResources(this, R.array.Radio107507_track_files,
						R.array.Radio107507_track_titles,
						R.array.Radio107507_track_descriptions,
						R.array.Radio107507_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On a fresh launch the refresh flags are worked out here; after recreation they came
			// from the bundle.
			if (savedState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio107507_track_types,
						R.array.Radio107507_track_files);
			}

			// The spinner is shown now, or deferred through progressWhenReady if the menu does not
			// exist yet.
			if (Radio107507_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContentLayout);

		WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			// The current rotation is kept as lastRotation.
			lastRotation = display.getRotation();
		}

		// Starts with theme colours; onToolbarSwatchReady may later replace them.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContentLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContentLayout);
	}

	/**
	 * A swatchIndex other than -1 is used directly as the background colour of the controls, and
	 * primaryColorIndex is passed on as the primary colour value.
	 */
	protected void onToolbarSwatchReady(int swatchIndex, int primaryColorIndex) {
		if (swatchIndex != -1) {
			toolbarColor = swatchIndex;
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColorIndex);
	}

	/**
	 * The refresh item is kept only when needRefresh is set, and a spinner requested before the
	 * menu existed is attached now; without the item, refreshMenuItem is null so later spinner
	 * requests are deferred.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Clears progressWhenReady too, so a recreated menu does not bring the spinner back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Either shows the spinner on the existing refresh item or records the request for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		// Repeat items are handled only when a playlist exists. The shuffle items change the mode
		// but leave handled false, so the selection also reaches super.onOptionsItemSelected.
		switch (itemId) {
			// Handle item selection
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			;
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			;
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			;
			break;

			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			}
			;
			break;

			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
			}
			;
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
			}
			;
			break;

			case R.id.refresh: {
				// The list position is saved before the playlist is rebuilt so refreshList can
				// scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			;
			break;

			case R.id.share: {
				String shareText = "";

				// Whenever the service has a track, its now-playing text (unless it is the
				// no_track text) plus the current item's URL is shared, even for another playlist.
				// Otherwise the local current item is described, and the station name is the last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					String currentDescription = audioService.getNowPlayingText();

					if (currentDescription != null && currentDescription.length() > 0 && !currentDescription.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentDescription);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, stationNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			;
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				handled = true;
			}
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A playing service counts only when it plays this playlist; exactly one of play and pause is
	 * then visible.
	 */
	private void updateControls(boolean isPlaying) {

		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager to load Radio107507_playlist.json if it is no older than the given
	 * age. PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.fenvanix.moscow.Radio107507.PlaylistManager.action.LOAD"

				, null, this, Radio107507_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107507_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Publishes an empty playlist carrying the path, modes and id through setCurrentPlaylist, then
	 * sends the resource ids so the manager can fill it and save the result to the JSON file. The
	 * application context is used for the intent, and the spinner is shown until PLAYLIST_EXPANDED
	 * or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.fenvanix.moscow.Radio107507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107507_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio107507/radio_playlist_480849_504518_107507";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio107507_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107507_track_files);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107507_track_titles);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107507_track_descriptions);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107507_track_types);
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107507_playlist.json");
		expandIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		updateRefreshMenu();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, so scroll state
		// and row views survive a reload.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107507));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;

		// Restore list index.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay runs here only when the service is already bound; otherwise both flags stay for
		// onServiceConnected. An explicit track wins over track 0, a track starts only when the
		// service is stopped or paused on another playlist, and once one of the two branches ran,
		// both flags are cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (shouldAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}

			shouldAutoPlay = false;
		}
	}

	/**
	 * The mode is written into both the local and the service playlist objects and saved under
	 * PLAYLIST_MODE, so getShuffleMode returns it for later playlists.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String
			toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through setRepeatMode, the local playlist field is set, and the mode is
	 * saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String
			toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this playlist to the service and starts its play action at the current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass()
					);
					intent.putExtra(
							"com.fenvanix.moscow" + ".extra" +
									".TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.fenvanix.moscow" + ".extra" +
									".PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// only the local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()
					);
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()
					);
					startService(intent);
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(), null, this,
									audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : RepeatMode.OFF) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R
								.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string
								.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string
						.audio_context_menu_title);
			}

			// Ringtones are only offered on devices with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone
				);
			}

			if (notificationSoundAllowed) {
				menu.add(2, position, 0,
						R.string
								.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads and then plays, 12 downloads,
	 * 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
	 * cached file. A group that breaks out of the switch still returns true at the end, so the
	 * selection counts as handled.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();

		if (listIndex != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				case 1: {
					if (ringtoneAllowed) {
						// With write-settings access the request goes straight to the
						// storage-permission step; without it the write-settings screen comes
						// first and onActivityResult resumes the request.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, listIndex);
						} else {
							requestWriteSettingsPermission(1, listIndex
							);
						}

						return true;
					}
				}
				break;

				case 2: {
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, listIndex);
						} else {
							requestWriteSettingsPermission(2, listIndex
							);
						}

						return true;
					}
				}
				break;

				case 3: {
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, listIndex);
						} else {
							requestWriteSettingsPermission(3, listIndex
							);
						}

						return true;
					}
				}
				break;

				case 4: {
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);

							if (audioItem != null) {
								String shareText = describeItem(audioItem);

								if (shareText.length() == 0) {
									shareText = getString(R.string
											.listening_to, StationNames.getName(this,
											stationNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string
												.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}

						return true;
					}
				}
				break;

				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							// The fetch itself starts in onPrepareDialog for dialog 3.
							showDialog(3);
						}
					}

					return true;
				}

				// Builds a PLAY intent for AudioService carrying the row, player type, playlist
				// id, manager prefix, title and a pending intent that reloads the playlist file.
				// It is wrapped in a PendingIntent given to the cache service as the autoplay
				// action once the download finishes.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
								.isLiveStream()) {
							// Fresh request codes from IdGenerator keep these PendingIntents
							// distinct; PendingIntents differing only in extras would otherwise be
							// merged.
							int requestCode = IdGenerator.next();
							Playlist pl = playlist;
							String title = audioItem.title;
							PendingIntent pendingIntent;

							// Autoplay after add to cache
							Intent intent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
									null, this, AudioService.class);

							intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX",
									listIndex);
							intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE",
									3);

							if (pl != null) {
								intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID",
										pl.id);
							}

							intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
									Radio107507_PlaylistManager
											.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
							}

							Intent loadIntent = Radio107507_PlaylistManager
									.createLoadIntent(this,
											"Radio107507_playlist.json");

							intent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator
											.next(), loadIntent, 0));
							pendingIntent =
									PendingIntent.getService(this,
											requestCode, intent, 0);

							if (pendingIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise the same request goes out as a DOWNLOAD intent,
								// started via the application context.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem
											.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent
											("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI"
											, audioItem.url);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string
												.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}

							return true;
						}
					}

					return true;
				}

				// A plain download without autoplay; live streams and items that are not
				// downloadable are skipped but the selection still counts as handled.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
								.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url);
							} else {
								Intent downloadIntent = new Intent
										("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI"
										, audioItem.url);
								downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}

							return true;
						}
					}

					return true;
				}

				case 14:
				case 15: {
					playTrack(listIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
				}
				break;

				// Pause and stop act only when the row is the service's current track in this same
				// playlist.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (samePlaylist) {
							samePlaylist = playlist.isCurrentIndex(listIndex);
						}

						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()
							);
							startService(intent);
							return true;
						}
					}
				}
				break;

				case 17: {
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (samePlaylist) {
							samePlaylist = playlist.isCurrentIndex(listIndex);
						}

						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()
							);
							startService(intent);
							return true;
						}
					}
				}
				break;

				case 18: {
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (samePlaylist) {
							samePlaylist = playlist.isCurrentIndex(listIndex);
						}

						boolean stopped = false;

						// Rewind sets the stored position of the row's track to 0. If the track is
						// current in the service, the player is rewound first.
						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist
										.getUrl(listIndex), 0);
							}

							stopped = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(listIndex),
									0);
							stopped = true;
						}

						if (stopped) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent deleteIntent = new Intent
										("com.fenvanix.moscow.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class
										);
								deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem
										.url);
								startService(deleteIntent);
							}

							return true;
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The local current index is set first, even if no service is bound. When the adapter returns
	 * an item and the service exists, the playlist and index go to the service as a play action.
	 * trackTitleView is reset so the next update looks the view up again, and if the service is
	 * not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(listIndex)
		 :
				null;

		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null
						, this, audioService.getClass());

				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", listIndex);
				startService(intent);

				trackTitleView = null;

				if (serviceBound) {
					updateNowPlayingUi();
				} else {
					serviceStarting = true;
					bindService(intent, audioConnection, Context
							.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * The playlist is published through the static setter before the SAVE intent starts, so the
	 * manager finds it when it handles the request.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.fenvanix.moscow.Radio107507.PlaylistManager.action.SAVE", null, this,
						Radio107507_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107507_playlist.json");
		Radio107507_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// service's current track selected when both describe the same playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's playlist does not match the one being loaded, the handover
				// happens only if both are the same playlist by isSameAs; otherwise the method
				// returns and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if the item there is still its current
					// item. Otherwise the current item is searched in the new list, first by item
					// and then by URL; for example, a track that moved from row 4 to row 6 is
					// selected at 6. An index of -1 leaves the selection alone.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state so rows draw as playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True when the service holds a playlist equal to ours, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService
					.getPlaylist();

			result = playlist.isSameAs(audioServicePlaylist
			);
		}

		return result;
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId =
						R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException
						("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist. For STATE_CHANGED, a missing
	 * or unknown state name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE",
						0);
				PlaybackState state =
						PlaybackState.valueOf(stateName);

				switch (state) {
					// Stopped resets the seek bar and time, shows play, ends the blink with the
					// time visible, and clears the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControls(false);

						if (blinker != null && currentTimeView
								!= null) {
							blinker.stop();
							currentTimeView.setVisibility(TextView.VISIBLE
							);
						}

						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Preparing shows the service's now-playing text and the pause button, with
					// the seek bar and time reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText()
							);
						}

						updateControls(true);

						if (blinker != null && currentTimeView
								!= null) {
							blinker.stop();
							currentTimeView.setVisibility(TextView.VISIBLE
							);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Paused:
						updateControls(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					// Playing goes through updateNowPlayingUi, which also schedules the 1000 ms
					// progress updates.
					case Playing:
						updateNowPlayingUi();
						updateControls(true);

						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(
										TextView.VISIBLE);
							}
						}

						break;
				}

				// The rows are redrawn after every state change so each row shows its current
				// status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is only known after it was looked up in the Stopped case; the time
				// text is updated either way.
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0
					);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter
							.format(position));
				} else {
					int position =
							intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0
					);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra
								("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT"
						);

				// Empty text becomes no_track. While the service is stopped, any other text blanks
				// the title unless it already reads no_track; for example a stopped service
				// sending "Song" gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService
						.getPlaybackState() == PlaybackState.Stopped) {
					if (statusText != null && !
							statusText.equals(getString(R.string
									.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals
					(action)) {
			} else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action
			)) {
				String errorMessage =
						intent
								.getStringExtra
										("com.fenvanix.moscow.extra.ERROR_MESSAGE")
				;

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * For both loaded and expanded playlists, playerPlaylistIsCurrentPlaylist is computed before
	 * the field is replaced, so it compares the service against the old playlist. The new playlist
	 * always gets repeat OFF and the saved shuffle mode, is synced with the service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				boolean playerPlaylistIsCurrentPlaylist = audioService !=
						null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode newRepeatMode = RepeatMode.OFF;
				final ShuffleMode newShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio107507_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();
					// Only a loaded playlist is saved here and followed by the now-playing refresh
					// and blink check; after expansion, expandPlaylist already asked the manager
					// to save.
					savePlaylist();

					if (playerPlaylistIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused
									) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action
			)) {
				// A missing or stale stored playlist falls back to a rebuild from the bundled
				// arrays.
				expandPlaylist();
			} else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerPlaylistIsCurrentPlaylist = audioService !=
						null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode newRepeatMode = RepeatMode.OFF;
				final ShuffleMode newShuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Radio107507_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();

					if (playerPlaylistIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no playlist was published.
				hideRefreshAction();
			} else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent
								.getStringExtra
										("com.fenvanix.moscow.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// An unknown status name makes valueOf throw; an expanding error hides the
					// refresh spinner.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString
					);

					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action
			)) {
			} else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action
			)) {
			}
		}
	}

	public String[] getParentClassNamesArray() {
		// The names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array
				.activity_000_classes);
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable
				(this, "material");
	}

	/**
	 * Request codes 1 to 3 are the pending permission codes; a granted result sets the stored
	 * row's sound of the matching type, while a refusal does nothing. The pending request is
	 * cleared afterwards in every case, including codes handed to super.
	 */
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemPosition,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemPosition,
							RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}

		pendingPermissionCode = -1;
		pendingItemPosition = -1;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onUserLeaveHint() {
	}

	private void updateNowPlayingUi() {
		// Acts only when the service is bound and plays this playlist. The title is set only when
		// the view is not cached, a position of -1 shows 0:00, and while playing the progress
		// runnable is scheduled after 1000 ms.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService != null && audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText
								());
					}

					int position =
							audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter
								.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView
									.postDelayed(progressRunnable, 1000L);
						}
					}
				} else {
					setTimeText
							("0:00");
				}

				updateControls
						(audioService.isPlaying());
			}
		}
	}

	/**
	 * Looks the view up lazily, as setTrackTitle does, because views may be read before they were
	 * first needed.
	 */
	private void setTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView)
							findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service plays, on the seek bar when it is known and
	 * otherwise on the time view. The chain ends when playback stops or when onStop removes the
	 * callbacks.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position =
							audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter
								.format(position));
					} else {
						seekBar
								.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					 {
						seekBar.postDelayed(progressRunnable,
								1000
						 );
					}
				} else {
					int position =
							audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter
								.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable,
								1000
						);
					}
				}
			}
		}
	};

	/**
	 * Binds with the START action unless a bind exists or is pending, then registers the three
	 * local receivers, each only if it is not already registered, and refreshes the UI; onStop
	 * unregisters them and sets them back to null so this check works on the next start.
	 */
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent(
					"com.fenvanix.moscow.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra(
					"com.fenvanix.moscow.extra" +
							".PLAYER_TYPE", 3);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver ==
				null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			 {
				localBroadcastManager.registerReceiver
						(audioServiceReceiver,
								intentFilter);
			}
		}

		if (setRingtoneReceiver ==
				null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			 {
				localBroadcastManager.registerReceiver
						(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver ==
				null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107507.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			 {
				localBroadcastManager.registerReceiver
						(playlistManagerReceiver, intentFilter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync and unbinds, then drops the receivers and cached views so the next onStart starts
	 * clean.
	 */
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio107507_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updates stop here, with the time left visible;
		// onServiceConnected and updateNowPlayingUi start them again.
		if (blinker != null) {
			blinker.stop();
		}

		if (currentTimeView != null) {
			currentTimeView.setVisibility(TextView.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Cached views are dropped so later lookups find the current views.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * On returning, an expandable playlist is refreshed according to the manager's stored status:
	 * EXPANDED rebuilds it and SAVED reloads the file with a 86400000 ms age limit. Other statuses
	 * change nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status =
					Radio107507_PlaylistManager.readStoredStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate. The scroll offset is stored only while dialog 2
		// is shown, so otherwise onCreate falls back to 0.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					gettingTrackInfoItem);
		}

		outState.putString(
				"LastBad7Html",
				lastBadHtml);
		outState.putBoolean(
				"ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id
							.scrollview);

			if (scrollView != null) {
				trackInfoScrollY =
						scrollView.getScrollY();
				outState.putInt(
						"TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString(
				"TrackInfoTitle",
				trackTitle);
		outState.putString(
				"TrackInfoAlbum",
				trackAlbum);
		outState.putString(
				"TrackInfoArtist",
				trackArtist);
		outState.putString(
				"TrackInfoYear",
				trackYear);
		outState.putString(
				"TrackInfoShoutcast",
				trackShoutcast);
		outState.putString(
				"TrackInfoDescription",
				trackDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady",
				progressWhenReady);
		outState.putBoolean(
				"NeedRefreshAction",
				needRefresh);
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		outState.putString(
				"StatusText",
				statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being kept through a configuration change.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position is saved on every pause, so it is stored before the activity stops or is
	 * destroyed.
	 */
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		configurationRetained = false;
	}

	protected void onDestroy() {
		// The info task is cancelled and the service and item references dropped before
		// super.onDestroy.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	// Brings the cache states of the playlist's tracks in line with the files on
	// storage and with what the audio service is currently doing.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread and returns whether any cache entry changed. With a service, it
		 * fixes availability against the files on storage, starts queued downloads when allowed,
		 * marks playing or streaming entries that are no longer current as STOPPED, and gives the
		 * current track STREAMING, PLAYING or PAUSED. Without a service, it only fixes
		 * availability. The loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = playlist;
			boolean changed = false;

			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageReady = CachePolicy.isCacheAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the comparison
					// item, so the service state is written to no row.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String url = track.url;
							boolean isCurrent = track.isSameAs(currentItem);

							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.available) {
									// A cached entry whose file is missing, or whose storage is
									// not ready, is marked unavailable; a DOWNLOADED entry that is
									// not marked available becomes available if its file exists
									// and otherwise drops back to NONE.
									if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setAvailable(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setAvailable(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										audioCacheService.download(track.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!audioService.isPaused()) {
										continue;
									}

									newStatus = CacheItem.CacheState.PAUSED;
								}

								audioCacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String url = track.url;

							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.available) {
									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setAvailable(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageReady && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setAvailable(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
