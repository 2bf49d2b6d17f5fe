/*
 * Reuses the shared files list for videos; only the media type it reports differs.
 */
package com.welladex.video;

import com.welladex.files.FilesFragment;
import com.welladex.model.MediaType;

/**
 * A files list of videos.
 */
public class VideoListFragment extends FilesFragment {

    @Override
    protected MediaType getMediaType() {
        return MediaType.VIDEO;
    }
}
