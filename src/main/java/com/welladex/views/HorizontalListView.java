/*
 * A Gallery subclass that adds nothing; its two-argument constructor allows inflating it from
 * layout XML.
 */
package com.welladex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A horizontal strip of items.
 */
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
