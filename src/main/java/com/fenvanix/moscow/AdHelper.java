package com.fenvanix.moscow;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: the stations' ad slot stays
 * empty and hidden.
 */
public class AdHelper
{
	public static void loadContentAd(Context context, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(android.view.View.GONE);
		}
	}

	public static void refresh() {
	}
}
