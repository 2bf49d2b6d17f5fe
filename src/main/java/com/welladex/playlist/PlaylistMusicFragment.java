/*
 * Shows favorite music tracks from the device's external audio store, optionally limited to one
 * playlist. onCreate copies the playlist name from the arguments into searchText. createLoader
 * then collects the track ids of music-type favorites, joins them with commas into trackIds and
 * loads audio rows whose _id is in that list. searchTitles narrows the same trackIds by title, so
 * it depends on createLoader having filled them.
 */
package com.welladex.playlist;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welladex.music.AudioListFragment;
import com.welladex.db.MyProvider;
import com.welladex.model.MediaType;

public class PlaylistMusicFragment extends AudioListFragment {

	private String trackIds;
	/**
	 * Shared by createLoader and searchTitles, so filtered results keep the loader's order.
	 */
	private String sortOrder = MediaStore.Audio.AudioColumns.TITLE;

	public static PlaylistMusicFragment newInstance(String playlistName) {
		PlaylistMusicFragment f = new PlaylistMusicFragment();

		Bundle args = new Bundle();
		// Must match the key read in onCreate exactly, trailing space included.
		args.putString("EXTRA_QUERY ", playlistName);
		f.setArguments(args);

		return f;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Only music favorites are read. A non-empty playlist name adds playlist_name as a second
		// placeholder after the type.
		String favoriteSelection = "type = ?";
		String[] favoriteArgs = new String[] { MediaType.MUSIC.name() };

		if (!TextUtils.isEmpty(searchText)) {
			favoriteSelection = "type = ? AND playlist_name = ?";
			favoriteArgs = new String[] { MediaType.MUSIC.name(), searchText };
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
				// The separator is skipped on the last row, so ids 3, 8 and 21 give "3,8,21".
				if (!dbCursor.isLast()) {
					idsBuilder.append(",");
				}
			} while (dbCursor.moveToNext());
		}
		if (dbCursor != null)
			dbCursor.close();
		trackIds = idsBuilder.toString();

		// Rows are ordered by the title column.
		String selection = MediaStore.Audio.AudioColumns._ID + " IN ("
				+ trackIds + ")";

		return new CursorLoader(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				selection, null, sortOrder);
	}

	Cursor searchTitles(String filter) {
		String selection = MediaStore.Audio.Media.TITLE + " LIKE ? AND "
				+ MediaStore.Audio.AudioColumns._ID + " IN (" + trackIds + ")";
		// The title filter is wrapped in %, so "love" matches any title containing it, but only
		// among the collected favorite ids.
		String[] selectionArgs = { "%" + filter + "%" };

		return getActivity()
				.getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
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
