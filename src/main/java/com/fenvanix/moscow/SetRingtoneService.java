/*
 * onHandleIntent reads the item, asset folder and sound type from PREFIX extras, rejects a missing
 * or live item, and otherwise lets setSound copy the audio and set the default. Every path ends in
 * one local broadcast, RINGTONE_SET or ERROR, carrying the type, plus a toast posted to the main
 * thread.
 */
package com.fenvanix.moscow;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves a track as the ringtone, notification sound or alarm sound: copies it into the shared
 * folder of that kind of sound, adds it to the media store and makes it the default. It reports
 * RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Namespace for every extra key and broadcast action this service reads or sends; senders and
	 * receivers must use the same prefix.
	 */
	static final String PREFIX = "com.fenvanix.moscow.SetRingtoneService.";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means ringtone. Any value other than alarm or notification also gets the
		// ringtone label and folder, but it is passed unchanged to the IS_ flags and to
		// setActualDefaultRingtoneUri.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
			: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		Intent result;
		// A null or live item fails at once, before any storage is touched.
		if (item == null || item.type.isLive()) {
			result = error(getString(R.string.unable_to_set_live_stream, soundName));
		} else {
			try {
				setSound(item, folder, type);
				result = new Intent(PREFIX + "RINGTONE_SET");
				toast(getString(R.string.sound_set, soundName));
			} catch (IOException | RuntimeException e) {
				result = error(getString(R.string.unable_to_set_sound, soundName));
			}
		}
		// Both result kinds get the type and CATEGORY_DEFAULT, and every category on an intent
		// must appear in a receiver's IntentFilter.
		result.putExtra(PREFIX + "RINGTONE_TYPE", type).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Intent error(String message) {
		toast(message);
		return new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", message);
	}

	private void toast(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Copies the track into the shared folder of its kind of sound, through the media store from
	 * Android 10 on and as a file before, and makes it the default sound of that kind.
	 */
	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: Environment.DIRECTORY_RINGTONES;
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
		// A null or empty title becomes sound, and each character outside letters, digits, space,
		// dot, underscore and hyphen becomes _, so Hits: Vol/2 gives Hits_ Vol_2.
		String name = (item.title == null || item.title.isEmpty() ? "sound" : item.title)
			.replaceAll("[^A-Za-z0-9 ._-]", "_");
		// With extension mp3 that name gives Hits_ Vol_2.mp3; with no extension found, no dot is
		// added.
		String fileName = extension.isEmpty() ? name : name + "." + extension;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri;
		OutputStream out;
		// From Android 10 on, the media store places the file under RELATIVE_PATH and hands back a
		// stream to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, fileName);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// An earlier row for the same path is removed first, so repeated saves under one title
			// keep a single entry.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
				new String[] {file.getAbsolutePath()});
			uri = getContentResolver().insert(table, values);
			out = uri != null ? new FileOutputStream(file) : null;
		}
		// Either null ends as an IOException, which onHandleIntent reports as a failure.
		if (uri == null || out == null) {
			throw new IOException("The media store took no " + fileName);
		}
		InputStream in = null;
		try {
			in = item.isAsset()
				? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
				: new URL(item.url).openStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
		}
		// The default changes only after the whole copy has finished, and it points at the media
		// store uri.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
