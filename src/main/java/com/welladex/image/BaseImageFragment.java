/*
 * A files list that differs from its parent only by asking for photos as its media type.
 */
package com.welladex.image;

import com.welladex.files.FilesFragment;
import com.welladex.model.MediaType;

/**
 * A files list of images.
 */
public class BaseImageFragment extends FilesFragment {

    @Override
    protected MediaType getMediaType() {
        return MediaType.PHOTO;
    }
}
