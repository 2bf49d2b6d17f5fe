/*
 * Lists media folders as Bookmark rows, each with its name and a folder icon, and narrows them
 * with a name filter. allItems stays the list given to the constructor, while items is what the
 * list shows. The filter searches allItems and publishes its result into items. Row selection goes
 * through a RowSelection keyed by the position in the shown list.
 */
package com.welladex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.model.Bookmark;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of media folders, filterable by name, with selection mode.
 */
public class MediaItemAdapter extends BaseAdapter implements Filterable {

    private final Activity activity;
    private final ArrayList<Bookmark> allItems;
    private ArrayList<Bookmark> items;
    private final RowSelection selection = new RowSelection();

    public MediaItemAdapter(Activity activity, ArrayList<Bookmark> items) {
        this.activity = activity;
        this.allItems = items;
        // Both fields start as the same list, so the whole list shows until a filter is applied.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever a filter changes the shown list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given, so every field set below must be set each
        // time.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.row_files, parent, false);
        Bookmark item = items.get(position);
        ((TextView) row.findViewById(R.id.title)).setText(item.getName());
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_type_folder);
        selection.mark(row, position);
        return row;
    }

    public void startSelection(View view) {
        selection.start();
    }

    public void toggleSelection(View view) {
        selection.toggle(view);
    }

    public boolean isSelectionMode() {
        return selection.isSelectionMode();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test in the root locale, and a null or
                // empty constraint matches every name. For example, "ROCK" finds "Classic rock".
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                ArrayList<Bookmark> found = new ArrayList<>();
                for (Bookmark item : allItems) {
                    if (item.getName().toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering and swaps in the new list before the views
                // are redrawn.
                items = (ArrayList<Bookmark>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
