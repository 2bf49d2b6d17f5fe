package com.welladex.model;

/**
 * One media-store bucket (folder) and how many files it holds.
 */
public class MediaBucket {
    public String name;
    public int count;
}
