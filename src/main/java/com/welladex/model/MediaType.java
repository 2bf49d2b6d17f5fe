package com.welladex.model;

/**
 * The kinds of media the lists and the folder browser work on.
 */
public enum MediaType {
    MUSIC, VIDEO, PHOTO, ALL_TYPES
}
