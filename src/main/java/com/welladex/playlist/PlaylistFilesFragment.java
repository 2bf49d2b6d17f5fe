/*
 * Shows favorite files of any media type from the device's external media store, limited to one
 * playlist when a name is given. newInstance stores the playlist name in the arguments, and
 * onCreate copies it into searchText. createLoader then reads matching track ids from the
 * favorites provider, joins them into trackIds and loads media rows whose _id is in that list.
 * searchFiles reuses trackIds, so it sees only the ids gathered by the latest createLoader.
 */
package com.welladex.playlist;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.welladex.db.MyProvider;
import com.welladex.files.FilesFragment;
import com.welladex.model.MediaType;

public class PlaylistFilesFragment extends FilesFragment {

	private String trackIds;
	private String sortOrder = "title";

	public static PlaylistFilesFragment newInstance(String playlistName) {
		PlaylistFilesFragment f = new PlaylistFilesFragment();

		Bundle args = new Bundle();
		// This key, trailing space included, must match the one read in onCreate.
		args.putString("EXTRA_QUERY ", playlistName);
		f.setArguments(args);

		return f;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		String favoriteSelection = null;
		String[] favoriteArgs = null;

		// No media type is tested here, and with no playlist name the favorites query has no
		// selection at all, so ids from every favorites row are used.
		if (!TextUtils.isEmpty(searchText)) {
			favoriteSelection = "playlist_name = ?";
			favoriteArgs = new String[] { searchText };
		}

		StringBuilder idsBuilder = new StringBuilder();
		Cursor dbCursor = getActivity().getContentResolver().query(
				MyProvider.favoriteUri, null, favoriteSelection,
				favoriteArgs, null);
		if (dbCursor != null && dbCursor.moveToFirst()) {
			do {
				String trackId = dbCursor.getString(dbCursor
						.getColumnIndex("track_id"));
				idsBuilder.append(trackId);
				// The comma is left off after the last row: three rows with track ids 12, 40 and 7
				// give "12,40,7" and the selection "_id IN (12,40,7)".
				if (!dbCursor.isLast()) {
					idsBuilder.append(",");
				}
			} while (dbCursor.moveToNext());
		}
		if (dbCursor != null)
			dbCursor.close();
		trackIds = idsBuilder.toString();

		// The sortOrder field supplies the ORDER BY.
		String selection = BaseColumns._ID + " IN (" + trackIds + ")";

		return new CursorLoader(getActivity(),
				MediaStore.Files
						.getContentUri("external"), null,
				selection, null, sortOrder);
	}

	Cursor searchFiles(String filter) {
		Log.i("getNames", filter);

		// The filter is bound as an argument wrapped in %, while the ids are written straight into
		// the SQL text; both conditions must hold for a row to match.
		String selection = MediaStore.Files.FileColumns.TITLE + " LIKE ? AND "
				+ BaseColumns._ID + " IN (" + trackIds + ")";
		String[] selectionArgs = { "%" + filter + "%" };

		return getActivity()
				.getContentResolver()
				.query(MediaStore.Files.getContentUri("external"), null,
						selection, selectionArgs, sortOrder);
	}

	/** gets the type of files that must be displayed */
	@Override
	protected MediaType getMediaType() {
		return MediaType.ALL_TYPES;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null) {
			searchText = extras.getString("EXTRA_QUERY ");
		}

		autoRequery = true;
	}
}
