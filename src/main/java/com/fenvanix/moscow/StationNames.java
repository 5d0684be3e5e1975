package com.fenvanix.moscow;

import android.content.Context;

/**
 * The name that a share names when there is no track to name.
 */
public class StationNames
{
	/**
	 * The resource of the name.
	 */
	public static int getDefaultId(Context context) {
		return R.string.app_name;
	}

	public static String getName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
