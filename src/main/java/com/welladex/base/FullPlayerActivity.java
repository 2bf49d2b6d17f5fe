package com.welladex.base;

import android.os.Bundle;

import com.welladex.R;

/**
 * The player bar on a screen of its own.
 */
public class FullPlayerActivity extends AbstractPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_full_player);
        super.onCreate(savedInstanceState);
    }
}
