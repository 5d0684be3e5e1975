/*
 * Runs one radio station screen: it lists a playlist in a RecyclerView, drives a bound
 * AudioService with intents, and mirrors the service's state in play/pause buttons, a track title,
 * an elapsed-time label and a blink timer. The playlist is either built at once from resource
 * arrays or obtained from Radio107518_PlaylistManager, which loads saved JSON or expands the
 * arrays and answers through local broadcasts; each answer replaces the playlist field, is
 * reconciled with the service's playlist and rebinds the adapter. onStart binds the service and
 * registers the three broadcast receivers, and onStop unbinds and unregisters them, so receivers
 * only act while the activity is started. Playback broadcasts are acted on only while the service
 * holds a playlist that isSameAs this one. A long-press menu sets sounds through a permission
 * chain, shares text, manages cached downloads and opens a track info dialog filled by background
 * lookup tasks.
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

public class Radio107518 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Contents of the track info dialog, written by showTrackInfo, saved in onSaveInstanceState
	 * and restored in onCreate so a recreated activity can redraw the dialog; onPrepareDialog
	 * hides every section whose string is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,	trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog's scroll view, captured only while the dialog is
	 * showing and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for each
	 * new result.
	 */
	int trackInfoScrollY;
	/**
	 * Compared against a live item's URI by isNewHtml: a matching URI skips the stream lookup and
	 * shows empty info. Declared volatile, so a write from any thread is seen by that check.
	 */
	volatile String lastFailedHtml;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
	 * fills nothing while it is false, and onCreate loads the playlist with a max age of 0 when it
	 * was true at save time.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Text and accent colors start at a fixed preset and are replaced by applyToolbarColors once
	 * the toolbar theme or swatch is known.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * The item whose details are being fetched; non-null means a lookup is in flight. It is saved
	 * as a parcelable so onCreate knows a lookup was pending, and showTrackInfo, the progress
	 * dialog's cancel and onDestroy clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it;
	 * showTrackInfo drops the reference once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * -1 until onCreate picks the default station name id; the share paths use it for fallback
	 * text when an item yields nothing.
	 */
	int stationNameId = -1;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built from
	 * resources; onStop saves only in that case and onRestart only then reloads or re-expands.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set before each bindService call so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound; onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBinding = false;
	/**
	 * The ringtone action and track index waiting on a permission; -1 in both means nothing
	 * pending. Every decline, cancel, denial or completion resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; refreshAnimating records that
	 * its progress view should appear once the menu item exists, and both survive recreation
	 * through the saved bundle.
	 */
	private boolean needRefreshAction;
	private boolean refreshAnimating;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private boolean serviceBound = false;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader pendingSession;
	private PlaylistCacheTask cacheTask;
	/**
	 * Launch-time auto-play requests: a specific track from the AutoPlayTrack extra, or track 0
	 * for a plain fresh launch. Whichever of onServiceConnected or refreshAdapter first has both a
	 * playlist and a service consumes them.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Gate the matching context menu entries and actions; as initialised, only sharing is offered.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
	 * saved, restored and checked by the Stopped handling.
	 */
	private String statusText;
	private boolean cacheServiceBound;
	private TextView currentTimeView;
	/**
	 * One toast reused by showToast so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity, so it posts to the main looper; showTrackInfo and onPrepareDialog
	 * use it to defer dialog changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text from an item. A title "Song" with artist "A" and year "1999" gives
	 * "Song (A, 1999)". Streams append their URI after a space. An item without a title uses its
	 * URI, and a null item, or one with neither title nor URI, gives an empty string.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String songRoot = item.title;
			if (songRoot != null && songRoot.length() > 0)
			{
				String songArtist = item.artist;
				String songAlbum = item.album;
				String songYear = item.year;
				boolean hasArtist = songArtist != null && songArtist.length() > 0;
				boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
				boolean hasYear = songYear != null && songYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					songRoot += " (";

					if (hasArtist)
					{
						songRoot += songArtist;
						if (hasAlbum)
						{
							songRoot += ", " + songAlbum;
						}
						if (hasYear)
						{
							songRoot += ", " + songYear;
						}
					}
					else if (hasAlbum)
					{
						songRoot += songAlbum;
						if (hasYear)
						{
							songRoot += ", " + songYear;
						}
					}
					else if (hasYear)
					{
						songRoot += songYear;
					}

					songRoot += ")";
				}

				text = songRoot;
				// For a titled item the URI is appended only when hasUrl is true, after one space;
				// an untitled item falls back to its URI whatever hasUrl says.
				if (item.hasUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				String songUri = item.uri;
				if (songUri != null && songUri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// An empty result is returned unwrapped so share callers can detect it and substitute the
		// station name; anything else is wrapped in the listening_to string.
		if (text.length() == 0)
		{
			return text;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the action and track first so the dialog callbacks and onRequestPermissionsResult can
	 * find them. Without storage write permission it either explains via a confirm dialog or
	 * requests directly; with it, setAsRingtone runs at once and the pending pair is cleared.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK requests the permission with the stored code; its cancel
			// button and dismissal both clear the pending pair, since showConfirmDialog sends both
			// buttons to the one listener.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								//Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio107518.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							// Reached by the negative button, which showConfirmDialog wires to
							// this same listener.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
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
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm sound; any
			// other code sets nothing but still clears the pending pair below.
			switch (requestCode)
			{
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package after the user confirms; its return
	 * lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
	 * requestRingtonePermission using the stored pair. Declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
		});
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107518_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file with the given maximum age.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
	 * and NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107518.PlaylistManager.action.LOAD", null, this, Radio107518_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107518_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Clears the task and pending item at once so a recreated activity will not restart the
	 * lookup, then on the handler removes the progress dialog, builds the title and listener text
	 * and shows the info dialog. A null or empty info shows the item title alone with no listener
	 * section.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Radio107518.DIALOG_TITLE_LOAD_REMOTE);
					final String separator = System.getProperty("line.separator");
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The song title, when present, follows the title after one blank
						// line.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
						// A status of 0 reads offline and any other value online; current and
						// unique listeners, peak, maximum and bitrate then follow, each on its own
						// line.
						String shoutcastInfo = getString(info.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online);
						shoutcastInfo += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastInfo += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += separator + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for every result; only the description comes from the
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and differs from lastFailedHtml. A null URI gives false, which
	 * sends onPrepareDialog straight to an empty result without starting a task.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null && !html.equals(lastFailedHtml))
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes the mode to this activity's playlist, to the service's playlist when one exists, and
	 * to app preferences under PLAYLIST_MODE, where getDefaultPlaylistMode reads it back for every
	 * later load or expansion. The options menu passes null and so changes the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name so getDefaultPlaylistMode can restore it with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the mode into the service and this activity's playlist, then stores its name under
	 * REPEAT_MODE in the shared app preferences. A null or empty message suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share onConfirm, so the callback tells them apart by its which argument; back
	 * or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
											DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirm)
				.setNegativeButton(android.R.string.cancel, onConfirm)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when the caller reports playing and
	 * the service holds this activity's playlist, play otherwise. Buttons are looked up lazily in
	 * case they were absent earlier.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean ourPlaylistIsPlaying = playing && isPlaybackActive();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setVisibility(ourPlaylistIsPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(ourPlaylistIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each run shows or hides the elapsed-time view from blinkVisible and then flips the flag, so
	 * repeated runs from titleBlinker make it blink. Starting from false, the first run hides the
	 * view.
	 */
	private class TimerRunnable implements Runnable
	{

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}

	private boolean blinkVisible = false;

	private BlinkTimer titleBlinker = new BlinkTimer(
		new TimerRunnable()
	);

	/**
	 * Ignores null or empty text; otherwise reuses one toast so messages replace each other.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 asks for the toolbar theme's control color; if no toolbar theme is set,
	 * the field keeps its previous value. The accent comes from the same theme with the text color
	 * as fallback, and the play, pause and stop icons, title and time are tinted to match.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}

		// Without a toolbar theme the accent stays equal to the text color.
		this.accentColor = this.textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), this.textColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.textColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(this.textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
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
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and for TYPE_RINGTONE that the device has phone service, toasting the
	 * first failure. Only then does it hand the item, playlist folder and type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.isValidIndex(trackIndex)
						? this.playlist.getItem(trackIndex)
						: null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds go
					// ahead on devices without a phone.
					if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * On connect, takes the AudioService from the binder, syncs the UI, then reconciles playlists:
	 * an empty service gets this activity's playlist, and a service holding the same playlist has
	 * its object adopted here so both sides share one index and state. Pending auto-play runs
	 * last.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// When our playlist is paused in the service, the time text must blink,
			// because no PAUSED broadcast will arrive for a state that was entered before we
			// bound.
			if (audioService != null && isPlaybackActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours with auto-start
				// off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's object means later index changes made here are seen
					// by the service, and the adapter is rebound to that same object.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play only when the service is stopped, or paused on a different playlist,
				// so a track already playing is never interrupted. For example a service paused on
				// another station gives true, and one playing anything gives false.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(pendingAutoPlayTrack);
					}
					// The request is consumed even when it did not play, so it fires at most once.
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service, selects the shared cache file and merges this screen's
	 * own cache file into it; disconnect clears the bound flag and pendingSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107518_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingSession = null;
		}
	};

	/**
	 * Reads the service position into the seek bar and time label, showing "0:00" when the
	 * position is -1. It reposts itself every 1000 ms only while the service is playing, so ticks
	 * stop on their own after pause or stop; onStop removes any pending post.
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
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets the playlist's current index, then looks the item up through the adapter, so an index
	 * the adapter cannot return changes nothing but that index. With a service present it hands
	 * over this playlist with auto-start off and sends the play action with TRACK_INDEX.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoStart(false);
				// Clearing the cached view makes syncPlaybackUi, which writes the title only when
				// this is null, rewrite it from the service.
				this.trackTitleView = null;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				if (!this.serviceBound)
				{
					this.serviceBinding = true;
					bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(resId);
	}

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

	/**
	 * Gives "radio_event": the type name lower-cased with "_event" appended.
	 */
	private static String getAnalyticsEvent()
	{
		String eventName = "Radio".toLowerCase();
		return eventName + "_event";
	}

	/**
	 * Publishes an empty-source playlist to the manager with this screen's path, automatic source,
	 * saved shuffle mode, repeat off and the class name as id, then asks the manager service to
	 * expand it from the four resource arrays and save the JSON. Refresh progress stays up until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107518_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107518/radio_playlist_480849_504518_107518";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio107518_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107518_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107518_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107518_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107518_track_types);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107518_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, restores the list
	 * scroll saved by savePlaybackState, then runs pending auto-play under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
				this, this.playlist, R.layout.audio_list_row_radio107518);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences is this activity's private file, separate from the named file used for
		// shuffle and repeat modes.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when no position was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCorrectFile = this.playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCorrectFile))
				{
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCorrectFile = this.playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCorrectFile))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A fixed, named file rather than this activity's own preferences; shuffle and repeat modes
	 * are kept here.
	 */
	private SharedPreferences getAppPreferences()
	{
		return this.getSharedPreferences("com.fenvanix.moscow.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; without one, the current playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	// Moves the current index of a newly loaded playlist to the track the service is playing
	private void syncServicePlaylist(Playlist foundPlaylist)
	{
		// The receiver assigns playlist before calling, so this.playlist is foundPlaylist here.
		// When the service's playlist is unrelated to the found one the method returns early and
		// the service keeps its own.
		if (this.audioService != null && foundPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(foundPlaylist))
					{
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service is playing; otherwise the item is searched for in the new list,
					// first as an item and then by URI.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = foundPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								// no match on the item itself, so try its URI
								newIndex = foundPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					// An index of -1 or one outside the list leaves the found playlist's current
					// index unchanged.
					if (foundPlaylist.isValidIndex(newIndex))
					{
						foundPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copying the playback state lets the new list show the service's play, pause or
				// stop state.
				foundPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached too when the service has no playlist, which simply takes the found one.
			this.audioService.setPlaylist(foundPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
	 * with repeat off and the saved shuffle mode, reconcile it with the service and rebind the
	 * list; LOADED also saves and resyncs the buttons and blinking, and EXPANDED hides the refresh
	 * progress. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds one the same as the old list, in which case the new list is
				// handed over below.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist foundPlaylist = Radio107518_PlaylistManager.getCurrentPlaylist();
				if (foundPlaylist != null)
				{
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					Radio107518.this.syncPlaybackUi();

					// A pause entered before this load sends no new broadcast, so blinking is
					// started here.
					if (audioService != null && isPlaybackActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist foundPlaylist = Radio107518_PlaylistManager.getCurrentPlaylist();
				if (foundPlaylist != null)
				{
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				Radio107518.this.hideRefreshAction();
			}
			else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING changes the
					// screen, by hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							Radio107518.this.hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE intent starts, so the
	 * service writes this object to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.moscow.Radio107518.PlaylistManager.action.SAVE", null, this, Radio107518_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107518_playlist.json");
		Radio107518_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Translates service broadcasts into UI changes: state changes set buttons, blinking and time;
	 * position changes update the time; now-playing text and errors go to the title. Every state
	 * change ends by redrawing the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio107518.this.isPlaybackActive())
			{
				// We're not using this playlist here.
				return;
			}

			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
				intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button, blinks the time from "0:00" and takes the
					// title from the service.
					case Preparing:
						if (Radio107518.this.audioService != null)
						{
							Radio107518.this.setTrackTitle(Radio107518.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null)
						{
							// The blinker may stop while the view is hidden, so it is made visible
							// again explicitly.
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					// Stopped resets the seek bar, shows "0:00" blinking and the play button, and
					// blanks the title unless it is already empty or the no_track text.
					case Stopped:
						if (Radio107518.this.seekBar == null)
						{
							Radio107518.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio107518.this.seekBar != null)
						{
							Radio107518.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							// leave it
						}
						else
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio107518.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
					Radio107518.this.seekBar.setProgress(position);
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
				String titleText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text blanks the title
				// unless it currently shows no_track or nothing: a stopped screen showing "Song"
				// that receives "Song" ends up with "".
				if (titleText == null || titleText.length() == 0)
				{
					titleText = getString(R.string.no_track);
				}
				else
				{
					if ((Radio107518.this.audioService != null) && (Radio107518.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							// leave it
						}
						else
						{
							titleText = "";
						}
					}
				}
				setTrackTitle(titleText);
			}
			else if ("com.fenvanix.moscow.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(action))
			{
				// Errors take the title slot; a broadcast without a message leaves the title
				// alone.
				String messageText = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if (messageText != null)
				{
					setTrackTitle(messageText);
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex for refreshAdapter, plus
	 * the playback state name and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int trackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1)
			{
				trackIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", trackIndex);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files in the background: a record marked available whose file
	 * is gone becomes unavailable, a downloaded one becomes available or drops to NONE, queued
	 * items start downloading when allowed, and stale PLAYING or STREAMING marks become STOPPED.
	 * The activity field must be set before execute, and the result tells onPostExecute whether
	 * rows need redrawing.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio107518 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;
			// Without a playlist or cache service nothing is checked and the result is false.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				boolean allowingAccess = CachePolicy.isCacheAvailable();
				boolean allowingDownload = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used so that no row
					// counts as current.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean equalItem = item.isSameAs(currentItem);

						if (this.activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.available)
							{
								// Accessible means access is allowed, the record has a non-empty
								// file name, and a file exists at that name's cache path.
								boolean accessable = allowingAccess && (this.activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!accessable)
								{
									this.activity.audioCacheService.setAvailable(uri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean accessable = allowingAccess && (this.activity.audioCacheService != null && cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (accessable)
								{
									this.activity.audioCacheService.setAvailable(uri, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items download only when downloads are allowed and the item
							// is downloadable and not live.
							if (allowingDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									this.activity.audioCacheService.download(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// A playing or streaming mark is kept only on the row the service
								// is actually playing.
								if (!samePlaylist || !equalItem)
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current row is marked STREAMING or PLAYING while playing, PAUSED
						// while paused, and left alone when stopped.
						if (samePlaylist && equalItem)
						{
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					int count = this.activity.playlist.size();
					// Without a service only the file checks run, and the continue statements skip
					// unchanged rows so dataChanged is set only for real changes.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						if (this.activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.available)
							{
								boolean accessable = allowingAccess && (this.activity.audioCacheService != null && cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!accessable)
								{
									this.activity.audioCacheService.setAvailable(uri, false);
								}
								else
								{
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean accessable = allowingAccess && (this.activity.audioCacheService != null && cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (accessable)
								{
									this.activity.audioCacheService.setAvailable(uri, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}

							dataChanged = true;
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as is.
			if (!isCancelled() && dataChanged && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when a service and a playlist both exist and the service's list isSameAs this one;
	 * receivers and UI sync use it to ignore other screens' playback.
	 */
	private boolean isPlaybackActive()
	{
		if (this.audioService != null && this.playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			return this.playlist.isSameAs(servicePlaylist);
		}
		else
		{
			return false;
		}
	}

	/**
	 * From API 23 the system write-settings permission must be granted; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Permission request codes; requestRingtonePermission and onRequestPermissionsResult map 1, 2
	 * and 3 to ringtone, notification and alarm sounds.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Distinct from the three permission codes so onActivityResult can recognise the return from
	 * the write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * When the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
	 * calls this again once it does.
	 */
	private void showRefreshAction()
	{
		this.refreshAnimating = true;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshAnimating = false;
		}
	}

	/**
	 * Removes the progress view if the item exists and always clears the flag, so a later menu
	 * build will not restart it.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Acts only while the service plays this playlist. The title is rewritten only when the cached
	 * title view is null, the time shows the service position or "0:00", progress ticks start
	 * while playing, and the buttons follow the service's playing state.
	 */
	private void syncPlaybackUi()
	{
		if (this.audioService != null && isPlaybackActive())
		{
			if (this.audioService.hasTrack())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int localPosition = audioService.getPosition();
				this.setTimeText(localPosition != -1 ? TimeFormatter.format(localPosition) : "0:00");
				if (this.audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(this.progressRunnable, 1000);
					}
				}
			}
			else
			{
				this.setTimeText("0:00");
			}

			boolean playing = this.audioService.isPlaying();
			this.updatePlayPauseButtons(playing);
		}
	}

	/**
	 * A grant in the first result runs setAsRingtone for the stored track with the type for the
	 * code; denials do nothing, and the pending pair is cleared for every code afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is pending, it
	 * continues to the storage permission step; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
				{
					this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service, matching the check in setAsRingtone.
			if (canSetRingtone && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track position set in onCreateItemContextMenu.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 first need write-settings access; with it they go straight to the
			// storage permission step, without it the user is sent to the settings screen first.
			case 1:
				if (canSetRingtone)
				{
					if (this.canWriteSettings())
					{
						this.requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					}
					else
					{
						this.requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound)
				{
					if (this.canWriteSettings())
					{
						this.requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						this.requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound)
				{
					if (this.canWriteSettings())
					{
						this.requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					}
					else
					{
						this.requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case 4:
			{
				if (canShare)
				{
					AudioItem currentItem = null;
					Intent intent = null;
					if (this.playlist != null)
					{
						currentItem = this.playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							String shareText = this.getListeningText(currentItem);
							// An item that yields no text falls back to listening to the station
							// name.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for it.
			case 6:
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null)
					{
						item.type.isLive();
						this.pendingTrackInfoItem = item;
						this.showDialog(Radio107518.DIALOG_TITLE_LOAD_REMOTE);
					}
				}
				break;
			case 11:
			{
				// start the download and play the file once it is ready
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLive())
					{
						// Builds a pending PLAY intent carrying track, player type 3, playlist id,
						// manager prefix, title and a pending reload of the JSON file, and hands
						// it to the cache download so playback can start when the file is ready.
						// Both request codes come from IdGenerator so the pending intents do not
						// collide.
						int autoplayRequestCode = IdGenerator.next();
						Playlist activePlaylist = this.playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", activePlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107518_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
						}
						Intent loadIntent = Radio107518_PlaylistManager.createLoadIntent(this, "Radio107518_playlist.json");
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent to AudioCacheService as a DOWNLOAD intent.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
								intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(intent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLive())
					{
						// Downloads without auto-play, directly or through a DOWNLOAD intent with
						// AUTOPLAY false.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
							intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs a bound cache service; without one this entry does nothing.
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null)
					{
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				this.playTrackAt(trackIndex);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (16, 17) reach the service only when it plays this playlist and the
			// chosen row is its current track.
			case 16:
			{
				boolean playlistIsLoaded = false;
				if (this.audioService != null && this.playlist != null)
				{
					Playlist servicePlaylist = this.audioService.getPlaylist();
					playlistIsLoaded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex);
				}

				if (playlistIsLoaded)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case 17:
			{
				boolean playlistIsLoaded = false;
				if (this.audioService != null && this.playlist != null)
				{
					Playlist servicePlaylist = this.audioService.getPlaylist();
					playlistIsLoaded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex);
				}

				if (playlistIsLoaded)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case 18:
			{
				boolean playlistIsLoaded = false;
				boolean stateChanged = false;
				if (this.audioService != null && this.playlist != null)
				{
					Playlist servicePlaylist = this.audioService.getPlaylist();
					// Resetting the current track rewinds the service and zeroes its cache
					// progress; any other track only has its cache progress zeroed, and only with
					// a bound cache service.
					playlistIsLoaded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex);
					if (playlistIsLoaded)
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.resetPosition();
						if (this.audioCacheService != null)
						{
							this.audioCacheService.updateProgress(this.playlist.getUrl(trackIndex), 0);
						}
						stateChanged = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.updateProgress(this.playlist.getUrl(trackIndex), 0);
						stateChanged = true;
					}
					if (stateChanged)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null)
					{
						// Deletes the cached file directly or through a DELETE intent to
						// AudioCacheService.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", item.uri);
							this.startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every group handled above reports the event consumed, even when its guard did nothing.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and plays its current index, or index 0
				// without a playlist.
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);

					this.startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlaybackActive being true guarantees audioService is non-null here. When the
				// service plays another list, previous and next only move this playlist's index
				// and redraw the rows.
				if (this.isPlaybackActive())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
				if (this.isPlaybackActive())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
				// Shuffle toggles from the stored mode, not the playlist field, so it flips
				// whatever getDefaultPlaylistMode reports.
				if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio107518_activity_title);

		// Fills the controls stub with the radio layout and hides the stub if inflation returned
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the ids set inside the inflated layout instead of replacing them.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		this.stopButton = (ImageButton) findViewById(R.id.stop);
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Only the first creation picks a default station name.
		if (this.stationNameId == -1)
		{
			this.stationNameId = StationNames.getDefaultId(this);
		}

		boolean trackInfoPending = false;
		// Restores the track info dialog state, status text and refresh flags saved by
		// onSaveInstanceState; a restored pending item marks a lookup that onPrepareDialog will
		// restart.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = this.getIntent();
		boolean fromNotification = false;
		if (launchIntent != null)
		{
			// Auto-play requests are read only on a fresh launch, so recreation does not replay
			// them; launches from the notification never auto-play track 0.
			this.pendingAutoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is idle the playlist is either loaded through it or built here from
		// resources; while it is busy, the pending reply broadcast delivers the playlist instead.
		if (!Radio107518_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio107518_track_types, R.array.Radio107518_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// Max age 0 when the track info dialog was showing or pending, else 86,400,000 ms,
				// which is 24 hours.
				long maxAgeMillis = this.showingTrackInfo || trackInfoPending ? 0L : 86400000L;
				this.loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107518/radio_playlist_480849_504518_107518";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio107518_track_files,
								 R.array.Radio107518_track_titles,
								 R.array.Radio107518_track_descriptions,
								 R.array.Radio107518_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getDefaultPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();

				this.refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio107518_track_types, R.array.Radio107518_track_files);
				// A busy manager after a fresh launch still decides whether the refresh item
				// belongs in the menu.
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio107518_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A toolbar color of -1 leaves the controls background unchanged; the text color always
		// goes to applyToolbarColors, where -1 means the theme color.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder = null;
		switch (id)
		{
			// The inflated view is kept in trackInfoView for onPrepareDialog to fill; OK and
			// cancel both clear showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						Radio107518.this.showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						Radio107518.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_TITLE_LOAD_REMOTE:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog creates a new one and onPrepareDialog runs again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							Radio107518.this.pendingTrackInfoItem = null;
							Radio107518.this.removeDialog(Radio107518.DIALOG_TITLE_LOAD_REMOTE);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showing, so the dialog always reflects the latest fields; each section's
		// heading, rule and text are shown only when its string is non-empty, and the title falls
		// back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO)
		{
			if (!this.showingTrackInfo || this.trackInfoView == null)
			{
				return;
			}

			TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
						? this.trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null)
				{
					artistView.setText(this.trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.VISIBLE);
				}

				if (albumView != null)
				{
					albumView.setText(this.trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.GONE);
				}
				if (albumView != null)
				{
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.VISIBLE);
				}

				if (yearView != null)
				{
					yearView.setText(this.trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.GONE);
				}
				if (yearView != null)
				{
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.VISIBLE);
				}

				if (shoutcastView != null)
				{
					shoutcastView.setText(this.trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.VISIBLE);
				}

				if (descriptionView != null)
				{
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll is applied after the new text has been laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, Radio107518.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionView != null)
				{
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TITLE_LOAD_REMOTE)
		{
			// Runs on every showing of the progress dialog, including its re-show after
			// recreation, where the restored pending item restarts the lookup. With no item the
			// dialog is removed through the handler, after this prepare call has returned.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Radio107518.this.removeDialog(DIALOG_TITLE_LOAD_REMOTE);
						}
					});
				}
			}
			else if (item.type.isLive())
			{
				// Live streams get a stream info lookup unless their URI matches lastFailedHtml,
				// in which case empty info is shown at once.
				if (this.isNewHtml(item.uri))
				{
					this.pendingTrackInfoItem = item;

					StreamInfoTask.ResultListener listener = new Radio107518TrackLoadListener(this, item);

					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					this.trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
				}
				else
				{
					TrackInfo2 rawInfo = TrackInfo2.empty();
					showTrackInfo(item, rawInfo);
				}
			}
			else
			{
				this.pendingTrackInfoItem = item;
				// Other items get a file info lookup whose callback clears the pending item and
				// passes the result to Radio107518InfoCallback.
				InfoCallback listener = new InfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						pendingTrackInfoItem = null;
						new Radio107518InfoCallback(Radio107518.this, item).onTrackInfo(info);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetInfoTask;
					try
					{
						String path = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Assets are opened under the playlist folder: folder "radio" and URI
						// "a.mp3" give "radio/a.mp3", while a null or empty folder leaves the URI
						// as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException exception)
					{
						// A file that cannot be opened clears the lookup and shows the title-only
						// dialog through the handler.
						exception.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
					}
				}
				else
				{
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					this.trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] {item.uri});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when enabled and removed
		// otherwise.
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the item existed is applied here.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is reloaded into the same layout after the superclass handles the delayed
		// load.
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any lookup, stops blinking and drops the service reference before the superclass
		// tears down.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		if (this.titleBlinker != null)
		{
			this.titleBlinker.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			// Shuffle items leave handled false, so after changing the mode they also pass to the
			// superclass.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise they pass
				// to the superclass.
				if (this.playlist != null)
				{
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				handled = true;
				// Saves the list position before re-expanding so refreshAdapter can scroll back to
				// it.
				this.savePlaybackState();
				this.expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				handled = true;
				String shareText = "";
				// Sharing prefers the service's now-playing text, skipped when empty or equal to
				// no_track, followed by the current item's URI when it has one; otherwise the
				// playlist's current item is described; an empty result becomes listening to the
				// station name.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String songText = this.audioService.getNowPlayingText();
					if (songText != null && songText.length() > 0 &&
							!songText.equals(this.getString(R.string.no_track)))
					{
						songText = getString(R.string.listening_to, songText);
						shareText = songText;
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = this.playlist.getCurrentItem();
					String songText = this.getListeningText(currentItem);
					shareText = songText;
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				break;

			case R.id.stop:
				handled = true;
				if (this.audioService != null)
				{
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		// Saves list position and playback state each time the screen leaves the foreground.
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh here: re-expanded if the manager last expanded, or
		// reloaded with a 24-hour max age if it last saved.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio107518_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the mark.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only while a lookup is in flight, so onCreate can tell
		// whether one was pending.
		if (this.pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastFailedHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read live from the dialog only while it is showing; otherwise the saved
		// bundle has no scroll entry and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3 unless a bind is already done or in
		// progress; onServiceConnected then finishes the sync.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;

			Intent startIntent = new Intent("com.fenvanix.moscow.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
			bindService(startIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null, and onStop nulls the fields, so
		// each start registers exactly one of each.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.moscow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.moscow.Radio107518.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Syncs now in case the service was already bound and no new broadcast will come.
		this.syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio107518_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds if bound or still binding, and clears both flags so the next onStart binds
		// afresh.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.playlistConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.titleBlinker != null)
		{
			this.titleBlinker.stop();
		}
		// The time view is made visible in case blinking stopped while it was hidden, and pending
		// progress ticks are removed from both views.
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setVisibility(View.VISIBLE);
			this.currentTimeView.removeCallbacks(this.progressRunnable);
		}
		if (this.seekBar != null)
		{
			this.seekBar.removeCallbacks(this.progressRunnable);
		}

		// Dropping the cached views makes the next syncPlaybackUi look them up again and rewrite
		// the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog and the dialog callbacks.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TITLE_LOAD_REMOTE = 3;
}
