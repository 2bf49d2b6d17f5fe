/*
 * Shows an array of strings in a spinner using the platform's simple spinner item layout.
 */
package com.welladex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner of plain strings.
 */
public class StringSpinnerAdapter extends ArrayAdapter<String> {

    public StringSpinnerAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_spinner_item, values);
    }
}
