package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files and registers its map with AudioCacheService
 * under the file's name before it reports LOADED; or reports FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA = "com.fenvanix.moscow.extra.";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String event;
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
			event = "LOADED";
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException e) {
			event = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.fenvanix.moscow.AudioCacheLoader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE",
					intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
