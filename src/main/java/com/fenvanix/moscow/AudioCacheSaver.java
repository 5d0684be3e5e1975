package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file's name into that file of
 * the app's private files, in the foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	static final String EXTRA = "com.fenvanix.moscow.extra.";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheUpdater.startForeground(this, R.id.audio_cache_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String event = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				event = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.fenvanix.moscow.AudioCacheSaver.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename));
	}
}
