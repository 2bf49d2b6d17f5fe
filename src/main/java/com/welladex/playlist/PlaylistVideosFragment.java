/*
 * Shows favorite videos from the device's external video store, optionally limited to one
 * playlist. onCreate copies the playlist name from the arguments into searchText. createLoader
 * collects the track ids of video-type favorites, joins them with commas into trackIds, and loads
 * videos whose _id is in that list, sorted by title. searchTitles filters the same id list by
 * title and relies on trackIds from the latest createLoader.
 */
package com.welladex.playlist;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.welladex.db.MyProvider;
import com.welladex.model.MediaType;
import com.welladex.video.VideoListFragment;

public class PlaylistVideosFragment extends VideoListFragment {

	private String trackIds;
	private String sortOrder = MediaStore.Video.VideoColumns.TITLE;

	public static PlaylistVideosFragment newInstance(String playlistName) {
		PlaylistVideosFragment f = new PlaylistVideosFragment();

		Bundle args = new Bundle();
		// Must equal the key read in onCreate, including its trailing space.
		args.putString("EXTRA_QUERY ", playlistName);
		f.setArguments(args);

		return f;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Only video favorites are read. When a playlist name is set, it becomes the second bound
		// argument, after the type name.
		String favoriteSelection = "type = ?";
		String[] favoriteArgs = new String[] { MediaType.VIDEO.name() };

		if (!TextUtils.isEmpty(searchText)) {
			favoriteSelection = "type = ? AND playlist_name = ?";
			favoriteArgs = new String[] { MediaType.VIDEO.name(), searchText };
		}

		StringBuilder idsBuilder = new StringBuilder();
		Cursor dbCursor = getActivity().getContentResolver().query(
				MyProvider.favoriteUri, null, favoriteSelection, favoriteArgs,
				null);
		if (dbCursor != null && dbCursor.moveToFirst()) {
			do {
				String trackId = dbCursor.getString(dbCursor
						.getColumnIndex("track_id"));
				idsBuilder.append(trackId);
				// No comma follows the last id: ids 4 and 15 give "4,15" and the selection "_id IN
				// (4,15)".
				if (!dbCursor.isLast()) {
					idsBuilder.append(",");
				}
			} while (dbCursor.moveToNext());
		}
		if (dbCursor != null)
			dbCursor.close();
		trackIds = idsBuilder.toString();

		String selection = MediaStore.Video.VideoColumns._ID + " IN ("
				+ trackIds + ")";

		return new CursorLoader(getActivity(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				selection, null, sortOrder);
	}

	Cursor searchTitles(String filter) {
		Log.i("getNames", filter);

		// Both conditions must hold: the title contains the filter, and the id is one of the
		// favorite ids gathered by createLoader.
		String selection = MediaStore.Video.VideoColumns.TITLE + " LIKE ? AND "
				+ MediaStore.Video.VideoColumns._ID + " IN (" + trackIds + ")";
		// Filter "trip" becomes "%trip%", so any title containing it matches.
		String[] selectionArgs = { "%" + filter + "%" };

		return getActivity()
				.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
						selection, selectionArgs, sortOrder);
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
