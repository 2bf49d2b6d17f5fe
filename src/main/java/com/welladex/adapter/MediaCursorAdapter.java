/*
 * Binds media-store rows to list rows. The base adapter fills the mapped columns. Each row then
 * gets its selection state, an icon for its media kind, and a title color that marks the row whose
 * id matches the app's current track id. Selection state lives in one RowSelection shared by
 * bindView and the selection methods, so rows rebound after scrolling keep their marking.
 */
package com.welladex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.app.MyApp;
import com.welladex.model.MediaType;

/**
 * Rows of media files: the title, an icon of the file's kind, the playing row marked, and
 * selection mode.
 */
public class MediaCursorAdapter extends SimpleCursorAdapter {

    private final RowSelection selection = new RowSelection();
    private final MediaType mediaType;

    public MediaCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                              boolean autoRequery, String searchText, MediaType mediaType) {
        // When autoRequery is false this passes 0, so no content observer is registered and the
        // rows change only when a new cursor is swapped in.
        super(context, layout, cursor, from, to, autoRequery ? FLAG_REGISTER_CONTENT_OBSERVER : 0);
        this.mediaType = mediaType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Marking runs on every bind because row views are recycled. It also stores the row's
        // current position as its tag, which toggleSelection reads later.
        selection.mark(view, cursor.getPosition());
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(iconOf(cursor));
        String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        // The cursor must hold an _ID column, or getColumnIndexOrThrow throws. A null current
        // track id leaves every row unmarked.
        boolean playing = id.equals(MyApp.getInstance().getCurrentTrackId());
        ((TextView) view.findViewById(R.id.title)).setTextColor(context.getResources()
                .getColor(playing ? R.color.playing : R.color.text));
    }

    private int iconOf(Cursor cursor) {
        MediaType type = mediaType;
        // Only ALL_TYPES lists look at each row's MIME type. A missing column or a null value
        // counts as empty. For example, "video/mp4" gives VIDEO, while "" falls through to the
        // generic file icon.
        if (type == MediaType.ALL_TYPES) {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            String mime = column < 0 || cursor.getString(column) == null ? "" : cursor.getString(column);
            type = mime.startsWith("audio/") ? MediaType.MUSIC : mime.startsWith("video/") ? MediaType.VIDEO
                    : mime.startsWith("image/") ? MediaType.PHOTO : MediaType.ALL_TYPES;
        }
        switch (type) {
            case MUSIC:
                return R.drawable.ic_type_music;
            case VIDEO:
                return R.drawable.ic_type_video;
            case PHOTO:
                return R.drawable.ic_type_image;
            default:
                return R.drawable.ic_type_file;
        }
    }

    public void startSelection(View view) {
        selection.start();
    }

    public void toggleSelection(View view) {
        selection.toggle(view);
    }

    public boolean isSelectionMode() {
        return selection.isSelectionMode();
    }
}
