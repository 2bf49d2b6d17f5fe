/*
 * Exposes four SQLite tables (favorites, playlists, search terms and bookmarks) through a content
 * provider that other code reaches by URI. Each operation maps the incoming URI through the shared
 * static UriMatcher to a table name. For URIs ending in a number, it also filters to the row named
 * by that last path segment. onCreate must run first, because it builds the DatabaseHelper that
 * every operation uses to open the database. Writes notify observers of the request URI, and
 * queries register that same URI on the returned cursor so its observers hear about those changes.
 */
package com.welladex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MyProvider extends ContentProvider {
	private DatabaseHelper dbHelper;
	/**
	 * The authority in these URIs must match the one registered with the matcher below. insert
	 * builds its returned row URI on baseUri rather than on a table URI.
	 */
	public static final Uri baseUri = Uri
			.parse("content://com.media_player_and_manager.sql.my_provider/");

	public static final Uri playlistUri = Uri
			.parse("content://com.media_player_and_manager.sql.my_provider/table_playlist");

	public static final Uri favoriteUri = Uri
			.parse("content://com.media_player_and_manager.sql.my_provider/table_favorite");

	public static final Uri searchUri = Uri
			.parse("content://com.media_player_and_manager.sql.my_provider/table_search");

	public static final Uri bookmarkUri = Uri
			.parse("content://com.media_player_and_manager.sql.my_provider/table_bookmark");

	/**
	 * Each table has an odd code for the whole table and the next even code for a single row.
	 * match returns UriMatcher.NO_MATCH for any other URI, which lands in each switch's default
	 * branch.
	 */
	private static final int TABLE_FAVORITE_URI = 1;
	private static final int FAVORITE_ITEM_URI = 2;
	private static final int TABLE_PLAYLIST_URI = 3;
	private static final int PLAYLIST_ITEM_URI = 4;
	private static final int TABLE_SEARCH_URI = 5;
	private static final int SEARCH_ITEM_URI = 6;
	private static final int TABLE_BOOKMARK_URI = 7;
	private static final int BOOKMARK_ITEM_URI = 8;
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The "#" wildcard matches only a numeric segment, so table_favorite/42 matches but
		// table_favorite/abc does not.
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_favorite", TABLE_FAVORITE_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_favorite/#", FAVORITE_ITEM_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_playlist", TABLE_PLAYLIST_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_playlist/#", PLAYLIST_ITEM_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_search", TABLE_SEARCH_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_search/#", SEARCH_ITEM_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_bookmark", TABLE_BOOKMARK_URI);
		uriMatcher.addURI("com.media_player_and_manager.sql.my_provider", "table_bookmark/#", BOOKMARK_ITEM_URI);

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = "";
		String idColumn = null;
		// Search codes have no case here, so deleting through a table_search URI throws
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
		case TABLE_FAVORITE_URI:
			table = "table_favorite";
			break;
		case FAVORITE_ITEM_URI:
			table = "table_favorite";
			// Favorite items are identified by track_id here, so table_favorite/42 deletes the
			// rows whose track_id equals 42.
			idColumn = "track_id";
			break;
		case TABLE_PLAYLIST_URI:
			table = "table_playlist";
			break;
		case PLAYLIST_ITEM_URI:
			table = "table_playlist";
			idColumn = "_id";
			break;
		case TABLE_BOOKMARK_URI:
			table = "table_bookmark";
			break;
		case BOOKMARK_ITEM_URI:
			table = "table_bookmark";
			idColumn = "_id";
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		// Item URIs narrow the caller's selection to the row named by the last path segment, which
		// the "#" pattern limits to digits. For example, table_playlist/7 with selection "x = ?"
		// becomes "x = ? AND _id = 7".
		if (idColumn != null) {
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				selection = idColumn + " = " + id;
			} else {
				selection = selection + " AND " + idColumn + " = " + id;
			}
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With a null selection and no item filter, every row of the table is deleted and counted.
		int count = db.delete(table, selection, selectionArgs);
		// Observers are notified for the exact request URI, for example table_playlist/7, even
		// when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Whole-table URIs get a cursor.dir type and numbered URIs get a cursor.item type. An
		// unmatched URI throws instead of returning null.
		switch (uriMatcher.match(uri)) {
		case TABLE_FAVORITE_URI:
			type = "vnd.android.cursor.dir/vnd.sampleapp.all_favorite";
			break;
		case FAVORITE_ITEM_URI:
			type = "vnd.android.cursor.item/vnd.sampleapp.single_favorite";
			break;
		case TABLE_PLAYLIST_URI:
			type = "vnd.android.cursor.dir/vnd.sampleapp.all_playlist";
			break;
		case PLAYLIST_ITEM_URI:
			type = "vnd.android.cursor.item/vnd.sampleapp.single_playlist";
			break;
		case TABLE_SEARCH_URI:
			type = "vnd.android.cursor.dir/vnd.sampleapp.all_search";
			break;
		case SEARCH_ITEM_URI:
			type = "vnd.android.cursor.item/vnd.sampleapp.single_search";
			break;
		case TABLE_BOOKMARK_URI:
			type = "vnd.android.cursor.dir/vnd.sampleapp.all_bookmark";
			break;
		case BOOKMARK_ITEM_URI:
			type = "vnd.android.cursor.item/vnd.sampleapp.single_bookmark";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = "";
		// The null check runs before the database is opened, so a null values object never reaches
		// SQLiteDatabase.insert.
		if (values == null) {
			throw new NullPointerException();
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case TABLE_FAVORITE_URI:
		// Item URIs insert into the same table as their table URI, and the trailing number is
		// ignored.
		case FAVORITE_ITEM_URI:
			table = "table_favorite";
			break;
		case TABLE_PLAYLIST_URI:
		case PLAYLIST_ITEM_URI:
			table = "table_playlist";
			break;
		case TABLE_SEARCH_URI:
		case SEARCH_ITEM_URI:
			table = "table_search";
			break;
		case TABLE_BOOKMARK_URI:
		case BOOKMARK_ITEM_URI:
			table = "table_bookmark";
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		// insert returns -1 when the row is rejected, for example a second playlist with an
		// existing playlist_name. That falls through to the null return. AUTOINCREMENT ids start
		// at 1, so any successful insert passes the rowID > 0 test.
		long rowID = db.insert(table, null, values);
		if (rowID > 0) {
			// For new row 5 this yields baseUri with "/5" appended, with no table segment in
			// between.
			Uri itemUri = ContentUris.withAppendedId(baseUri, rowID);
			getContext().getContentResolver().notifyChange(uri, null);
			Log.d("AppProvider", "INSERTED");
			return itemUri;
		} else {
			Log.d("AppProvider", "NOT INSERTED");
		}

		return null;
	}

	@Override
	public boolean onCreate() {
		Log.d("AppProvider", "on create DB");
		// Constructing the helper does not open the file. The database opens on the first
		// getReadableDatabase or getWritableDatabase call made by an operation.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		// The table starts as table_favorite because the FAVORITE_ITEM_URI case never sets it.
		String table = "table_favorite";
		String groupBy = null;
		switch (uriMatcher.match(uri)) {
		case TABLE_FAVORITE_URI:
			table = "table_favorite";
			// Grouping by track_id returns one row per track. For columns that are not aggregated,
			// SQLite takes their values from one row of each group.
			groupBy = "track_id";
			break;
		case FAVORITE_ITEM_URI:
			String qId = uri.getLastPathSegment();
			// Favorite items are selected by _id here, unlike delete and update. appendWhere's
			// clause is ANDed with the caller's selection.
			sqlBuilder.appendWhere("_id =" + qId);
			break;
		case TABLE_PLAYLIST_URI:
			table = "table_playlist";
			break;
		case PLAYLIST_ITEM_URI:
			table = "table_playlist";
			String pId = uri.getLastPathSegment();
			sqlBuilder.appendWhere("_id =" + pId);
			break;
		case TABLE_SEARCH_URI:
			table = "table_search";
			break;
		case SEARCH_ITEM_URI:
			table = "table_search";
			String sId = uri.getLastPathSegment();
			sqlBuilder.appendWhere("_id =" + sId);
			break;
		case TABLE_BOOKMARK_URI:
			table = "table_bookmark";
			break;
		case BOOKMARK_ITEM_URI:
			table = "table_bookmark";
			String bId = uri.getLastPathSegment();
			sqlBuilder.appendWhere("_id =" + bId);
			break;

		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		sqlBuilder.setTables(table);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = sqlBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
		// Registering the request URI lets a notifyChange on that URI from delete, insert or
		// update reach this cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Routing mirrors delete, with table_favorite kept as the default for both favorite codes.
		// Search URIs throw.
		String table = "table_favorite";
		String idColumn = null;
		switch (uriMatcher.match(uri)) {
		case TABLE_FAVORITE_URI:
			break;
		case FAVORITE_ITEM_URI:
			idColumn = "track_id";
			break;
		case TABLE_PLAYLIST_URI:
			table = "table_playlist";
			break;
		case PLAYLIST_ITEM_URI:
			table = "table_playlist";
			idColumn = "_id";
			break;
		case TABLE_BOOKMARK_URI:
			table = "table_bookmark";
			break;
		case BOOKMARK_ITEM_URI:
			table = "table_bookmark";
			idColumn = "_id";
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		if (idColumn != null) {
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				selection = idColumn + " = " + id;
			} else {
				selection += " AND " + idColumn + " = " + id;
			}
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// The file name and schema version 2 are fixed here. Opening a file that holds a lower
			// version makes the helper call onUpgrade.
			super(context, "my_media_files", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// onCreate runs when the database file is first created. IF NOT EXISTS lets onUpgrade
			// call it again without failing on tables that already exist.
			db.execSQL("CREATE TABLE IF NOT EXISTS table_bookmark ( _id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER VARCHAR, name VARCHAR, desc VARCHAR, other VARCHAR, type name );");

			db.execSQL("CREATE TABLE IF NOT EXISTS table_search ( _id INTEGER PRIMARY KEY AUTOINCREMENT,title VARCHAR UNIQUE);");

			db.execSQL("CREATE TABLE IF NOT EXISTS table_playlist ( _id INTEGER PRIMARY KEY AUTOINCREMENT,playlist_name VARCHAR UNIQUE);");

			// UNIQUE (track_id, type) lets a track appear once per type, so a repeated pair makes
			// insert return null.
			db.execSQL("CREATE TABLE IF NOT EXISTS table_favorite ( _id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name VARCHAR, other VARCHAR, type VARCHAR, "
							+ "track_id VARCHAR, date_added DATETIME DEFAULT CURRENT_TIMESTAMP," + "UNIQUE (track_id,type));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("AppProvider", "on upgrade table");
			// Every statement in onCreate is CREATE TABLE IF NOT EXISTS, so an upgrade only adds
			// missing tables. Existing tables keep their columns and rows.
			onCreate(db);
		}

	}
}
