package com.welladex.adapter;

import android.view.View;

import com.welladex.R;

import java.util.HashSet;

/**
 * Selection mode of a list: a long press switches it on, taps then toggle rows, and a tap that
 * leaves no row selected switches it off. Each row view carries its position as its tag.
 */
class RowSelection {

    private final HashSet<Integer> selected = new HashSet<>();
    private boolean selectionMode;

    boolean isSelectionMode() {
        return selectionMode;
    }

    void start() {
        selectionMode = true;
    }

    void toggle(View row) {
        Integer position = (Integer) row.getTag(R.id.title);
        if (!selected.remove(position)) {
            selected.add(position);
        }
        mark(row, position);
        if (selected.isEmpty()) {
            selectionMode = false;
        }
    }

    /**
     * Records the row's position and shows whether it is selected.
     */
    void mark(View row, int position) {
        row.setTag(R.id.title, position);
        row.setActivated(selected.contains(position));
    }
}
