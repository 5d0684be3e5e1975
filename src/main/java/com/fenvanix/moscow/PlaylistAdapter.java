/*
 * Rows are bound from the adapter's current playlist, and setPlaylist redraws them all. A row
 * shows the title, or the address when the title is empty, hides an empty description, and marks
 * the current index as activated with a pause icon when paused, a play icon in any other state but
 * Stopped, or no icon. Clicks and context menus reach the listeners with the holder's adapter
 * position. playbackState is only read here, so a change to it shows once rows are rebound.
 */
package com.fenvanix.moscow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title, its description, and the play state of the
 * current track. A row's position is the track's index in the playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null stands for an empty list: getItemCount gives 0 and getItem gives null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Any row may differ in the new playlist, so all are rebound rather than single items.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions given here are below getItemCount, so playlist and item are not null.
		AudioItem item = getItem(position);
		holder.title.setText(item.title == null || item.title.isEmpty() ? item.url : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(
			item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		// setActivated lets the row's state-based drawables mark the current track.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		AudioService.PlaybackState state = playlist.playbackState;
		if (current && state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
			holder.state.setVisibility(View.VISIBLE);
		} else if (current && state != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so titles line up whether or not a row shows an
			// icon.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (ImageView) row.findViewById(R.id.play_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row has no up-to-date
			// position, and the listener then receives -1.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
