package com.fenvanix.moscow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours of a style, such as the toolbar's, for the controls.
 */
public class ThemeUtils
{
	private static final int[] COLORS = {android.R.attr.textColorPrimary, R.attr.colorAccent};

	/**
	 * The resource that a theme attribute names, or 0 when the theme sets none.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static TypedArray obtainStyles(Context context, int styleResId) {
		return context.obtainStyledAttributes(styleResId, COLORS);
	}

	/**
	 * The colour of text and icons on the style's background.
	 */
	public static int getControlColor(TypedArray styles) {
		return styles.getColor(0, 0xdfffffff);
	}

	public static int getAccentColor(TypedArray styles, int defaultColor) {
		return styles.getColor(1, defaultColor);
	}
}
