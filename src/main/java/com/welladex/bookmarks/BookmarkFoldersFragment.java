/*
 * Lists bookmarked folders of four folder types from the app's bookmark provider and opens the
 * matching folder browser when one is tapped. onCreateView inflates the layout and calls
 * setupList. setupList builds the adapter, routes text filtering to searchFolders and restarts the
 * loader. createLoader supplies the query, and onLoadFinished passes the finished cursor through
 * showCursor into the adapter. A tap reads name, type and other from the row, picks a fragment by
 * type, sends a broadcast carrying the folder name and hands the fragment to openFolder.
 */
package com.welladex.bookmarks;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.welladex.R;
import com.welladex.adapter.BookmarksAdapter;
import com.welladex.base.BaseListFragment;
import com.welladex.db.MyProvider;
import com.welladex.folders.FolderAudioFragment;
import com.welladex.folders.FolderFilesFragment;
import com.welladex.folders.FolderImagesFragment;
import com.welladex.folders.VideoSelectionFragment;
import com.welladex.model.Bookmark;

public class BookmarkFoldersFragment extends BaseListFragment {

	private BookmarksAdapter adapter;

	/**
	 * Keys this fragment's loader in the activity-level LoaderManager used in setupList, so it has
	 * to differ from the ids other fragments register there.
	 */
	protected static int folderLoaderId = "BookmarksFolder".hashCode();

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {

		// These four values bind in order to the four placeholders.
		String[] selectionArgs = new String[] { Bookmark.Type.FOLDER_MUSIC.name(),
				Bookmark.Type.FOLDER_VIDEO.name(), Bookmark.Type.FOLDER_IMAGE.name(),
				Bookmark.Type.FOLDER_ALL.name() };

		String selection = " type = ? OR type = ? OR type = ? OR type = ?";
		// Sorting by the type column keeps folders of one kind grouped together in the list.
		String sortOrder = "type";

		return new CursorLoader(getActivity(),
				MyProvider.bookmarkUri, null, selection, selectionArgs, sortOrder);
	}

	@Override
	public void showCursor(Loader<Cursor> load, Cursor cursor) {
		// A null adapter means setupList has not run yet. A null cursor is ignored, so the list
		// keeps its previous rows rather than being emptied.
		if (adapter != null && cursor != null) {
			adapter.swapCursor(cursor);
			Log.i("onLoadFinished", "" + cursor.getCount());
		}
	}

	@Override
	public void applyFilter(String value) {
		// The adapter's filter calls the FilterQueryProvider set in setupList, so a filter value
		// ends up as the argument to searchFolders.
		if (adapter != null) {
			Log.i("filter", "" + value);
			adapter.getFilter().filter(value);
		}
	}

	/**
	 * Queries the provider directly rather than through the loader and wraps the filter in %, so
	 * "rock" becomes "%rock%" and matches a name such as "old rock". The parentheses make the name
	 * test apply to all four types; without them AND would bind only to the first type test.
	 */
	Cursor searchFolders(String filter) {
		String selection = "name LIKE ? AND (type = ? OR type = ? OR type = ? OR type = ?)";
		String[] selectionArgs = { "%" + filter + "%",
				Bookmark.Type.FOLDER_MUSIC.name(),
				Bookmark.Type.FOLDER_VIDEO.name(), Bookmark.Type.FOLDER_IMAGE.name(),
				Bookmark.Type.FOLDER_ALL.name() };

		return getActivity().getContentResolver().query(
				MyProvider.bookmarkUri, null,
				selection, selectionArgs, null);
	}

	protected void setupList() {

		// the desired columns to be bound
		String[] columns = new String[] { "name" };

		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.title };

		// The adapter starts without a cursor; rows arrive later through showCursor.
		adapter = new BookmarksAdapter(getActivity(),
				R.layout.row_bookmarks, null, columns, to);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				String query;
				// A null constraint becomes an empty string, giving the pattern "%%", which
				// matches every non-null name of the four types.
				if (constraint != null)
					query = constraint.toString();
				else
					query = "";

				return searchFolders(query);
			}
		});

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		// restartLoader discards any earlier load under this id, so each new view gets a fresh
		// query, and this fragment receives the callbacks.
		getActivity().getLoaderManager().restartLoader(folderLoaderId, null,
				this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long rowId) {

				BaseListFragment f = null;

				// The cast relies on the adapter returning a cursor positioned on the tapped row,
				// so the column reads below come from that row.
				Cursor cursor = (Cursor) parent
						.getItemAtPosition(pos);
				String name = cursor.getString(cursor
						.getColumnIndex("name"));

				String type = cursor.getString(cursor
						.getColumnIndex("type"));
				String other = cursor.getString(cursor
						.getColumnIndex("other"));

				// Rows missing a type or an other value do nothing. A type outside the four folder
				// types leaves f null, so nothing is opened and no broadcast is sent.
				if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(other)) {
					if (Bookmark.Type.FOLDER_MUSIC
							.name().equals(type)) {
						f = FolderAudioFragment
								.newInstance(other);
					} else if (Bookmark.Type.FOLDER_VIDEO
							.name().equals(type)) {
						f = VideoSelectionFragment
								.newInstance(other);
					} else if (Bookmark.Type.FOLDER_IMAGE
							.name().equals(type)) {
						f = FolderImagesFragment
								.newInstance(other);
					} else if (Bookmark.Type.FOLDER_ALL
							.name().equals(type)) {
						f = FolderFilesFragment
								.newInstance(other);
					}
					
					if (f != null) {
						// Carries the folder name as title and hide_bookmark set to true, and is
						// sent before openFolder receives the fragment and the same other value.
						getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction("com.media_player_and_manager.ACTION_BASE_FOLDERS").putExtra("title", name).putExtra("hide_bookmark", true));
					    openFolder(f, other);
					}
				}
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container,
				false);
		// listView must be assigned before setupList, which attaches the adapter and click
		// listener to it.
		listView = (AbsListView) view.findViewById(R.id.grid);
		setupList();
		return view;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// The raw Loader signature forces the cast; the cursor comes from the CursorLoader built
		// in createLoader.
		showCursor(loader, (Cursor) cursor);
	}
}
