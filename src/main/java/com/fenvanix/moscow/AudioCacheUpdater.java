package com.fenvanix.moscow;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: marks the entry
 * downloaded in that file's map, registered or read, and saves the file, in the foreground. It
 * reports SAVED, with the download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String EXTRA = "com.fenvanix.moscow.extra.";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	/**
	 * Puts a service that was started in the foreground into it, as Android 8 asks.
	 */
	static void startForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build();
		service.startForeground(id, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this, R.id.audio_cache_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "KEY", key);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setAvailable(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result.setAction("com.fenvanix.moscow.AudioCacheUpdater.broadcast.SAVED")
				.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"))
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			result.setAction("com.fenvanix.moscow.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
