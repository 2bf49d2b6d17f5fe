package com.welladex.submenu;

import com.welladex.model.MediaType;

/**
 * A video's menu (EXTRA_TRACK is its id).
 */
public class MenuVideoActivity extends MenuMusicActivity {

    @Override
    protected MediaType getMediaType() {
        return MediaType.VIDEO;
    }
}
