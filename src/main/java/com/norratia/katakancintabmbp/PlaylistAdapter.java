/*
 * Serves the rows of a list view from the current Playlist: the count and items come from the
 * playlist, and each row reflects the current index and the player state at the time it is drawn.
 * setPlaylist swaps the source and asks the view to redraw its rows.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the item's title; the current row is bold, with a play or pause
 * mark while the player plays or pauses it.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so each attribute below is set on every call, including the
		// normal typeface and the cleared mark.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		TextView titleView = row.findViewById(R.id.row_title);
		AudioItem item = getItem(position);
		titleView.setText(item == null ? "" : item.getTitle());
		boolean current = playlist.isCurrentIndex(position);
		titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// 0 means no drawable, which clears a mark a recycled row may still show.
		int mark = 0;
		if (current && playlist.getPlayerState() == PlayerState.Playing) {
			mark = android.R.drawable.ic_media_play;
		}
		else if (current && playlist.getPlayerState() == PlayerState.Paused) {
			mark = android.R.drawable.ic_media_pause;
		}
		titleView.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
		return row;
	}
}
