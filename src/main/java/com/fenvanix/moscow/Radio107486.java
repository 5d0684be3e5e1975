/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio107486_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the result,
 * refreshes the adapter and hands the playlist to the service. onStart binds the service and
 * registers the local receivers; onStop saves the playlist, unbinds and unregisters them.
 * AudioServiceReceiver updates the controls only while the service holds this activity's playlist.
 * A per-row context menu offers track info, sharing, cache actions, and setting a track as
 * ringtone, notification or alarm sound after permission round trips.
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
 * Listens for clicks on its own control buttons and takes PlaylistAdapter's item-click and
 * context-menu callbacks, so a tapped row goes to onItemClick and a long-pressed row's menu is
 * built by onCreateItemContextMenu.
 */
public class Radio107486 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO
	 * shows a spinner while the fetch runs, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
    /**
     * True when a refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu replays it, and it survives recreation under the bundle key
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
    int stationNameId = -1;
	/**
	 * Holds the ringtone kind chosen in the context menu (1 ringtone, 2 notification, 3 alarm),
	 * and pendingTrackIndex holds the playlist row it applies to; -1 in either means nothing is
	 * pending. The kind doubles as the runtime permission request code, so
	 * onRequestPermissionsResult can tell the three apart.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart; the service itself is always handed the literal 3
	 * in this class.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// References to our service.
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound once onServiceConnected runs.
	 * onStart checks both so a bind already in flight isn't repeated, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheLoader pendingLoader;
	private Radio107486.CacheSyncTask cacheTask;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private Toast toast = null;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
	 * Whichever of refreshAdapter or onServiceConnected first sees both playlist and service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotationValue = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedInstance;

	/**
	 * True while the track info dialog is up and cleared by its OK button or by cancel. It is
	 * saved across recreation; when set at creation, it forces a fresh playlist load with max age
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Fetch behind the progress dialog; cancelled and cleared when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and a
	 * non-null value is saved so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last live stream whose info fetch returned nothing. isNewLastBadHtml compares
	 * against it, so the same stream isn't queried again and its empty info is shown directly.
	 */
	volatile String lastBad7Html;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Whether the track resources describe a playlist that must go through the manager service; it
	 * also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not opened from a notification. It asks for track 0 to start once
	 * playlist and service are both ready, then is cleared.
	 */
	private boolean autoPlayPending;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	// Our UI controls.
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;
    /**
     * ARGB default: white at alpha 0xdf (223 of 255, about 87%). applyToolbarColors replaces it
     * from the toolbar theme or a palette swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;
	private boolean timeVisible = false;
	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Created along with the activity, on the main thread. It posts dialog work out of
	 * onPrepareDialog and out of fetch callbacks.
	 */
	private final Handler handler = new Handler();
    private Playlist playlist;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so two ticks make one blink. Before the time view is
			// found, a tick does nothing and timeVisible stays put.
			if(currentTimeView != null){
				if(timeVisible){
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and a web link
	 * appends its uri. Without a title the uri alone is used. A non-empty result goes through
	 * R.string.listening_to; with neither title nor uri it is empty.
	 */
	private String buildNowPlayingText(AudioItem item){
		String text = "";
		if(item != null && item.title != null && item.title.length() > 0){
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Parentheses appear only when at least one of artist, album and year is non-empty,
			// and the present ones are joined by ", ". For example, album "B" and year "1999"
			// without an artist give "Song (B, 1999)", and an artist alone gives "Song (A)".
			if(hasArtist || hasAlbum || hasYear){
				text += " (";
				if(hasArtist){
					text += artist;
					if(hasAlbum){
						text += ", " + album;
						if(hasYear){
							text +=  ", " + year;
						}
					}
					else if(hasYear){
						text += ", " + year;
					}
				}
				else if(hasAlbum){
					text += album;
					if(hasYear){
						text += ", " + year;
					}
				}
				else{
					if(hasYear){
						text += year;
					}
				}
				text += ")";
			}
			// For an item with a web link, the uri follows the title text after one space.
			if(item.hasUrl()){
				if(text.length() > 0){
					text += " ";
				}
				text += item.uri;
			}
		}
		else{
			if(item != null && item.uri != null && item.uri.length() > 0){
				text = item.uri;
			}
		}
		// Callers treat the empty result as "no text" and substitute the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Records the choice first because the confirm dialog, the permission prompt and
	 * onRequestPermissionsResult all finish later and read it back from these fields.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemId){
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = itemId;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Taken when the user already declined once; the request follows only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the ringtone kind 1, 2 or 3, matching the
								// cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio107486.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Negative reaches this listener because showConfirmDialog passes the
							// same one for both buttons; it drops the pending choice.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						// Back press or an outside touch cancels without a button, so the pending
						// choice is dropped here too.
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else{
			// Maps the menu kinds 1, 2 and 3 to RingtoneManager's types, which are what
			// setRingtoneFromItem and getRingtoneTypeName accept.
			switch(ringtoneType){
				case 1:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The work was started synchronously above, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service for Radio107486_playlist.json no older than maxAgeMs. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver
	 * expands the playlist instead when it gets the latter.
	 */
	private void loadPlaylist(long maxAgeMs){
		Intent intent = new Intent("com.fenvanix.moscow.Radio107486.PlaylistManager.action.LOAD", null, this, Radio107486_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107486_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		this.startService(intent);
	}

	/**
	 * Writes the mode to both the activity's and the service's playlist and stores its name under
	 * PLAYLIST_MODE, which getShuffleMode checks first; commit writes synchronously. A null or
	 * empty message skips the toast, as the options menu uses it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message){
		if(playlist != null){
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sp = getPrefs();
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Works like setPlaylistMode, but sets the service through setRepeatMode and stores the name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
		if(audioService != null){
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null){
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sp = getPrefs();
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel){
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows. The
	 * buttons are looked up lazily because the controls come from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying){
		final boolean playingThis = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null){
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(playButton != null){
			if(playingThis){
				playButton.setVisibility(View.GONE);
			}
			else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(playingThis){
				pauseButton.setVisibility(View.VISIBLE);
			}
			else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs a bound cache service. A null or empty name counts as not cached; otherwise the file
	 * at the service's path must exist.
	 */
	private boolean isCachedFileAvailable(String fileName){
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from the last stream whose info came back empty; a null
	 * uri gives false.
	 */
	private boolean isNewLastBadHtml(String html){
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * On API 23 and later, changing a system sound needs the write-settings grant, which only the
	 * system settings screen gives. OK opens that screen for this package, and onActivityResult,
	 * matched by code 50, resumes from the pending fields.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemId){
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.moscow"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist nextPlaylist){
		if (audioService != null && nextPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the old one, its index is left alone and
				// only the playback state is copied. Otherwise the new list must be the same
				// playlist as the service's, or the service keeps its own and nothing is handed
				// over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(nextPlaylist)){
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise that item is searched in the new list, first by
					// identity and then by uri; the result is -1 when the item is gone or nothing
					// plays.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
						AudioItem trackToCue = audioService.getCurrentItem();
						if(trackToCue != null){
							index = nextPlaylist.indexOf(trackToCue);
							if(index == -1){
								index = nextPlaylist.indexOfUri(trackToCue.uri);
							}
						}
						else{
							index = -1;
						}
					}
					// An index of -1 or one past the list leaves the new playlist's own current
					// index.
					if(nextPlaylist.isValidIndex(index)){
						nextPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the new list reflects what is actually
				// playing.
				nextPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet, which then simply receives this
			// one.
			audioService.setPlaylist(nextPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is kept and re-texted, so quick successive messages replace each other instead of
	 * queuing.
	 */
	private void showToast(String message){
		if(message != null && message.length() > 0){
			if(toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text){
		if(currentTimeView == null){
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(text);
		}
	}

	/**
	 * A textColor of -1 means take the control color of the toolbar theme. If no toolbar theme is
	 * set, the previous color stays, starting at 0xdfffffff.
	 */
	private void applyToolbarColors(int textColor){
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.textColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyles(this, toolbarTheme));
            }
        }
        else{
            this.textColor = textColor;
        }
        this.toolbarTextColor = this.textColor;
        // toolbarTextColor is the toolbar theme's accent, with textColor as the fallback; without
        // a theme it equals textColor.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyles(this, toolbarTheme), this.textColor);
        }

		ImageView v = (ImageView) this.findViewById(R.id.play);
		if(v != null){
			// SRC_IN keeps each icon's shape and alpha and replaces its color with textColor.
			v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) this.findViewById(R.id.pause);
		if(v != null){
			v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) this.findViewById(R.id.track_title);
		if(tv != null){
			tv.setTextColor(this.textColor);
		}
		tv = (TextView) this.findViewById(R.id.time_current);
		if(tv != null){
			tv.setTextColor(this.textColor);
		}
		v = (ImageView) this.findViewById(R.id.stop);
		if(v != null){
			v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: mounted external storage, a playlist, a valid row, a non-live
	 * item, and, for the ringtone type, a device with a phone radio. Each failure shows a long
	 * toast and returns. The work itself goes to SetRingtoneService as an intent carrying the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist != null){
			AudioItem item = null;
			if(playlist.isValidIndex(itemId)){
				item = playlist.getItem(itemId);
			}
			if(item != null){
				if(item.type.isLiveStream()){
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvanix.moscow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			else{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * statusText keeps the shown title so it can be saved in the bundle and compared against the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String title){
		this.statusText = title;
		if(trackTitleView == null){
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

    /**
     * The local current index moves first. The item then comes from the adapter, so without an
     * adapter or item nothing plays; recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index){
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if(currentItem != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Starting, not only binding, lets the service outlive this activity's binding;
            // TRACK_INDEX names the row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing the cached view makes refreshPlaybackUi rewrite the title from the service
            // on its next run.
            this.trackTitleView = null;
            // When unbound, onServiceConnected refreshes the UI once the bind completes; when
            // already bound, the UI is refreshed now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

	/**
	 * Takes RingtoneManager types, not the menu kinds 1 to 3; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType){
		final int resId;
		switch(ringtoneType){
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
		return getString(resId);
	}

	private static String getAnalyticsEventName(){
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The expander's playlist carries the path, the saved shuffle mode, repeat OFF and the class
	 * name as id. It is put in the manager's static current-playlist slot before the intent with
	 * the four resource array ids starts. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.fenvanix.moscow.Radio107486.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio107486_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio107486/radio_playlist_480849_504518_107486";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist playlist = expander.build();
		Radio107486_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107486_track_files);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107486_track_titles);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107486_track_descriptions);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107486_track_types);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107486_playlist.json");
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
	 * listIndex row saved by savePlaylistState, or 0 if none was saved.
	 */
	private void refreshAdapter(){
		if(recyclerView == null){
			return;
		}
		if(recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107486));
		}
		else{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if(sp != null){
			int index = sp.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play needs both the playlist and the service, so this method and onServiceConnected
		// each try it; whichever runs with both ready plays and clears the request.
		if(playlist != null && audioService != null){
			if(autoPlayTrack >= 0){
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when stopped, or when paused on a
				// different playlist. A pause on this same playlist is left in place.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist){
					playTrack(autoPlayTrack);
				}
				// An explicit track is consumed even when the service was busy, so it is attempted
				// only once.
				autoPlayTrack = -1;
			}
			else{
				if(!autoPlayPending){
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist){
					playTrack(0);
				}
			}
			// Clears the pending start after the one attempt, whether or not it played.
			autoPlayPending = false;
		}
	}

	@Override
	public void onItemClick(int index){
		// A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
		if(index < 0){
			return;
		}
        playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null || !playlist.isValidIndex(position)){
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if(item != null){
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio as well as its flag; the notification and alarm
		// entries don't.
		boolean cellularPhone = isCellularPhone();

		if(ringtoneAllowed && cellularPhone){
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed){
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed){
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed){
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio107486_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Radio107486.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A preference file opened by name, so any code in the app using that name gets the same file.
	 * This differs from getPreferences(MODE_PRIVATE) in savePlaylistState and refreshAdapter,
	 * which is tied to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.fenvanix.moscow.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks in this order: the saved PLAYLIST_MODE name, the activity playlist's mode, the
	 * service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException on a stored name
	 * that isn't a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode sm = null;
		SharedPreferences sp = getPrefs();
		String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null){
			sm = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(sm == null){
			if (playlist != null){
				sm = playlist.shuffleMode;
			}
			else if (audioService != null){
				sm = audioService.getShuffleMode();
			}
			else{
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (the lookup gives -1). It
	 * also saves the playlist's playback state name and current index, all to this activity's own
	 * preferences.
	 */
	private void savePlaylistState(){
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", index);
        if(playlist != null){
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
		editor.commit();
	}
	
	/**
	 * Gates the receiver and most UI refreshes: true only when the service's playlist is the same
	 * playlist as this one.
	 */
	private boolean isPlayingCurrentPlaylist(){
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, counts as not a phone; a missing
	 * TelephonyManager counts as a phone.
	 */
	private boolean isCellularPhone(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the request is kept in refreshSpinning for onCreateOptionsMenu to
	 * replay.
	 */
	private void showRefreshProgress(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else{
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu creation doesn't restart the spinner.
	 */
	private void hideRefreshProgress(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. A title is set only when the cached
	 * title view is null, as after playTrack or onStop, and a position of -1 shows "0:00".
	 * progressUpdater is removed before posting so at most one copy is queued on the time view.
	 */
	private void refreshPlaybackUi(){
		if(audioService != null && isPlayingCurrentPlaylist()){
			if(audioService.hasTrack()){
				if(trackTitleView == null){
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null){
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static slot, then SAVE writes it to
	 * Radio107486_playlist.json; completion is announced as PLAYLIST_SAVED.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.fenvanix.moscow.Radio107486.PlaylistManager.action.SAVE", null, this, Radio107486_PlaylistManager.class);
		intent.putExtra("com.fenvanix.moscow.PlaylistManager.extra.FILENAME", "Radio107486_playlist.json");
		Radio107486_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS){
			// Retrying through setRingtoneWithPermission still checks the storage permission. A
			// refused write-settings grant drops the pending choice.
			if(canWriteSettings()){
				if(pendingPermissionRequest != -1 && pendingTrackIndex != -1){
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle button clicks for main UI elements.
	@Override
	public void onClick(View view){
		if(view == null){
			return;
		}
		int id = view.getId();
		if(id == R.id.play){
			if(audioService != null){
				// The service is given this playlist before PLAY, together with the current row (0
				// without a playlist) and player type 3.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause){
			if(audioService != null){
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if(id == R.id.stop){
			if(audioService != null){
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if(id == R.id.prev){
            // When the service plays this playlist, it moves tracks itself. Otherwise only the
            // local cursor moves and the rows redraw, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
            }
            else if(playlist != null){
                playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if(id == R.id.next){
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if(playlist != null){
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
        else if(id == R.id.indicator_shuffle){
            // Toggles from getShuffleMode, so the persisted mode decides; for example, SEQUENTIAL
            // becomes SHUFFLE with the shuffle-is-on toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else{
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat){
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode m = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(m){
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

	/* Callback called when a menu item is clicked for a particular playlist item. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateItemContextMenu, and the group id selects
		// the action. An id of -1 means the item was not one of ours.
		final int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Setting pendingItem before showDialog lets onPrepareDialog start the
						// fetch for this item.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					} else {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		}
		Intent intent;
		switch (groupId) {
			case 1:
				if(ringtoneAllowed){
					// Sound entries first need the write-settings grant; setRingtoneWithPermission
					// then checks the storage permission. The same pattern repeats for groups 2
					// and 3.
					if(canWriteSettings()){
						setRingtoneWithPermission(1, id);
					}
					else{
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				// Handle Set Notifications menu item
				if(notificationAllowed){
					if(canWriteSettings()){
						setRingtoneWithPermission(2, id);
					}
					else{
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				// Handle Set Alarm menu item
				if(alarmAllowed){
					if(canWriteSettings()){
						setRingtoneWithPermission(3, id);
					}
					else{
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				// Handle Share menu item
				if(shareAllowed){
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Falls back to "listening to" the station name when the item has
							// neither title nor uri.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if(nowPlayingText.length() == 0){
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							startActivity(intent);
						}
						else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// With flags 0, a request code and intent that matched an existing
						// PendingIntent would hand back the old one with its old extras, so a
						// later download could fire an earlier track.
						int requestCode = IdGenerator.next();
						// The play intent carries the row, player type 3, the playlist id, the
						// manager's action prefix, the title when present and a pending load
						// intent for the saved playlist file.
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.fenvanix.moscow.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.moscow.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_MANAGER_PREFIX", Radio107486_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fenvanix.moscow.extra.TITLE", title);
						}
						Intent loadIntent = Radio107486_PlaylistManager.createLoadIntent(this, "Radio107486_playlist.json");
						// The load intent gets its own IdGenerator.next() code for the same reason
						// the play intent does.
						playIntent.putExtra("com.fenvanix.moscow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent starts the cache service with the same uri and autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							// Returns at once because the bound service took the request; the
							// intent below serves only an unbound cache service.
							return true;
						}
						intent = new Intent("com.fenvanix.moscow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.moscow.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				break;
			case 13:
				// Cancel the download
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; without it, this entry does
					// nothing.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist; other rows are left alone.
				boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if(isCurrentTrack){
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				isCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if(isCurrentTrack){
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
                if(this.audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track, the playback position is reset as well. Any
                    // other row only has its cached progress set to 0, which needs the bound cache
                    // service. Rows redraw only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        // Stop the playing media.
                        this.audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }
                    if(changed){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.fenvanix.moscow.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.moscow.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/* Called when the activity is created for the first time.	*/
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio107486_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the inflated root's id from its own layout instead of replacing it.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up click listeners for the play/pause/etc. buttons.
		if(playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Later methods use recyclerView directly, so the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes don't alter its own size, so it can skip
		// relaying itself out.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station name is used in share texts when no track text is available.
		if (stationNameId == -1) {
			stationNameId = StationNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		// Restored keys must match those written in onSaveInstanceState. gettingTrackInfo is true when a
		// track info fetch was under way at the time of saving.
		if (savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null){
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if(intent != null){
			// Read only on a fresh launch, so a rotation doesn't replay the auto-play request.
			if(savedInstanceState == null){
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Restored instances and notification launches don't auto-start track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		//Load Audio Playlist.
		if(!Radio107486_PlaylistManager.isLoadingOrExpanding(this)){
			// Reached only when the manager is idle. Expandable resources are loaded from the
			// saved file through the manager, with the result arriving in PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107486_track_types, R.array.Radio107486_track_files);
			if(playlistExpandable){
				this.needRefreshAction = true;
				// Max age is 0 when a track info dialog was showing or being fetched; otherwise it
				// is 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMs = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMs);
			}
			else{
				// A fixed playlist is built from the resource arrays here and shown at once, with
				// no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio107486/radio_playlist_480849_504518_107486";
				expander = expander.withResources(this, R.array.Radio107486_track_files, R.array.Radio107486_track_titles, R.array.Radio107486_track_descriptions, R.array.Radio107486_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshAdapter();
			}
		}
		else{
			// The manager is already busy, as across a rotation, so no new request is made. After
			// recreation, playlistExpandable and needRefreshAction come from the bundle instead.
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107486_track_types, R.array.Radio107486_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if(Radio107486_PlaylistManager.isExpanding(this)){
				this.showRefreshProgress();
			}
		}

		// Set the hardware buttons to control the music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad if necessary
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null){
			this.displayRotationValue = display.getRotation();
		}
		// -1 asks for the theme's colors until a palette swatch arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated once per created dialog; onPrepareDialog fills it each time it is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog){
							showingTrackInfo = false;
						}
					}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				//Show progress dialog with cancel button.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog
				// creates it anew and onPrepareDialog starts a new fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//Cancel the current operation if it hasn't completed yet.
						if(infoTask != null){
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null){
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is replayed onto it.
		if(needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshSpinning){
				this.showRefreshProgress();
			}
		}
		else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override	
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		// Show the ad if necessary
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override 
	protected void onDestroy() {
		// Unbinding and receiver cleanup happen in onStop; here only the fetch and references are
		// dropped.
		if(infoTask != null){
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Handle Refresh menu item
				savePlaylistState();
				// The scroll row was saved just before, so refreshAdapter can return to it once
				// the expanded list arrives.
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// The shuffle entries leave handled false, so super.onOptionsItemSelected still runs
			// and its answer becomes the return value.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffle, null);
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffle, null);
				break;
			case R.id.stop:
				if(audioService != null){
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				final String nowPlayingText;
				String blobText = "";
				// The share text is built in three steps. First choice is the service's
				// now-playing text, unless it is the no_track string, plus the current item's uri
				// if it has one. Failing that, it uses the activity's current item via
				// buildNowPlayingText, and finally "listening to" the station name.
				if(audioService != null && audioService.hasTrack()){
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))){
						blobText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasUrl()){
						if(blobText.length() > 0){
							blobText += " ";
						}
						blobText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1){
					blobText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(blobText.length() == 0){
					blobText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
				}
				nowPlayingText = blobText;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
		}

		if(!handled){
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause keeps the scroll row and playback state even if the process is
		// killed afterwards.
		savePlaylistState();
        retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream statistics, description) shows its heading,
		// divider and text only when its field is non-empty. Only the title falls back to a fixed
		// string, track_has_no_title.
		if(id == DIALOG_TRACK_INFO){
			if(showingTrackInfo && trackInfoView != null){
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(tv != null){
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v1 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0){
					if(v != null){
						v.setVisibility(View.VISIBLE);
					}
					if(v1 != null){
						v1.setVisibility(View.VISIBLE);
					}
					if(tv != null){
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(v != null){
						v.setVisibility(View.GONE);
					}
					if(v1 != null){
						v1.setVisibility(View.GONE);
					}
					if(tv != null){
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v1 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if(v != null){
						v.setVisibility(View.VISIBLE);
					}
					if(v1 != null){
						v1.setVisibility(View.VISIBLE);
					}
					if(tv != null){
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(v != null){
						v.setVisibility(View.GONE);
					}
					if(v1 != null){
						v1.setVisibility(View.GONE);
					}
					if(tv != null){
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v1 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0){
					if(v != null){
						v.setVisibility(View.VISIBLE);
					}
					if(v1 != null){
						v1.setVisibility(View.VISIBLE);
					}
					if(tv != null){
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(v != null){
						v.setVisibility(View.GONE);
					}
					if(v1 != null){
						v1.setVisibility(View.GONE);
					}
					if(tv != null){
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v1 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if(v != null){
						v.setVisibility(View.VISIBLE);
					}
					if(v1 != null){
						v1.setVisibility(View.VISIBLE);
					}
					if(tv != null){
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(v != null){
						v.setVisibility(View.GONE);
					}
					if(v1 != null){
						v1.setVisibility(View.GONE);
					}
					if(tv != null){
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v1 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0){
					if(v != null){
						v.setVisibility(View.VISIBLE);
					}
					if(v1 != null){
						v1.setVisibility(View.VISIBLE);
					}
					if(tv != null){
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null){
							// Posted so the scroll happens after the new description is laid out,
							// when the view has the height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else{
					if(v != null){
						v.setVisibility(View.GONE);
					}
					if(v1 != null){
						v1.setVisibility(View.GONE);
					}
					if(tv != null){
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO){
			//Make certain there is an AudioItem.
			final AudioItem item = pendingItem;
			// A live stream is queried unless this uri already came back empty, in which case
			// empty info is shown directly.
			if(item != null){
				if(item.type.isLiveStream()){
					if(isNewLastBadHtml(item.uri)){
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener(){
							@Override
							public void onResult(TrackInfo2 result){
								// A null or empty answer records the uri, so the next request for
								// it skips the query.
								if(result == null || result == TrackInfo2.empty()){
									lastBad7Html = item.uri;
								}
								showTrackInfo(item, result);
							}
						});
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				// Clears pendingItem on completion, then hands the result to
				// Radio107486InfoCallback for this item.
				InfoCallback onDone = new InfoCallback(){
					@Override
					public void onTrackInfo(TrackInfo result){
						pendingItem = null;
						new Radio107486InfoCallback(Radio107486.this, item).onTrackInfo(result);
					}
				};

				if(item.isAsset()){
					AssetInfoTask task = new AssetInfoTask(onDone);
					infoTask = task;
					try{
						String id3Path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder: folder "music" and uri
						// "a.mp3" give "music/a.mp3", and a null or empty folder uses the uri
						// alone.
						final String uriPath = folder != null && !"".equals(folder) ? folder + "/" + id3Path : id3Path;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uriPath)});
						return;
					}
					catch(IOException ioe){
						ioe.printStackTrace();
						infoTask = null;
						pendingItem = null;
						// When the asset can't be opened, the dialog still completes, with empty
						// info.
						final Handler handler = this.handler;
						if(handler != null){
							handler.post(new Runnable(){
								@Override
								public void run(){
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(onDone);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, as after recreation once a fetch ended, there is nothing to
			// fetch. The spinner's removal is posted, so it runs after preparation returns.
			final Handler handler = this.handler;
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public void run(){
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission. grantResults can be empty when the
		// prompt is interrupted, which counts as a refusal.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending choice is dropped after any result, granted or not.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh. An EXPANDED status expands again, a SAVED one reloads
		// the file if it is under 86,400,000 ms (24 h) old, and other statuses do nothing.
		if(this.playlistExpandable){
			AdHelper.refresh();
			//playlist may need to be refreshed, but only if it is expandable.
			PlaylistStatus status = Radio107486_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED){
				long maxAgeMs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMs);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys must match what onCreate reads back. The pending item is stored only when set,
		// so its absence means no fetch was running.
		if(pendingItem != null){
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise no scroll
		// is written and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null){
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null){
				trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
        // travel in the bind intent.
        if (!this.serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.moscow.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so each onStart–onStop pair registers once. LocalBroadcastManager delivers
		// only broadcasts sent within this process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.moscow.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.moscow.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio107486.AudioServiceReceiver();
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
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Ensure the UI is accurate.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // Saved only when the manager can load it back and isn't already saving or expanding.
        if(playlistExpandable){
            //Save playlist only if it can be loaded back
            if(!Radio107486_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still in progress is unbound too, since bindService has already registered the
        // connection.
        if (this.serviceBound || this.serviceBinding) {
			unbindService(serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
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

        // Dropping the cached title view makes the next refreshPlaybackUi set the title from the
        // service.
        trackTitleView = null;
		if(currentTimeView != null){
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// onServiceConnected starts the blink again while paused.
		if(blinkTimer != null && currentTimeView != null){
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The Stopped handler in AudioServiceReceiver looks the seek bar up again when needed.
		progressSeekBar = null;

        // Also clears refreshSpinning, so no spinner is replayed after a restart unless a new
        // request sets it.
        hideRefreshProgress();
    }

	@Override
	protected void onToolbarSwatchReady(int vibrantDark, int vibrantTextColor) {
		// -1 means no dark swatch, leaving the control background as is; the text color goes
		// through applyToolbarColors, where -1 again means theme colors.
		if(vibrantDark != -1){
			toolbarColor = vibrantDark;
			LinearLayout cs = (LinearLayout) this.findViewById(R.id.music_controls);
			if(cs != null){
				cs.setBackgroundColor(toolbarColor);
			}
		}
		this.applyToolbarColors(vibrantTextColor);
	}

	/**
	 * The empty body keeps the superclass's onUserLeaveHint from running.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef. A null get() leaves audioService
			// null, and each later step checks for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Ensure the UI is accurate.
			refreshPlaybackUi();

			// Resumes the blinking time if the service is paused on this playlist.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null){
					blinkTimer.start();
				}
			}

			//Check to see that the service isn't handling a different playlist.
			if (playlist != null && audioService != null) {
				final Playlist playlistFromService = audioService.getPlaylist();
				// An empty service receives this playlist. When the service already holds the same
				// playlist, its instance is adopted, so activity, adapter and service share one
				// index and state. A different playlist is left playing untouched.
				if (playlistFromService == null || playlistFromService.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSameAs(playlistFromService)) {
						playlist = playlistFromService;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(audioAdapter != null){
							audioAdapter.setPlaylist(playlistFromService);
						}
					}
				}

				// Start the media.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Same start rule as refreshAdapter: stopped, or paused on a different playlist.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if(autoPlayTrack >= 0) {
					if(canStart){
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending){
					if(canStart){
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio107486_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			//Cancel any pending loading item.
			pendingLoader = null;
		}
	};

	void showTrackInfo(final AudioItem item, final TrackInfo2 result){
		// Clears the fetch state at once; the dialog work is posted to the handler so it runs on
		// the main thread.
		infoTask = null;
		pendingItem = null;
		final Handler handler = this.handler;
		if(handler != null){
			handler.post(new Runnable(){
				@Override
				public void run(){
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An empty result gives the item title only, with blank stream statistics.
					// Otherwise the song title follows two line separators: item "Radio" and song
					// "Hit" give "Radio", a blank line, then "Hit".
					if(result == null || result == TrackInfo2.empty()){
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else{
						String lb = System.getProperty("line.separator");

						final String titleText;
						if(result.getSongTitle().length() > 0){
							titleText = item.title + lb + lb + result.getSongTitle();
						}
						else{
							titleText = item.title;
						}

						trackInfoTitle = titleText;

						// Five lines: online when status is non-zero, else offline; then current
						// and unique listeners, peak, max and bitrate, all from formatted string
						// resources.
						String streamInfoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lb + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ lb + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ lb + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ lb + getString(R.string.metadata_bitrate, result.bitrate);

						trackInfoShoutcast = streamInfoText;
					}

					// Fields this path doesn't supply are blanked, so values from an earlier
					// dialog don't show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(item.uri);
				}
			});
		}
    }
	
	// Update the time indicator to reflect the current time of the media player.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while playing, on the seek bar when one exists,
			// else on the time view. Once the service stops playing, it stops rescheduling until
			// refreshPlaybackUi posts it again. A -1 position shows "0:00".
			if(audioService != null){
                if(progressSeekBar != null){
                    int pos = audioService.getPosition();
                    if(pos != -1){
                        progressSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else{
                        progressSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");

                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    int pos = audioService.getPosition();
                    if(pos != -1){
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else{
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
            // Broadcasts while the service holds a different playlist are ignored entirely.
            if(!isPlayingCurrentPlaylist()){
                return;
            }
			if ("com.fenvanix.moscow.broadcast.STATE_CHANGED".equals(intentAction)) {
				// Refresh all of the interface's visible controls.
                String stateName = intent.getStringExtra("com.fenvanix.moscow.extra.STATE");
                intent.getIntExtra("com.fenvanix.moscow.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch(playerState){
					// Preparing already shows the pause button and resets the time to 0:00.
					case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
                        if(progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused blinks the time; Preparing, Playing, Stopped or onStop stop it and
					// leave the time visible.
					case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
						break;
					case Stopped:
                        if(progressSeekBar == null){
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}

                        // A Stopped service blanks the title, except when it already shows the
                        // no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
				}
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
			}
            else if("com.fenvanix.moscow.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if(progressSeekBar != null){
                    // The position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else{
                    int pos = intent.getIntExtra("com.fenvanix.moscow.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
			else if ("com.fenvanix.moscow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Update the title with now playing text.
				String nowPlayingText = intent.getStringExtra("com.fenvanix.moscow.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While stopped, a non-empty text is
				// replaced by "" unless the title already reads no_track.
				if(nowPlayingText == null || nowPlayingText.length() == 0){
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.moscow.broadcast.ERROR".equals(intentAction)) {
				String statusMessage = intent.getStringExtra("com.fenvanix.moscow.extra.ERROR_MESSAGE");
				if(statusMessage != null){
					setTrackTitle(statusMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.moscow.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fenvanix.moscow.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            if ("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before playlist is replaced, so it compares the service against the old
                // list: true when the service has none or holds that same playlist.
                boolean mergeServicePlaylistData = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextPlaylist = Radio107486_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    // A loaded playlist starts with repeat OFF and the persisted shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the adopted playlist, with these modes, back through the manager.
                    savePlaylist();

                    if (mergeServicePlaylistData) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null){
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                //Probably have no saved playlist, so try to refresh it.
                expandPlaylist();
            }
            else if ("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean mergeServicePlaylistData = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextPlaylist = Radio107486_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (mergeServicePlaylistData) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.moscow.Radio107486.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusString = intent.getStringExtra("com.fenvanix.moscow.PlaylistManager.extra.STATUS");
                if(statusString == null){
                    return;
                }
                // valueOf throws if the status string isn't a PlaylistStatus name.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                // Only expansion errors hide the spinner; load and save errors leave the UI as is.
                switch(status){
                    case ERROR_SAVING:
                    case ERROR_LOADING:{
                        break;
                    }
                    case ERROR_EXPANDING:{
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

	/**
	 * On a worker thread, compares each playlist item's cache record with files on disk and with
	 * the service's current track. It then redraws the rows on the main thread if any record
	 * changed. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask{

		Radio107486 activity;

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground; a cancelled run, no change or a missing list skips
			// the redraw.
			boolean changed = (Boolean)result;
			if (isCancelled() || !changed || activity.recyclerView == null){
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist p = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if(p == null || activity.audioCacheService == null){
				if(activity.playlist != null){
					AudioCacheService acs = activity.audioCacheService;
				}
				return new Boolean(changed);
			}
			// Cache availability and download permission are read once per run, not per item.
			boolean enabled = CachePolicy.isCacheAvailable();
			boolean queue = CachePolicy.isDownloadAllowed();

			if(activity.audioService != null){
				boolean isCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
				// isCancelled is checked before each item, so a cancel from onStop ends the loop
				// early.
				for (int i = 0, ilen = activity.playlist.size(); i < ilen && !isCancelled(); ++i) {

					AudioItem item = activity.playlist.getItem(i);
					if(item == null){
						continue;
					}
					String path = item.uri;
					boolean trackIsCurrent = item.isSameAs(currentItem);
					if(activity.audioCacheService.isTracked(path)){
						CacheItem ci = activity.audioCacheService.getItem(path);
						// A record marked available whose file is gone, or with caching disabled,
						// becomes unavailable. A DOWNLOADED record not marked available becomes
						// available if its file exists, else it resets to NONE.
						if(ci.available){
							boolean fileFound = enabled && activity.isCachedFileAvailable(ci.fileName);
							if(!fileFound){
								activity.audioCacheService.setAvailable(path, false);
								changed = true;
							}
						}
						else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileFound = enabled && activity.isCachedFileAvailable(ci.fileName);
							if(fileFound){
								activity.audioCacheService.setAvailable(path, true);
							}
							else{
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = ci.state;
						// Queued items start downloading when policy allows and they are
						// downloadable, non-live tracks. A record left PLAYING or STREAMING for a
						// track that isn't current becomes STOPPED.
						if(queue && state == CacheItem.CacheState.QUEUED){
							if(item.isDownloadable() && !item.type.isLiveStream()){
								activity.audioCacheService.download(item.uri);
							}
						}
						else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentItem || !trackIsCurrent)) {
							activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The service's current track is marked STREAMING or PLAYING while playing and
					// PAUSED while paused, which counts as a change on every run.
					if(isCurrentItem && trackIsCurrent){
						if(activity.audioService.isPlaying()){
							if(activity.audioService.isStreaming()){
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
							}
							else{
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if(activity.audioService.isPaused()){
							activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else{
				// Without a service, only the availability rules run, and play states are left as
				// they are.
				for (int i = 0, ilen = activity.playlist.size(); i < ilen && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if(item == null){
						continue;
					}
					String path = item.uri;
					if(activity.audioCacheService.isTracked(path)){
						CacheItem ci = activity.audioCacheService.getItem(path);
						if(ci.available){
							if(enabled && activity.isCachedFileAvailable(ci.fileName)){
								continue;
							}
							activity.audioCacheService.setAvailable(path, false);
						}
						else{
							if(ci.state != CacheItem.CacheState.DOWNLOADED){
								continue;
							}
							if(enabled && activity.isCachedFileAvailable(ci.fileName)){
								activity.audioCacheService.setAvailable(path, true);
							}
							else{
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}
	}
	
}
