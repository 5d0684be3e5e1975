/*
 * Checks that the launcher lists 35 stations and that tapping Radio 107511, at position 21, starts
 * the activity with the matching class name.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StationListTest
{
	@Test
	public void tapOnAStationStartsThatStation() {
		StationList launcher = Robolectric.setupActivity(StationList.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		assertEquals(35, list.getAdapter().getCount());
		assertEquals("Radio 107511", list.getAdapter().getItem(21));

		list.performItemClick(null, 21, 21);

		// The shadow records the intent instead of launching it, so only its target class is
		// compared.
		Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.fenvanix.moscow.Radio107511", started.getComponent().getClassName());
	}
}
