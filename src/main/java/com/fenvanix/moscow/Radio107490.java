/*
 * Shows one station's track list in a RecyclerView with play, pause and stop controls, and drives
 * playback through the bound AudioService. The playlist is either built straight from the
 * station's resource arrays or obtained through Radio107490_PlaylistManager, which the activity
 * starts with LOAD, EXPAND and SAVE intents and which answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position and
 * now-playing broadcasts into the title, seek bar, time text and its blinking, but only while the
 * service plays a playlist of this same station. The context menu encodes the action as the group
 * id and the row as the item id, and leads to the track-info dialogs, to setting a track as a
 * system sound once permissions allow, to sharing and to cache actions. onStart binds and
 * registers the receivers; onStop saves, unbinds and unregisters them again.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows of PlaylistAdapter.
 */
public class Radio107490 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The playlist shown in the list. It is replaced when the playlist manager reports a loaded or
	 * expanded playlist, or by the service's own playlist object when both belong to this station;
	 * setPlaylist hands it to AudioService when a track is played and when a new one arrives.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu then starts it. Stored in the instance state, so a recreated activity
	 * keeps spinning.
	 */
	private boolean startProgressWhenReady;
	private Toast toast = null;
	int stationNameId = -1;
	/**
	 * Tint of the controls and text colour of the title and time; applyThemeColor replaces this
	 * start value with the toolbar theme's control colour or with the swatch colour.
	 */
	private int defaultColor = -536870913;
	private int accentColor = -536870913;

	private AudioService audioService;
	/**
	 * Set on connection and cleared on disconnection; onStop also clears it when it unbinds.
	 * audioService itself stays set after a disconnect and is dropped only in onDestroy.
	 */
	private boolean serviceBound;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private static boolean enabledByDefault = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private boolean shareAllowed = true;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart and playTrack
	 * never bind twice and onStop also undoes a bind whose connection has not arrived yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Whether the options menu keeps its refresh item; set for stations whose tracks include a
	 * playlist to fetch, and kept across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Autoplay of the first track for a fresh launch that did not come from the notification. It
	 * is consumed by refreshPlaylistView once service and playlist are both known, or by
	 * onServiceConnected, whichever comes first.
	 */
	private boolean autoPlayPending;
	/**
	 * The set-as action waiting for a permission and the row it applies to; -1 means none. Types
	 * 1, 2 and 3 stand for ringtone, notification sound and alarm, and the type doubles as the
	 * request code of the storage permission request.
	 */
	private int pendingActionType = -1;
	private int pendingActionArg = -1;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareActionVisible = true;
	private int lastRotation = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton stopButton;
	/**
	 * True while the track-info dialog is on screen; saved and restored together with the text
	 * fields below, so the dialog's content survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll position of the info dialog, read from the live view in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	private View trackInfoView;
	/**
	 * The running info lookup, if any; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo and the error paths clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live URL for which isNewBadHtml returns false, so the stream lookup is skipped and empty
	 * info is shown at once. It is volatile, so a write made on another thread is seen here, and
	 * it is stored in the instance state.
	 */
	volatile String lastBadHtml;
	private boolean blinkVisible = false;
	/**
	 * Row to start playing, from the launching intent's AutoPlayTrack extra on a fresh create; -1
	 * means none. It takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text passed to setTrackTitle, kept even while the view is missing; the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;

	private boolean retainingInstance;
	private CacheLoader pendingCacheBinding;

	/**
	 * The item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to choose the lookup, and it is parcelled into the instance
	 * state; onCreate treats a restored item as a lookup in progress.
	 */
	AudioItem trackInfoItem;

	/**
	 * Builds "title (artist, album, year)" and skips empty parts. Example: title "Song", artist
	 * "A", year "1999" gives "Song (A, 1999)". Without a title the URL is used. A non-empty result
	 * is formatted through listening_to; with neither title nor URL the result is empty.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only present parts are joined, with ", " between them: artist "A" and album "B"
				// without a year give "Song (A, B)", and a year alone gives "Song (1999)".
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
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				trackText = title;
				// When the item has a URL it follows the title after one space, so the text
				// carries both the name and the address.
				if (item.hasUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackText = item.url;
				}
			}
		}

		// An empty text stays empty instead of becoming listening_to with nothing in it; the share
		// handlers then fall back to the station's name.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * The action is stored first because the dialog callbacks and onRequestPermissionsResult pick
	 * it up later; every path that ends the request, by granting, denying or cancelling, puts both
	 * values back to -1.
	 */
	private void requestSetTrackAs(final int actionType, final int actionArg) {
		pendingActionType = actionType;
		pendingActionArg = actionArg;
		// Without WRITE_EXTERNAL_STORAGE the permission is requested, after an explanation when
		// the system says one is due, and the work continues in onRequestPermissionsResult under
		// the same request code.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											 int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored action type, 1 to 3, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Radio107490.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingActionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingActionType = -1;
								pendingActionArg = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingActionType = -1;
							pendingActionArg = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					actionType);
			}
		} else {
			// Permission has already been granted
			int type = 0;
			// Already granted: the action type becomes the RingtoneManager type, for example 2
			// gives TYPE_NOTIFICATION; any other value does nothing.
			switch (actionType) {
			case 1:
				type = RingtoneManager.TYPE_RINGTONE;
				setTrackAsSound(actionArg, type);
				break;
			case 2:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setTrackAsSound(actionArg, type);
				break;
			case 3:
				type = RingtoneManager.TYPE_ALARM;
				setTrackAsSound(actionArg, type);
				break;
			default:
				break;
			}
			pendingActionType = -1;
			pendingActionArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the file name and
	 * a maximum age in milliseconds: one day, or 0 from onCreate while track info is shown or
	 * fetched. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the second one starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// Start loading playlist
		Intent playlistManagerIntent = new Intent(
			"com.fenvanix.moscow.Radio107490.PlaylistManager.action.LOAD", null,
			this, Radio107490_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107490_playlist.json");
		playlistManagerIntent.putExtra(
			"com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistManagerIntent);
	}

	/**
	 * Task and item are cleared at once, so a later cancel of the progress dialog finds nothing to
	 * cancel. The dialog work is posted to handler, which belongs to the main thread because it
	 * was made while the activity was constructed.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					infoTitle = "";
					infoAlbum = "";
					infoArtist = "";
					infoYear = "";
					infoShoutcast = "";
					infoDescription = "";

					// Null or empty info shows only the title. Otherwise the song title is added
					// after a blank line, and the listener status, counts and bitrate are listed
					// one per line.
					if (info == null || info == TrackInfo2.empty()) {
						infoTitle = item.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							infoTitle = item.title +
								lineSeparator +
								lineSeparator +
								songTitle;
						} else {
							infoTitle = item.title;
						}

						// Example: status 0 puts the offline string first, any other status the
						// online one. The counts go in as format arguments, current and unique
						// listeners together on one line, then peak, maximum and bitrate on their
						// own lines.
						infoShoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, and stores
	 * it under PLAYLIST_MODE, where getPlaylistMode reads it first. commit writes synchronously
	 * before the toast; a null or empty message, as from the options menu, shows none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service, on the activity's playlist and under REPEAT_MODE in the
	 * audio preferences. The repeat button's cycle in onClick reads the current mode back from the
	 * playlist, not from the preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; leaving
	 * the dialog by back or an outside touch reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service plays
	 * this station's playlist, so another station playing leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when url is set and differs from lastBadHtml; a null url gives false, so such an item
	 * also skips the stream lookup and shows empty info.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks, through a confirm dialog, to open the system screen that lets this package change
	 * settings; it returns with request code 50 to onActivityResult, which retries the stored
	 * action if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(final int actionType, final int actionArg) {
		pendingActionType = actionType;
		pendingActionArg = actionArg;
		String message =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingActionType = -1;
						pendingActionArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingActionType = -1;
					pendingActionArg = -1;
				}
			});
	}

	/**
	 * One Toast is made on first use and then reused with new text; null or empty text shows
	 * nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Colour -1 means none was given: the control colour of the toolbar theme is used, or the
	 * previous value when the theme attribute is not set. The accent colour falls back to that
	 * colour; play, pause and stop get it as an SRC_IN filter and the title and time as text
	 * colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId =
				ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, themeId));
			}
		} else {
			defaultColor = color;
		}
		accentColor = defaultColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, themeId), defaultColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
			(TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes the playlist manager's answers. A loaded or expanded playlist becomes the activity's
	 * playlist and, where the service is idle or on this station, the service's too; a missing
	 * file leads to expanding; errors stop the refresh spinner only when expanding failed.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playing is computed before the playlist field is replaced: true when the service
			// holds no playlist or one of this station, which then gets the new playlist.
			if ("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist has been loaded
				boolean playing = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// A delivered playlist always starts with repeat OFF and the shuffle mode from
				// getPlaylistMode, whatever its file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio107490_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateFromService runs before the view refresh, so the new playlist already
					// carries the service's current row and playback state when the adapter draws
					// it.
					updateFromService(playlist);
					refreshPlaylistView();
					// The merged playlist is written back through the manager.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A track paused on this station makes the time text blink again, as after a
					// fresh connection.
					if (audioService != null &&
						isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded: expand from resources
				expandPlaylist();
			} else if ("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist expanded from resources
				boolean playing = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Unlike the loaded case nothing is saved here, since expandPlaylist asked the
				// manager to save after expanding; the spinner stops even when no playlist came
				// back.
				Playlist expandedPlaylist = Radio107490_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateFromService(playlist);
					refreshPlaylistView();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been saved
			} else if ("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant; another
					// name throws IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int position;

			// Broadcasts about another station's playback, or arriving before the service is
			// bound, are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// string.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing counts as playing for the buttons, resets the seek bar and time to
				// 0:00 and blinks the time until Playing arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null) {
						if (timeCurrentView != null) {
							blinkController.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Playing stops the blink and sets the time visible, since the blink may stop
				// while the view is hidden.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkController != null) {
						if (timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				// Stopped resets the position and blinks the time; the title is cleared unless it
				// already shows no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						if (timeCurrentView != null) {
							blinkController.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				default:
					break;
				}
				// Each state change redraws every row, since rows show the play state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches read SEEK_POSITION, default 0; the seek bar moves only when it was
				// found, and TimeFormatter formats the time text.
				if (seekBar != null) {
					position =
						intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position =
						intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped other text is blanked
				// unless the title already reads no_track, so a stopped player does not show the
				// last track.
				String text = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing one leaves it.
				String errorMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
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
	 * Hands one track to SetRingtoneService with its folder and sound type. It refuses with a long
	 * toast when shared storage is not mounted read-write, when there is no playlist or no item at
	 * that index, when the item is a live stream, and for a ringtone on a device without
	 * telephony.
	 */
	private void setTrackAsSound(int track, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Show error message if ringtone (requires telephony)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String message) {
		if (timeCurrentView == null) {
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	/**
	 * The text is stored as statusText even when the view cannot be found, so it is saved with the
	 * instance state; the view is looked up again after playTrack or onStop drops it.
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

	/*
	 * Brings the passed playlist in line with the one the audio service plays
	 * and hands it to the service.
	 */
	private void updateFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// matches compares identity: when the service already holds this very object only
				// the playback state is copied. A playlist of another station makes the method
				// return, and the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current row is kept if its item is the service's current item;
					// otherwise the current item is searched in the new playlist, first as the
					// same object, then by URL. Example: a refreshed list whose items are new
					// objects finds the playing stream by its URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1, or one outside the new playlist, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist at all the new one is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/*
	 * Play the passed track
	 */
	private void playTrack(int position) {
		// The index is set on the activity's playlist before the service gets it, and the PLAY
		// intent names the same row in TRACK_INDEX. Nothing is sent without a bound service or an
		// item at that row; if the service is not bound yet, the same intent is used to bind and
		// onServiceConnected then updates the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item =
			adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
			startService(playIntent);

			// title is not set until track is prepared
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/*
	 * Generates the prefix for analytics events.
	 */
	private static String getEventPrefix() {
		// The result is radio_event: "Radio" plus an empty string, lower-cased, plus "_event".
		String eventPrefix = "Radio" + "";
		return eventPrefix.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the station's resource arrays,
	 * fetching playlist entries, and to save the result to the playlist file.
	 */
	private void expandPlaylist() {
		// Start expanding playlist
		Intent playlistManagerIntent = new Intent(
			"com.fenvanix.moscow.Radio107490.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio107490_PlaylistManager.class);

		// The expander is built without items, so the manager first holds an empty playlist with
		// this activity's class name as id and the station's asset folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107490/radio_playlist_480849_504518_107490";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107490_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistManagerIntent.putExtra(
			"com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio107490_track_files);
		playlistManagerIntent.putExtra(
			"com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio107490_track_titles);
		playlistManagerIntent.putExtra(
			"com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio107490_track_descriptions);
		playlistManagerIntent.putExtra(
			"com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio107490_track_types);
		playlistManagerIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107490_playlist.json");
		playlistManagerIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only hands it the new playlist, then scrolls to
	 * the row saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio107490);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Autoplay runs only when the service is stopped, or paused on another station's
				// playlist; a row from the intent beats the pending first-track play. Without a
				// service both wait for onServiceConnected.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing is pending here, and autoPlayPending is already false.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
	 * which keeps the list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/*
	 * Returns the shuffle mode.
	 * If shuffleMode is null then the mode is copied from playlist or service if available.
	 * In all other cases a default value of 'SEQUENTIAL' is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAudioPreferences();
		String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		// A stored mode wins over the playlist and the service; valueOf throws if the stored name
		// is not a ShuffleMode. Example: stored SHUFFLE gives SHUFFLE even while the playlist is
		// SEQUENTIAL.
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode != null) {
			// Use supplied mode
		} else if (playlist != null) {
			// Copy already set playlist
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			// Copy audio service's
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Ids of the managed dialogs: 3 is the progress dialog while info is fetched, 2 the info
	 * dialog itself.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int DIALOG_TRACK_INFO = 2;

	private final ServiceConnection audioConnection =
		new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service object comes from the binder's serviceRef; the steps below check it
				// for null.
				ServiceBinder binder = (ServiceBinder) service;
				audioService =
					(AudioService) binder.serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();

				if (audioService != null && isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				// An idle service with no or an empty playlist takes this one; a service on the
				// same station keeps its playlist object, which the activity and adapter adopt, so
				// the current row and state stay those of the list being played.
				if (playlist != null) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoStart(false);
						} else if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
						// Pending autoplay here runs only when the service is stopped, or paused on
						// another playlist, as in refreshPlaylistView. An explicit track returns
						// early so index 0 is not also played.
						boolean canStart = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
						if (autoPlayTrack >= 0) {
							if (canStart) {
								playTrack(autoPlayTrack);
							}
							autoPlayTrack = -1;
							autoPlayPending = false;
							return;
						}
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
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		};

	private final ServiceConnection cacheConnection =
		new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Makes audio_cache.dat the current cache file before loading the station's own
				// cache file through loadAndMerge.
				ServiceBinder binder = (ServiceBinder) service;
				cacheService =
					(AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Radio107490_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				pendingCacheBinding = null;
			}
		};

	// Blink (TextView visible/hidden) when not playing
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick, every 500 ms, applies blinkVisible and then flips it, so the view
			// alternates; callers that stop the blink set the view VISIBLE themselves.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress cursor
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves the seek bar and time once a second; it reposts itself only while isPlaying is
			// true, so pausing or stopping ends the chain. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// Without a seek bar the chain is posted on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime check, so writing system settings counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio107490.this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager counts as able to ring; only PHONE_TYPE_NONE counts
		// as no telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item with a progress view; before the menu exists it only remembers the
	 * request, which onCreateOptionsMenu carries out.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The track-info request is over: neither its task nor its item is kept.
	 */
	void clearTrackInfoDialogState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A newly filled track-info dialog starts at its top.
	 */
	void refreshTrackInfoViews() {
		infoScrollY = 0;
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Also drops a remembered request, so a menu created later does not spin.
		startProgressWhenReady = false;
	}

	/**
	 * Brings title, time, the progress chain and the buttons up to date, but only while bound to a
	 * service that plays this station.
	 */
	private void updatePlaybackUi() {
		int position;
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is read from the service only when the view is not cached, which
					// playTrack and onStop arrange; otherwise the NOW_PLAYING broadcasts keep it
					// current.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					// The chain is removed from the time view before it is posted, so repeated
					// calls do not stack a second chain there.
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist and asks it to save;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent(
			"com.fenvanix.moscow.Radio107490.PlaylistManager.action.SAVE", null,
			this, Radio107490_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME",
			"Radio107490_playlist.json");
		Radio107490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Remembers the first fully visible row, 0 when none is, together with the playlist's playback
	 * state and current row, in the activity's own preferences; refreshPlaylistView scrolls back
	 * to that row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save list position and player state to shared preferences
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings =
				getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int current = playlist.getCurrentIndex();
						editor.putInt("currentTrack", current);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares by station id, not by object, so a freshly loaded playlist of this station still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Made on the main thread during construction, so work posted to it, as in showTrackInfo, runs
	 * there.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the action in its group id and the row in its item id, which
	 * onContextItemSelected reads back. Track info is offered for any item; the sound entries
	 * follow the allowed flags, and the ringtone one also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen: if writing is now allowed the
		// stored action runs again through requestSetTrackAs, which may still ask for storage
		// permission; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingActionType != -1 && pendingActionArg != -1) {
					requestSetTrackAs(pendingActionType, pendingActionArg);
				}
			} else {
				pendingActionType = -1;
				pendingActionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		// Play hands the playlist to the service first, so the TRACK_INDEX extra, the playlist's
		// current row or 0 without a playlist, refers to it.
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Start service, if not already started
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				int trackIdx = (playlist != null) ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIdx);
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// With the service on this station, previous and next go to the service; otherwise
			// they only move the playlist's current row and redraw, without playing. Example: row
			// 0, repeat OFF, sequential: previous returns false and nothing changes.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles from the mode getPlaylistMode returns, so a stored preference
			// decides the starting point.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
			// playlist's mode, or OFF without a playlist.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// The item id is the row; -1 means an entry that did not come from
		// onCreateItemContextMenu, and it goes to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the lookup that fits the item.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLive();
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// Every group listed here returns true even when its conditions fail, since a break leads
		// to the final return true; only unknown groups go to the superclass.
		switch (groupId) {
		case 1:
			// Writing system settings is needed first: without it the settings screen is offered,
			// and the action resumes in onActivityResult.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSetTrackAs(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetTrackAs(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetTrackAs(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4:
			// Share sends the formatted track text, or listening_to with the station name when
			// that text is empty.
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String message = formatTrackText(item);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
								StationNames.getName(this, stationNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					// Each PendingIntent gets its own value from IdGenerator.next().
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX",
						Radio107490_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
					}
					Intent loadIntent = Radio107490_PlaylistManager.createLoadIntent(this,
						"Radio107490_playlist.json");
					playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service gets the request directly; otherwise a DOWNLOAD
						// intent starts AudioCacheService with the same URL, autoplay flag and
						// PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(item.url, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				// Only downloadable, non-live items are downloaded; a live stream falls through to
				// the final return true with nothing done.
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(item.url);
						return true;
					}
					Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
					downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent path.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.url);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only on the row the service is currently playing from this
			// station.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		case 18:
			// For the playing row the service position is reset and the stored progress set to 0;
			// for another row only the stored progress is cleared, which needs the cache service.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUrl(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete from cache
			if (playlist != null) {
				// Deleting uses the bound cache service or, without it, a DELETE intent to
				// AudioCacheService with the item's URL.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.url);
						return true;
					}
					Intent deleteIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.url);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, and the recycler and its
		// layout manager exist before anything can call refreshPlaylistView.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio107490_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with radio_controls; NO_ID leaves the inflated layout with the id
		// it has in its own layout file.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		boolean gettingTrackInfo;
		// A restored state brings back the info dialog's text, the title and the spinner and
		// refresh flags; a restored trackInfoItem counts as a lookup in progress.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		// AutoPlayTrack is read only on a fresh create, so recreation does not play again;
		// launches from the notification never autoplay the first track.
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not busy, an expandable station loads its saved playlist, with one
		// day as maximum age or 0 while info is shown or fetched; other stations build the
		// playlist from the resource arrays here and show it at once.
		if (!Radio107490_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107490_track_types,
				R.array.Radio107490_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107490/radio_playlist_480849_504518_107490";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio107490_track_files,
					R.array.Radio107490_track_titles,
					R.array.Radio107490_track_descriptions,
					R.array.Radio107490_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its broadcasts will deliver the playlist; a fresh create
			// only needs to know whether the station is expandable, and an expansion under way
			// shows the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio107490_track_types, R.array.Radio107490_track_files);
			}
			if (Radio107490_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The view is kept in trackInfoView for onPrepareDialog; OK and cancel both clear
		// showingTrackInfo, so the dialog is not saved as open.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling cancels the running lookup with interruption, forgets the item and
			// removes the dialog; without a task nothing else happens.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When visible, share is always an action button; otherwise it is removed.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable stations, and a spinner asked for earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Unbinding happens in onStop. Here the info task is cancelled, the blink is stopped and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = false;
		// Items that leave handled false, such as the shuffle ones, are still passed to the
		// superclass afterwards.
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.share:
			handled = true;
			String message = null;
			// Share text: the service's now-playing text, unless empty or no_track, followed by
			// the current item's URL; without a service track, the playlist's current row through
			// formatTrackText; the station name as the last resort.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				} else {
					message = "";
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasUrl()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + trackItem.url;
				}
			} else if (playlist != null) {
				int idx = playlist.getCurrentIndex();
				if (idx != -1) {
					message = formatTrackText(playlist.getCurrentItem());
				} else {
					message = "";
				}
			} else {
				message = "";
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					StationNames.getName(this, stationNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, not only when leaving.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Runs each time the dialog is shown and fills it from the info fields: a field that is
		// null or empty hides its heading, separator line and text, and a missing title shows
		// track_has_no_title.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = infoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, after the text has
						// been laid out.
						final ScrollView sv =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Each showing starts one lookup: a live item gets a stream-info task unless its URL
			// equals lastBadHtml, which shows empty info at once; an asset is read through a file
			// descriptor; anything else goes to a remote task. A null item posts the error toast.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(
							new TrackLoadCallback(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					Radio107490InfoCallback callback =
						new Radio107490InfoCallback(this, item);
					if (item.isAsset()) {
						// Track is a file from 'assets'
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path;
							path = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String filename;
							// Example: folder F and url U open F/U among the assets; an empty or
							// null folder opens U alone.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + path;
							} else {
								filename = path;
							}

							AssetFileDescriptor afd;
							afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.url });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorToast(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the action types used as request codes; a grant runs the stored row
		// with the matching sound type, a denial does nothing, and the pending action is cleared
		// in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingActionArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingActionArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingActionArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingActionType = -1;
		pendingActionArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable stations the manager's stored status decides: EXPANDED expands again,
		// SAVED loads the file with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio107490_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance stays true from here until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read in onCreate, including LastBad7Html. The scroll position is
		// read from the live view only while the info dialog shows; otherwise the key is absent
		// and onCreate uses 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v =
					trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					infoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start: bindRequested stays set until onStop, so a bind already under way
		// is not repeated.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent(
					"com.fenvanix.moscow.audio.action.START",
					null,
					this, AudioService.class);
				startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so each start registers one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.
					registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.
					registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.moscow.Radio107490.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.
					registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once; before the service connects this does nothing, and
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable station's playlist is saved unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio107490_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a bind was requested, so a connection still under way is undone
		// too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and progress updates stop here; onServiceConnected starts them again (the
		// progress through updatePlaybackUi).
		if (blinkController != null) {
			blinkController.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// The cached title view and seek bar are dropped, so the next updatePlaybackUi reads the
		// title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	/**
	 * Checks in the background that the cache's records for this playlist match the files, and
	 * sets the play state of the rows: a record marked available whose file is gone, or whose
	 * storage cannot be read, becomes unavailable; a DOWNLOADED record whose file exists becomes
	 * available, otherwise NONE. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services are read; it has to be set before execute.
		 */
		Radio107490 radio;

		@Override
		protected Boolean doInBackground(Void... params) {
			String fileName;
			String url;
			AudioItem item;
			AudioItem currentItem;
			boolean cacheAvailable;
			boolean force;
			boolean needUpdate;
			boolean playing;
			boolean cacheEnabled;
			boolean downloadEnabled;
			boolean currentTrack;

			needUpdate = false;
			if (radio.playlist != null) {
				if (radio.cacheService != null) {
					// The cache counts as readable on mounted or read-only storage, while
					// downloads need it mounted read-write. Example: read-only storage keeps
					// existing files available but starts no queued download.
					cacheEnabled = CachePolicy.isCacheAvailable();
					downloadEnabled = CachePolicy.isDownloadAllowed();

					if (radio.audioService != null) {
						// With the service on this station its current item decides the current
						// row; otherwise each row is compared with AudioItem.empty().
						playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
						if (playing) {
							currentItem = radio.audioService.getCurrentItem();
						} else {
							currentItem = AudioItem.empty();
						}
						// Update state of all items
						for (int i = 0, n = radio.playlist.size(); i < n; ++i) {
							if (isCancelled()) break;
							item = radio.playlist.getItem(i);
							if (item != null) {
								url = item.url;
								currentTrack = item.isSameAs(currentItem);
								if (radio.cacheService.isTracked(url)) {
									CacheItem ci = radio.cacheService.getItem(url);
									CacheItem.CacheState state;
									if (ci.available) {
										cacheAvailable = cacheEnabled;
										if (cacheAvailable) {
											// Check if 'available' is true, but file is deleted
											fileName = ci.fileName;
											if (radio.cacheService != null &&
												fileName != null &&
												fileName.length() > 0) {
												String path = radio.cacheService.getFilePath(fileName);
												boolean exists = (new File(path)).exists();
												if (!exists) {
													cacheAvailable = false;
												}
											} else {
												cacheAvailable = false;
											}
										}
										if (!cacheAvailable) {
											radio.cacheService.setAvailable(url, false);
											needUpdate = true;
										}
									} else {
										state = ci.state;
										if (state == CacheItem.CacheState.DOWNLOADED) {
											// Check if 'available' is not true, but file exists
											cacheAvailable = cacheEnabled;
											if (cacheAvailable) {
												fileName = ci.fileName;
												if (radio.cacheService != null &&
													fileName != null &&
													fileName.length() > 0) {
													String path =
														radio.cacheService.getFilePath(fileName);
													boolean exists = (new File(path)).exists();
													if (!exists) {
														cacheAvailable = false;
													}
												} else {
													cacheAvailable = false;
												}
											}
											if (cacheAvailable) {
												radio.cacheService.setAvailable(url, true);
											} else {
												// Delete reference
												radio.cacheService.setStatus(
													url, CacheItem.CacheState.NONE);
											}
											needUpdate = true;
										}
									}

									// Check if cache state is pending
									state = ci.state;
									// A queued record starts downloading only where downloads are
									// allowed and the item is downloadable and not live.
									if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
										// Pending. Really start download now
										if (item.isDownloadable() && !item.type.isLive()) {
											radio.cacheService.download(item.url);
										}
									} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {

										// A row still marked PLAYING or STREAMING becomes STOPPED
										// unless it is the service's current row on this station.
										force = !playing || !currentTrack;
										if (force) {
											radio.cacheService.setStatus(
												url, CacheItem.CacheState.STOPPED);
											needUpdate = true;
										}
									}
								}

								// Check if 'currentTrack'. If so update its state
								if (playing && currentTrack) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											radio.cacheService.setStatus(
												url, CacheItem.CacheState.STREAMING);
										} else {
											radio.cacheService.setStatus(
												url, CacheItem.CacheState.PLAYING);
										}
										needUpdate = true;
									} else if (radio.audioService.isPaused()) {
										// Indicate 'paused' in view
										radio.cacheService.setStatus(
											url, CacheItem.CacheState.PAUSED);
										needUpdate = true;
									}
								}
							}
						}
					} else {
						// Audio service is not available.
						for (int i = 0, n = radio.playlist.size(); i < n; ++i) {
							if (isCancelled()) break;
							item = radio.playlist.getItem(i);
							if (item != null) {
								url = item.url;
								if (radio.cacheService.isTracked(url)) {
									CacheItem ci = radio.cacheService.getItem(url);
									CacheItem.CacheState state;
									if (ci.available) {
										// Check if 'available==true', but cache file is deleted
										cacheAvailable = cacheEnabled;
										if (cacheAvailable) {
											fileName = ci.fileName;
											if (radio.cacheService != null &&
												fileName != null &&
												fileName.length() > 0) {
												String path = radio.cacheService.getFilePath(fileName);
												boolean exists = (new File(path)).exists();
												if (!exists) {
													cacheAvailable = false;
												}
											} else {
												cacheAvailable = false;
											}
										}
										if (!cacheAvailable) {
											radio.cacheService.setAvailable(url, false);
											needUpdate = true;
										}
									} else {
										state = ci.state;
										if (state == CacheItem.CacheState.DOWNLOADED) {
											cacheAvailable = cacheEnabled;
											if (cacheAvailable) {
												fileName = ci.fileName;
												if (radio.cacheService != null &&
													fileName != null &&
													fileName.length() > 0) {
													String path = radio.cacheService.getFilePath(fileName);
													boolean exists = (new File(path)).exists();
													if (!exists) {
														cacheAvailable = false;
													}
												} else {
													cacheAvailable = false;
												}
											}
											if (cacheAvailable) {
												radio.cacheService.setAvailable(url, true);
											} else {
												radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
											}
											needUpdate = true;
										}
									}
								}
							}
						}
					}
				} else {
					// Playlist is not null, but 'cacheService' is
					AudioCacheService service = radio.cacheService;
				}
			}
			return Boolean.valueOf(needUpdate);
		}

		@Override
		protected void onPostExecute(Boolean needUpdate) {
			// A cancelled task redraws nothing.
			if (!isCancelled()) {
				if (needUpdate) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio107490_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int itemColor) {
		// -1 means no title colour, and the controls' background keeps its colour; the item colour
		// goes to applyThemeColor, where -1 again means the theme's colour.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(itemColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
