/*
 * Shows playlist videos by title and colors the one at selectedPosition as playing. The caller
 * sets that position and must refresh the list itself, since setSelectedPosition does not notify
 * the adapter.
 */
package com.welladex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.model.VideoItem;

import java.util.List;

/**
 * The video player's playlist strip; the playing video is marked.
 */
public class PlaylistAdapter extends ArrayAdapter<VideoItem> {

    private int selectedPosition;

    public PlaylistAdapter(Context context, List<VideoItem> videos) {
        super(context, R.layout.row_playlist, R.id.title, videos);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row. The title is then set from the item's title
        // rather than its toString.
        View row = super.getView(position, convertView, parent);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(getItem(position).getTitle());
        title.setTextColor(getContext().getResources()
                .getColor(position == selectedPosition ? R.color.playing : R.color.text));
        return row;
    }
}
