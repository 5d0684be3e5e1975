/*
 * Shows the station titles in a list and, on a tap, starts the activity whose class name sits at
 * the same position in a second string array, so the two arrays must stay in step. The other
 * overrides answer the base activity's questions: a dashboard with a toolbar, no parent, no detail
 * view and no custom window colour.
 */
package com.fenvanix.moscow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists every station by its title and opens the one tapped.
 */
public class StationList extends AndromoActivity
	implements AdapterView.OnItemClickListener
{
	@Override
	protected void setContentView() {
		setContentView(R.layout.station_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			getResources().getStringArray(R.array.station_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes station_classes, not the title list, so a title and its
		// class must share an index; a class array shorter than the title array throws here.
		String name = getResources().getStringArray(R.array.station_classes)[position];
		startActivity(new Intent().setClassName(this, name));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
