/*
 * Lists bookmarked albums, artists and genres from the bookmark provider and opens the bookmarked
 * media when a row is tapped. onCreateView calls setupList. setupList sets up the adapter, routes
 * text filtering to searchMedia and restarts the loader. The loader's cursor reaches the adapter
 * through onLoadFinished and showCursor. A tap turns the row's id and name into a VideoItem, fills
 * the fields that suit the row's type, and calls openMedia with that type.
 */
package com.welladex.bookmarks;

import android.content.CursorLoader;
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
import com.welladex.model.Bookmark;
import com.welladex.model.VideoItem;

public class BookmarksFragment extends BaseListFragment {

	private BookmarksAdapter adapter;

	/**
	 * Keys this list's loader in the activity's LoaderManager. It is built from a different string
	 * than folderLoaderId, so the two bookmark lists can keep separate loaders.
	 */
	protected static int loaderId = "Bookmarks".hashCode();

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {

		// These three values bind in order to the three placeholders below.
		String[] selectionArgs = new String[] { Bookmark.Type.MEDIA_ALBUM.name(),
				Bookmark.Type.MEDIA_ARTIST.name(), Bookmark.Type.MEDIA_GENRE.name() };

		String selection = " type = ? OR type = ? OR type = ?";
		// Ordering by type keeps albums, artists and genres grouped.
		String sortOrder = "type";

		return new CursorLoader(getActivity(),
				MyProvider.bookmarkUri, null, selection, selectionArgs, sortOrder);
	}

	@Override
	public void showCursor(Loader<Cursor> load, Cursor cursor) {
		// Ignores a null cursor, and a null adapter means setupList has not run; in either case
		// the current rows stay as they are.
		if (adapter != null && cursor != null) {
			adapter.swapCursor(cursor);
			Log.i("onLoadFinished", "" + cursor.getCount());
		}
	}

	@Override
	public void applyFilter(String value) {
		if (adapter != null) {
			Log.i("filter", "" + value);
			// Ends in searchMedia through the FilterQueryProvider installed in setupList.
			adapter.getFilter().filter(value);
		}
	}

	/**
	 * Has the same type test as the loader plus a name match. For filter "jazz" the arguments are
	 * "%jazz%" followed by the three type names. The parentheses make the name test apply to every
	 * type rather than only the first.
	 */
	Cursor searchMedia(String filter) {
		String selection = "name LIKE ? AND (type = ? OR type = ? OR type = ?)";
		String[] selectionArgs = { "%" + filter + "%",
				Bookmark.Type.MEDIA_ALBUM.name(),
				Bookmark.Type.MEDIA_ARTIST.name(), Bookmark.Type.MEDIA_GENRE.name() };

		return getActivity().getContentResolver().query(
				MyProvider.bookmarkUri, null,
				selection, selectionArgs, null);
	}

	protected void setupList() {

		// the desired columns to be bound
		String[] columns = new String[] { "name" };

		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.title };

		adapter = new BookmarksAdapter(getActivity(),
				R.layout.row_bookmarks, null, columns, to);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				String query;
				// A null constraint becomes "", so the pattern is "%%" and every non-null name of
				// the three types is returned.
				if (constraint != null)
					query = constraint.toString();
				else
					query = "";

				return searchMedia(query);
			}
		});

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		// Restarting rather than reusing the loader gives each new view a fresh query, with this
		// fragment receiving the callbacks.
		getActivity().getLoaderManager().restartLoader(loaderId, null,
				this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long rowId) {

				Cursor cursor = (Cursor) parent
						.getItemAtPosition(pos);

				// The bookmark's id column is the only id source; it fills both the generic id and
				// the artist or album id below.
				String id = ""
						+ cursor.getString(cursor
								.getColumnIndex("id"));

				String name = cursor.getString(cursor
						.getColumnIndex("name"));

				String type = cursor.getString(cursor
						.getColumnIndex("type"));

				// Each branch repeats the type check. An empty type, or one other than the three
				// media types, leaves the tap without effect.
				if (!TextUtils.isEmpty(type)
						&& Bookmark.Type.MEDIA_ARTIST.name()
								.equals(type)) {
					// An artist bookmark fills both the artist-specific fields and the generic id
					// and name from the same two values.
					VideoItem v = new VideoItem();
					v.setArtistId(id);
					v.setId(id);
					v.setArtistName(name);
					v.setName(name);
					openMedia(
							Bookmark.Type.MEDIA_ARTIST,
							v);
				} else if (!TextUtils.isEmpty(type)
						&& Bookmark.Type.MEDIA_ALBUM.name()
								.equals(type)) {
					VideoItem v = new VideoItem();
					v.setAlbumId(id);
					v.setId(id);
					v.setAlbumName(name);
					v.setName(name);
					openMedia(
							Bookmark.Type.MEDIA_ALBUM,
							v);
				} else if (!TextUtils.isEmpty(type)
						&& Bookmark.Type.MEDIA_GENRE.name()
								.equals(type)) {
					// A genre bookmark fills only the generic id and name; no genre-specific
					// fields are set here.
					VideoItem v = new VideoItem();
					v.setId(id);
					v.setName(name);
					openMedia(
							Bookmark.Type.MEDIA_GENRE,
							v);
				}
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container,
				false);
		// listView must be assigned before setupList, which wires the adapter and click listener
		// to it.
		listView = (AbsListView) view.findViewById(R.id.grid);
		setupList();
		return view;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		showCursor(loader, (Cursor) cursor);
	}
}
