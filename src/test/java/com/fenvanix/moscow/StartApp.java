/*
 * Resolves the launcher activity through the package manager, builds it with the same intent, and
 * prints its title and list entries. If the station property matches an entry, it taps that entry
 * and builds the activity the tap started. It then waits for rows and prints them, along with the
 * now-playing line and the audio service's state.
 */
package com.fenvanix.moscow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as the host would: launches the manifest's MAIN/LAUNCHER activity under
 * Robolectric and prints what the screen shows. With -Dstation=RadioNNNNNN it then taps that
 * station and prints its screen. Not a test; run it with
 * mvn -B -q test -Dtest=StartApp [-Dstation=RadioNNNNNN]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity screen = Robolectric.buildActivity(
			Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

		System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + " ==");
		ListView list = (ListView) screen.findViewById(R.id.list);
		String station = System.getProperty("station");
		int tap = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
			// The property maps to an entry by dropping its first five characters, the word Radio,
			// so Radio107511 looks for Radio 107511. With no property or no match, tap stays -1
			// and the method ends after the list.
			if (station != null && ("Radio " + station.substring(5)).equals(list.getAdapter().getItem(i))) {
				tap = i;
			}
		}
		if (tap < 0) {
			return;
		}

		// Robolectric records the started intent rather than launching it, so the activity is
		// built here from that intent's class.
		list.performItemClick(null, tap, tap);
		Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
		Activity radio = Robolectric.buildActivity(
			Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
			.setup().get();
		RecyclerView rows = (RecyclerView) radio.findViewById(R.id.recycler);
		// Up to 10 s of simulated time is allowed for rows to appear, then 1.5 s more runs before
		// printing.
		host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10000);
		host.run(1500);
		show(radio, host);
	}

	private static void show(Activity radio, Host host) {
		System.out.println("== " + ((AppCompatActivity) radio).getSupportActionBar().getTitle() + " ==");
		RecyclerView rows = (RecyclerView) radio.findViewById(R.id.recycler);
		// Measuring and laying out at 1080 by 1920 makes the RecyclerView create its child rows,
		// and only rows that fit that area are printed.
		rows.measure(0, 0);
		rows.layout(0, 0, 1080, 1920);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.description)).getText()
				+ (row.findViewById(R.id.play_state).getVisibility() == View.VISIBLE ? " | current" : ""));
		}
		System.out.println("  now playing: " + ((TextView) radio.findViewById(R.id.track_title)).getText()
			+ " [" + ((TextView) radio.findViewById(R.id.time_current)).getText() + "]");
		System.out.println("  state: " + host.audioService().getPlaybackState());
	}
}
