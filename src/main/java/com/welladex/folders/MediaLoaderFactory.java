/*
 * Builds the background loader that turns MediaStore rows of one media type into folder Bookmarks.
 * loadInBackground queries only the id and file path, groups rows by the directory part of the
 * path, and gives each group its type, its path and the last path segment as name. The list is
 * then sorted according to AppSettings.foldersSortType.
 */
package com.welladex.folders;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welladex.app.AppSettings;
import com.welladex.model.Bookmark;
import com.welladex.model.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MediaLoaderFactory {

    /**
     * Each call returns a new AsyncTaskLoader holding context and mediaType; its loadInBackground
     * runs on a worker thread, and FoldersFragment calls forceLoad to start it.
     */
    public static Loader<ArrayList<Bookmark>> createLoader(final Context context, final MediaType mediaType) {
        return new AsyncTaskLoader<ArrayList<Bookmark>>(context) {

            @Override
            public ArrayList<Bookmark> loadInBackground() {
                return loadBookmarks();
            }

            public ArrayList<Bookmark> loadBookmarks() {
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                // Each case asks only for _ID and DATA; ALL_TYPES reads the Files table filtered
                // to video, audio and image MIME types. A type with no case leaves cursor null,
                // and an empty list is returned.
                switch (mediaType) {
                    case MUSIC:
                        cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                                null, null, null);
                        break;
                    case VIDEO:
                        cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA},
                                null, null, null);
                        break;
                    case PHOTO:
                        cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                                null, null, null);
                        break;
                    case ALL_TYPES:
                        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR "
                                + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR "
                                +MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?";
                        final String[] mimeTypes = {"video%", "audio%", "image%"};
                        cursor = cr.query(MediaStore.Files.getContentUri("external"),
                                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
                                selection, mimeTypes, null);
                        break;

                }

                // Group the files by their parent folder
                HashMap<String, Bookmark> bookmarks = new HashMap<>();
                // A null cursor or one with no rows skips grouping, so the bookmark map stays
                // empty.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
                            String dataId;
                            String data;
                            // default sits before ALL_TYPES, but a Java switch matches labels
                            // regardless of order, so ALL_TYPES still reads the Files columns and
                            // only PHOTO and unlisted values take the Images columns.
                            switch(mediaType) {
                                case MUSIC:
                                    dataId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                    break;
                                case VIDEO:
                                    dataId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                    break;
                                case PHOTO:
                                default:
                                    dataId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                    break;
                                case ALL_TYPES:
                                    dataId = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                            }

                            // The key is the path up to the last separator:
                            // /storage/emulated/0/DCIM/Camera/a.jpg gives
                            // /storage/emulated/0/DCIM/Camera. A null DATA or a path without a
                            // separator throws here, and the catch below skips that row.
                            int parent = data.lastIndexOf(File.separator);
                            String key = data.substring(0, parent);
                            // Files in the same directory share one Bookmark, which collects each
                            // id and path and adds the file's size from File.length, which is 0
                            // when the file cannot be found.
                            if (bookmarks.containsKey(key)) {
                                Bookmark bookmark = bookmarks.get(key);
                                bookmark.addFile(dataId, data);
                                bookmark.addSize(new File(data).length());
                            } else {
                                Bookmark bookmark = new Bookmark();
                                bookmark.addFile(dataId, data);
                                bookmark.addSize(new File(data).length());
                                bookmarks.put(key, bookmark);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once grouping ends, whether or not it had rows.
                if (cursor != null) {
                    cursor.close();
                }

                ArrayList<Bookmark> items = new ArrayList<>();
                // HashMap iteration order is unspecified, so before sorting the folders come in no
                // particular order.
                for (Map.Entry<String, Bookmark> entry : bookmarks.entrySet()) {
                    Bookmark bookmark = entry.getValue();
                    bookmark.setMediaType(mediaType);
                    String path = entry.getKey();
                    bookmark.setPath(path);
                    // The name is the last segment of the key, e.g. Camera for the path above; the
                    // +1 skips the separator.
                    bookmark.setName(path.substring(path.lastIndexOf(File.separator) + 1, path.length()));
                    items.add(bookmark);
                }
                try {
                    // 0 and 1 sort by name case-insensitively, 2 and 3 by name length, 4 and 5 by
                    // file count, 6 and 7 by size, each pair ascending then descending; any other
                    // value keeps the map's order. Collections.sort is stable, so ties keep their
                    // earlier order.
                    switch (AppSettings.foldersSortType) {
                        case 0: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    // compareToIgnoreCase puts "apps" before "Camera", although
                                    // plain compareTo would put uppercase letters first.
                                    return item1.getName().compareToIgnoreCase(item2.getName());
                                }
                            });
                            break;
                        }
                        case 1: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return item2.getName().compareToIgnoreCase(item1.getName());
                                }
                            });
                            break;
                        }
                        case 2: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    // Length only: "Music" (5) sorts before "Camera" (6), and
                                    // equal lengths such as "Music" and "Audio" keep their
                                    // existing order.
                                    return Integer.valueOf(item1.getName().length()).compareTo(item2.getName().length());
                                }
                            });
                            break;
                        }
                        case 3: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return Integer.valueOf(item2.getName().length()).compareTo(item1.getName().length());
                                }
                            });
                            break;
                        }
                        case 4: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return Integer.valueOf(item1.getFileCount()).compareTo(item2.getFileCount());
                                }
                            });
                            break;
                        }
                        case 5: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return Integer.valueOf(item2.getFileCount()).compareTo(item1.getFileCount());
                                }
                            });
                            break;
                        }
                        case 6: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return Integer.valueOf(item1.getSize()).compareTo(item2.getSize());
                                }
                            });
                            break;
                        }
                        case 7: {
                            Collections.sort(items, new Comparator<Bookmark>() {
                                @Override
                                public int compare(Bookmark item1, Bookmark item2) {
                                    return Integer.valueOf(item2.getSize()).compareTo(item1.getSize());
                                }
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return items;
            }
        };
    }
}
