/*
 * Runs SetRingtoneService on an intent carrying an item, a folder and a ringtone type, and records
 * the short names of the local broadcasts it sends back. It then reads the system default for the
 * requested type. A bundled asset must become the notification sound, readable in full, while a
 * live stream must report ERROR and leave the alarm unset.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	static final String PREFIX = "com.fenvanix.moscow.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs the service with a track as a station does, and returns what it reported.
	 */
	private List<String> set(AudioItem item, int type) {
		final List<String> reports = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent matches only if every one of its categories is in the filter, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				reports.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", item)
			.putExtra(PREFIX + "AUDIO_FOLDER", "Radio107511/radio_playlist_480849_504518_107511")
			.putExtra(PREFIX + "RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
			.create().get();
		// onHandleIntent runs on the test thread, so the work is done when it returns.
		// LocalBroadcastManager delivers through the main looper, so idling it is what fills
		// reports.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return reports;
	}

	@Test
	public void setsAnAssetAsTheNotificationSound() throws Exception {
		AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, "tone.wav", "Bundled tone", "",
			"", "", "");
		assertEquals("[RINGTONE_SET]", set(item, RingtoneManager.TYPE_NOTIFICATION).toString());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context,
			RingtoneManager.TYPE_NOTIFICATION);
		InputStream in = context.getContentResolver().openInputStream(sound);
		// The sound behind the default URI must read back as all 4044 bytes this test expects of
		// the tone.
		assertEquals(4044, in.readAllBytes().length);
		in.close();
	}

	@Test
	public void refusesALiveStream() {
		AudioItem item = new AudioItem(AudioItem.TrackType.LIVE, "http://localhost:8000/Radio107511",
			"Live", "", "", "", "");
		assertEquals("[ERROR]", set(item, RingtoneManager.TYPE_ALARM).toString());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context,
			RingtoneManager.TYPE_ALARM) == null);
	}
}
