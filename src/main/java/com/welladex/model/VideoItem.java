/*
 * Carries one media item's fields between screens as a Parcelable and can refresh or extend them
 * from the media store by id. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a field added to one must be added to the other at the same place.
 * refresh and getResolution query through the app instance's content resolver on the calling
 * thread, so both need the app to have been created.
 */
package com.welladex.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.welladex.app.MyApp;

/**
 * Any media item: a track, a video or a photo.
 */
public class VideoItem implements Parcelable {

    private String id;
    private String title;
    private String name;
    private String path;
    private String imagePath;
    private String mimeType;
    private String info;
    private String artistId;
    private String artistName;
    private String albumId;
    private String albumName;
    private long duration;

    public VideoItem() {
    }

    /**
     * Reading must mirror writeToParcel field for field; any mismatch shifts every later value
     * into the wrong field.
     */
    protected VideoItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        name = in.readString();
        path = in.readString();
        imagePath = in.readString();
        mimeType = in.readString();
        info = in.readString();
        artistId = in.readString();
        artistName = in.readString();
        albumId = in.readString();
        albumName = in.readString();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(imagePath);
        dest.writeString(mimeType);
        dest.writeString(info);
        dest.writeString(artistId);
        dest.writeString(artistName);
        dest.writeString(albumId);
        dest.writeString(albumName);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild items from a parcel, including lists sent
     * through intents.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * Reloads the track's title, artist, album, album id and duration from the media store by its
     * id. Nothing changes when the track is not found.
     */
    public void refresh() {
        // With no id there is nothing to look up, so the item is left as it is.
        if (id == null) {
            return;
        }
        // Queries the external audio table for only the five columns read below, matching _ID with
        // the id bound as an argument.
        Cursor c = MyApp.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media._ID + " = ?", new String[]{id}, null);
        if (c == null) {
            return;
        }
        // Column indexes follow the projection order: 0 title, 1 artist, 2 album, 3 album id, 4
        // duration.
        if (c.moveToFirst()) {
            title = c.getString(0);
            artistName = c.getString(1);
            albumName = c.getString(2);
            albumId = c.getString(3);
            duration = c.getLong(4);
        }
        c.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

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

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    /**
     * "width_height" from the media store, for example "1920_1080", or null when unknown.
     */
    public String getResolution() {
        // Looks the id up in the external files table, which covers every media kind, and asks
        // only for width and height.
        Cursor c = MyApp.getInstance().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT},
                MediaStore.MediaColumns._ID + " = ?", new String[]{id}, null);
        String resolution = null;
        if (c != null) {
            // Both values must be present for a result. For example, width 1280 and height 720
            // give "1280_720".
            if (c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) {
                resolution = c.getInt(0) + "_" + c.getInt(1);
            }
            c.close();
        }
        return resolution;
    }

    /**
     * Length in milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getDurationSeconds() {
        // Integer division drops the remainder, so 90500 ms gives 90 seconds.
        return (int) (duration / 1000);
    }
}
