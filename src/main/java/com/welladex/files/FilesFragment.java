/*
 * Shows every external-storage media file whose MIME type begins with video, audio or image, as a
 * list or a grid picked from AppSettings.filesViewType. onCreateView inflates the layout and finds
 * the grid, then setupAdapter builds the cursor adapter, hooks title filtering to searchFiles and
 * restarts the loader whose query createLoader describes. A tap opens videos in
 * VideoPlayerActivity and images in ImagePagerActivity when those viewers are enabled, passing the
 * clicked item and the matching items after it. Other files go to FileOpener, and a long press
 * enters selection mode, after which taps toggle rows.
 */
package com.welladex.files;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.welladex.R;
import com.welladex.adapter.MediaCursorAdapter;
import com.welladex.app.AppSettings;
import com.welladex.base.BaseActivity;
import com.welladex.base.BaseListFragment;
import com.welladex.model.MediaType;
import com.welladex.model.VideoItem;
import com.welladex.image.ImagePagerActivity;
import com.welladex.util.FileOpener;
import com.welladex.player_music.MyPlayerService;
import com.welladex.player_video.VideoPlayerActivity;

import java.util.ArrayList;

public class FilesFragment extends BaseListFragment {

    /**
     * Derived from a fixed string, so every instance and subclass uses the same id; because it is
     * used with the activity's LoaderManager, restarting it replaces any earlier loader under that
     * id in the same activity.
     */
    protected static int filesLoaderId = "FilesMedia".hashCode();
    /**
     * Copied from AppSettings.filesViewType in onCreateView: 1, 2 and 3 pick the grid_2, grid_3
     * and grid_4 layouts, and any other value picks the list layout.
     */
    protected int gridType;
    /**
     * Handed to the adapter when setupAdapter builds it, together with searchText, which starts
     * empty.
     */
    protected boolean autoRequery;
    protected String searchText = "";
    private int playlistId;
    private String playlistName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change builds a new instance, view and adapter.
        setRetainInstance(false);

        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getInt("EXTRA_PLAYLIST_ID");
            playlistName = args.getString("EXTRA_PLAYLIST_NAME");
        }
    }

    /**
     * Passed to MediaCursorAdapter in setupAdapter; subclasses can override it to report a
     * narrower type.
     */
    protected MediaType getMediaType() {
        return MediaType.ALL_TYPES;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Each pattern ends in %, so "video%" matches any MIME type starting with video, such as
        // video/mp4; the three values bind to the three ? placeholders in order.
        final String[] mimeTypes = {"video%", "audio%", "image%"};
        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR " +MediaStore.Files.FileColumns.MIME_TYPE
                + " LIKE ?";

        Log.i("getCursorLoader", selectionMimeType);
        // A null projection returns all columns, which the click handler needs for _ID, DATA,
        // TITLE and MIME_TYPE; rows come back in the order given by getSortOrder.
        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, selectionMimeType,
                mimeTypes, getSortOrder());
    }

    /**
     * Requires listView to be assigned already; onCreateView calls this right after finding the
     * grid.
     */
    protected void setupAdapter() {

        String[] from = {MediaStore.Files.FileColumns.TITLE};
        int[] to = {R.id.title};

        // The adapter is built with no cursor, so the list stays empty until one is supplied.
        adapter = new MediaCursorAdapter(getActivity(), R.layout.row_files, null, from, to,
                autoRequery, searchText, getMediaType());

        // With text filtering enabled on the list, the adapter's filter calls runQuery with the
        // typed text and shows the returned cursor; a null constraint becomes an empty string,
        // which searchFiles turns into a title pattern of %%.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                String constraintString = "";
                if (constraint != null) {
                    constraintString = constraint.toString();
                }
                return searchFiles(constraintString);
            }
        });

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // restartLoader, not initLoader, so each new view issues a fresh query even when a loader
        // with this id already exists.
        getActivity().getLoaderManager().restartLoader(filesLoaderId, null, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In selection mode a tap only toggles the row and opens nothing.
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(view);
                    return;
                }

                // The four fields are read before the loops below, which move through other rows
                // with getItemAtPosition.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                String mediaId = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                String data = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                String title = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                String mimeType = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                Intent i;
                // The internal player is used only when enabled and the MIME type begins with
                // video/; a null or empty type falls through to FileOpener.
                if (BaseActivity.useInternalVideoPlayer && !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/")) {

                    // Music is paused through a service intent only when this setting asks for it
                    // and the player is playing.
                    if (AppSettings.stopMusicWhenOpenVideo) {
                        Log.i("isStopPlayingMusicWhenOpenVideo", "true");
                        if (MyPlayerService.isPlaying()) {
                            getActivity().startService(new Intent(getActivity(), MyPlayerService.class)
                                    .setAction("com.media_player_and_manager.player.pause"));
                        }
                    } else {
                        Log.i("isStopPlayingMusicWhenOpenVideo", "false");
                    }

                    ArrayList<VideoItem> videos = new ArrayList<>();

                    // Collect the clicked video and all videos after it for the player
                    int count = listView.getAdapter().getCount();
                    // For example, clicking position 3 where rows 3 and 6 are videos and row 5 is
                    // audio gives a list of rows 3 and 6, so the clicked video sits at index 0.
                    for (int j = position; j < count; j++) {
                        Cursor cursor = (Cursor) parent.getItemAtPosition(j);
                        String mimeTypeVideo = cursor.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                        if (!TextUtils.isEmpty(mimeTypeVideo) && mimeTypeVideo.startsWith("video/")) {
                            String itemId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                            String itemPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                            String itemTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));

                            VideoItem videoItem = new VideoItem();
                            videoItem.setId(itemId);
                            videoItem.setTitle(itemTitle);
                            videoItem.setMimeType(mimeTypeVideo);
                            videoItem.setInfo("");
                            videoItem.setPath(itemPath);

                            videos.add(videoItem);
                        }
                    }

                    // EXTRA_POSITION is 0 because the list begins with the clicked video.
                    i = new Intent(getActivity(), VideoPlayerActivity.class)
                            .putParcelableArrayListExtra("EXTRA_VIDEOS", videos)
                            .putExtra("EXTRA_POSITION", 0);
                } else if (BaseActivity.useInternalImageViewer && !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/")) {
                    ArrayList<VideoItem> images = new ArrayList<>();
                    int count = listView.getAdapter().getCount();

                    // Collect the clicked image and all images after it for the pager
                    for (int j = position; j < count; j++) {
                        Cursor cursor = (Cursor) parent.getItemAtPosition(j);
                        String mimeTypeImage = cursor.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

                        if (!TextUtils.isEmpty(mimeTypeImage) && mimeTypeImage.startsWith("image/")) {
                            String itemId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            String itemPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            String itemTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));

                            VideoItem photoItem = new VideoItem();
                            photoItem.setId(itemId);
                            photoItem.setMimeType(mimeTypeImage);
                            photoItem.setImagePath(itemPath);
                            images.add(photoItem);
                        }
                    }

                    i = new Intent(getActivity(), ImagePagerActivity.class)
                            .putParcelableArrayListExtra("EXTRA_PHOTOS", images)
                            .putExtra("EXTRA_POSITION", 0)
                            .putExtra("EXTRA_IS_FILES", true);
                } else {
                    // Everything else, including audio and media whose internal viewer is turned
                    // off, goes to FileOpener with path, title and MIME type; the return skips
                    // startActivity because no intent was built.
                    FileOpener.openFile(getActivity(), data, title, mimeType);
                    return;
                }
                startActivity(i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.startSelection(view);
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridType = AppSettings.filesViewType;
        int layout;
        switch (gridType) {
            case 1:
                layout = R.layout.fragment_grid_2;
                break;
            case 2:
                layout = R.layout.fragment_grid_3;
                break;
            case 3:
                layout = R.layout.fragment_grid_4;
                break;
            default:
                layout = R.layout.fragment_list;
                break;
        }
        View result = inflater.inflate(layout, container, false);
        listView = (AbsListView) result.findViewById(R.id.grid);
        setupAdapter();
        return result;
    }

    /**
     * Runs the filter query directly on the content resolver and returns its cursor. The
     * parentheses make the title condition apply to all three MIME patterns, and the text is
     * wrapped in %, so "cat" gives TITLE LIKE '%cat%', matching any title containing it; a typed %
     * or _ also acts as a wildcard.
     */
    Cursor searchFiles(String query) {
        Log.i("getNames", "" + query);

        final String[] mimeTypes = {"video%", "audio%", "image%", "%"+query+"%"};

        String selectionMimeType = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR "

                + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR "

                + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?) AND "

                + MediaStore.Files.FileColumns.TITLE + " LIKE ?";

        return getActivity().getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                null,
                selectionMimeType,
                mimeTypes,
                getSortOrder());

    }
}
