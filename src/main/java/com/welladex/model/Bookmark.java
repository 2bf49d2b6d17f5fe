package com.welladex.model;

import java.util.ArrayList;

/**
 * A media folder (the files of one parent folder) or a bookmark row.
 */
public class Bookmark {

    public enum Type {
        FOLDER_MUSIC, FOLDER_VIDEO, FOLDER_IMAGE, FOLDER_ALL, MEDIA_ALBUM, MEDIA_ARTIST, MEDIA_GENRE
    }

    private String name;
    private String path;
    private MediaType mediaType;
    private final ArrayList<String> ids = new ArrayList<>();
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * The folder bookmark type of this folder's media type.
     */
    public Type getType() {
        switch (mediaType) {
            case MUSIC:
                return Type.FOLDER_MUSIC;
            case VIDEO:
                return Type.FOLDER_VIDEO;
            case PHOTO:
                return Type.FOLDER_IMAGE;
            default:
                return Type.FOLDER_ALL;
        }
    }

    public void addFile(String id, String path) {
        ids.add(id);
    }

    /**
     * The media ids joined with commas, for example "3,8,12", as fed to "_id IN (...)".
     */
    public String getIds() {
        return String.join(",", ids);
    }

    public int getFileCount() {
        return ids.size();
    }

    public void addSize(long bytes) {
        size += bytes;
    }

    /**
     * Total size in bytes, capped at Integer.MAX_VALUE.
     */
    public int getSize() {
        return (int) Math.min(size, Integer.MAX_VALUE);
    }
}
