/*
 * Checks that each of the three scrim-insets layouts, given a blue insetForeground, reports the
 * insets passed to fitSystemWindows as consumed. It also checks that each paints that color over
 * the four inset bands and leaves the content transparent. Native graphics mode makes drawing into
 * the bitmap produce real pixels.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
	@Test
	public void consumesInsetsAndPaintsScrimOverThem() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.insetForeground, "#ff0000ff").build();
		ScrimInsetsFrameLayout[] layouts = {new ScrimInsetsFrameLayout(activity, attrs)};
		View[] views = {layouts[0], new ScrimInsetsLinearLayout(activity, attrs),
			new ScrimInsetsRelativeLayout(activity, attrs)};
		for (View view : views) {
			view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 100, 200);
			Rect insets = new Rect(5, 10, 15, 20);
			// fitSystemWindows is protected in View, so it is called through each layout's own
			// class, which this package can reach.
			boolean consumed = view instanceof ScrimInsetsFrameLayout
				? ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets)
				: view instanceof ScrimInsetsLinearLayout
				? ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets)
				: ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
			assertTrue(consumed);

			Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Insets of left 5, top 10, right 15 and bottom 20 on a 100 by 200 view give bands at
			// y < 10, y ≥ 180, x < 5 and x ≥ 85. Each probe falls in one band, and the centre
			// falls in none.
			assertEquals(Color.BLUE, bitmap.getPixel(50, 5));    // top inset
			assertEquals(Color.BLUE, bitmap.getPixel(50, 190));  // bottom inset
			assertEquals(Color.BLUE, bitmap.getPixel(2, 100));   // left inset
			assertEquals(Color.BLUE, bitmap.getPixel(90, 100));  // right inset
			assertEquals(0, bitmap.getPixel(50, 100));           // content stays clear
		}
	}
}
