/*
 * Shows favorite images from the device's external image store, optionally limited to one
 * playlist. onCreate moves the playlist name from the arguments into searchText. createLoader
 * collects the track ids of photo-type favorites, joins them with commas into trackIds, and loads
 * images whose _id is in that list, sorted by title. searchTitles matches titles within the same
 * trackIds, so createLoader must have run first.
 */
package com.welladex.playlist;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welladex.db.MyProvider;
import com.welladex.image.BaseImageFragment;
import com.welladex.model.MediaType;

public class PlaylistImagesFragment extends BaseImageFragment {

	private String trackIds;
	private String sortOrder = "title";

	public static PlaylistImagesFragment newInstance(String playlistName) {
		PlaylistImagesFragment f = new PlaylistImagesFragment();

		Bundle args = new Bundle();
		// Must match the key read in onCreate exactly, including its trailing space.
		args.putString("EXTRA_QUERY ", playlistName);
		f.setArguments(args);

		return f;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Only photo favorites are read. A non-empty playlist name adds a second condition, and
		// its arguments stay in the same order as the placeholders.
		String favoriteSelection = "type = ?";
		String[] favoriteArgs = new String[] { MediaType.PHOTO.name() };

		if (!TextUtils.isEmpty(searchText)) {
			favoriteSelection = "type = ? AND playlist_name = ?";
			favoriteArgs = new String[] { MediaType.PHOTO.name(), searchText };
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
				// Two favorites with ids 5 and 9 give "5,9", so the selection becomes "_id IN
				// (5,9)" with no trailing comma.
				if (!dbCursor.isLast()) {
					idsBuilder.append(",");
				}
			} while (dbCursor.moveToNext());
		}
		if (dbCursor != null)
			dbCursor.close();
		trackIds = idsBuilder.toString();

		String selection = BaseColumns._ID + " IN (" + trackIds + ")";

		return new CursorLoader(getActivity(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				selection, null, sortOrder);
	}

	Cursor searchTitles(String filter) {
		String selection = MediaStore.Images.Media.TITLE + " LIKE ? AND "
				+ BaseColumns._ID + " IN (" + trackIds + ")";
		// Filter "beach" becomes "%beach%", matching image titles that contain it among the
		// favorite ids only.
		String[] selectionArgs = { "%" + filter + "%" };

		return getActivity()
				.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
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
