package com.fenvanix.moscow;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, installs the toolbar, and offers Up navigation to
 * the parent screen named by getParentClassNamesArray. The analytics and ad hooks only carry their
 * values; no outside service is called.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The subclass's onCreate has inflated its views by now, so the swatch hook may look them up.
	 * No palette is computed: -1 asks for the colours of the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * The base adds no items of its own; true shows the menu the subclass inflated.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean canHide) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(this, name);
				if (intent.resolveActivity(getPackageManager()) != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks parent-child relationships independently of the activities: a parent is reachable when
	 * one of its class names is an activity of this package. One ParentChecker instance per Java
	 * process keeps the answer.
	 */
	public static class ParentChecker
	{
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String style) {
			if (reachable == null) {
				reachable = false;
				for (String name : activity.getParentClassNamesArray()) {
					try {
						Class.forName(name);
						activity.getPackageManager().getActivityInfo(
							new android.content.ComponentName(activity, name), 0);
						reachable = true;
						break;
					} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
						// Not a parent of this build.
					}
				}
			}
			return reachable;
		}
	}
}
