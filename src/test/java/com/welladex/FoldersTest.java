/*
 * Robolectric tests for the folders page and its folder loader, run against media files written
 * into a temporary folder that a media store stub serves. Most tests call start to build the files
 * and launch the main activity. They then drive the type spinner, search field, sort dialog and
 * bookmark button, and read the row texts of the grid. Two tests call the loader directly through
 * load, and one checks bookmark storage with no screen at all.
 */
package com.welladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welladex.app.AppSettings;
import com.welladex.base.MainActivity;
import com.welladex.db.BookmarkDb;
import com.welladex.folders.FoldersFragment;
import com.welladex.folders.MediaLoaderFactory;
import com.welladex.model.Bookmark;
import com.welladex.model.MediaType;
import com.welladex.stubs.MediaStoreStub;
import com.welladex.util.FileOpener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    /**
     * Rock holds two audio files, Jazz one, and Notes only a text file, so Notes must never appear
     * as a media folder.
     */
    private MainActivity start() throws Exception {
        File root = tmp.getRoot();
        Media.wav(new File(root, "Rock"), "a.wav", "Song A", "Band", "First", 17, 1);
        Media.wav(new File(root, "Rock"), "b.wav", "Song B", "Band", "First", 17, 1);
        Media.wav(new File(root, "Jazz"), "c.wav", "Song C", "Trio", "Second", 8, 1);
        Media.file(new File(root, "Notes"), "read.txt", "text");
        activity = Media.start(root).get();
        return activity;
    }

    /**
     * The grid inside the content container; the same id serves for folder rows and for the files
     * of an opened folder.
     */
    private AbsListView list() {
        return (AbsListView) activity.findViewById(R.id.content).findViewById(R.id.grid);
    }

    /**
     * Changing the spinner reloads the list, and idle lets the main looper finish before the
     * assertions run.
     */
    private void pickType(int position) {
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(position);
        Media.idle();
    }

    private void search(String text) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.searchText)).setText(text);
        Media.idle();
    }

    /**
     * Calls loadInBackground directly on the test thread, so the result is ready without a loader
     * manager.
     */
    private static List<Bookmark> load(android.content.Context context, MediaType type) {
        return ((android.content.AsyncTaskLoader<ArrayList<Bookmark>>) MediaLoaderFactory.createLoader(context, type)).loadInBackground();
    }

    @Test
    public void eachTypeListsItsFoldersAndAnEmptyTypeSaysNothingFound() throws Exception {
        start();
        assertEquals(Arrays.asList("Jazz", "Rock"), Media.texts(list()));

        // Spinner position 3 lists the same two folders; position 1 is a type with no files here,
        // so it yields the toast instead of rows.
        pickType(3);
        assertEquals(Arrays.asList("Jazz", "Rock"), Media.texts(list()));

        pickType(1);
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAFolderShowsItsFilesUnderItsNameAndBackReturns() throws Exception {
        start();
        Media.tapRow(list(), "Rock");

        // An opened folder lists its files by title, shows the folder name as the logo, and hides
        // the spinner, sort button and search row.
        assertEquals(Arrays.asList("Song A", "Song B"), Media.texts(list()));
        assertEquals("Rock", ((TextView) activity.findViewById(R.id.logo)).getText().toString());
        assertFalse(activity.findViewById(R.id.spinnerType).isShown());
        assertFalse(activity.findViewById(R.id.sortButton).isShown());
        assertFalse(activity.findViewById(R.id.searchRow).isShown());

        // Back returns to the folder list and reverses each of those visibility changes.
        activity.onBackPressed();
        Media.idle();
        assertEquals(Arrays.asList("Jazz", "Rock"), Media.texts(list()));
        assertTrue(activity.findViewById(R.id.spinnerType).isShown());
        assertTrue(activity.findViewById(R.id.searchRow).isShown());
        assertFalse(activity.findViewById(R.id.logo).isShown());
    }

    @Test
    public void aPickedSortOrderIsStoredAndReordersTheList() throws Exception {
        start();
        activity.findViewById(R.id.sortButton).performClick();
        Media.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView orders = (ListView) dialog.findViewById(R.id.grid);
        // The dialog offers eight orders; "Name, Z to A" is index 1, held both in the static
        // setting and under the stored key.
        assertEquals(8, orders.getCount());
        Media.tapRow(orders, "Name, Z to A");

        assertEquals(1, AppSettings.foldersSortType);
        assertEquals(1, FileOpener.loadInt(activity, "FOLDERS_SORT_TYPE", 0));
        assertEquals(Arrays.asList("Rock", "Jazz"), Media.texts(list()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aBookmarkedFolderIsListedUnderBookmarksAndOpensFromThere() throws Exception {
        start();
        Media.tapRow(list(), "Rock");
        View bookmarkButton = activity.findViewById(R.id.bookmarkButton);
        assertTrue(bookmarkButton.isShown());

        // The positive button confirms the bookmark, and waitFor polls until the database reports
        // it before the button's state is checked.
        bookmarkButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Bookmark rock = FoldersFragment.selectedItem;
        Media.waitFor(() -> BookmarkDb.isBookmarked(activity, rock));
        // A bookmarked folder hides its bookmark button.
        assertFalse(bookmarkButton.isShown());

        activity.onBackPressed();
        Media.idle();
        // Position 4 lists bookmarks; a folder opened from there keeps the button hidden.
        pickType(4);
        assertEquals(Arrays.asList("Rock"), Media.texts(list()));

        Media.tapRow(list(), "Rock");
        assertEquals(Arrays.asList("Song A", "Song B"), Media.texts(list()));
        assertEquals("Rock", ((TextView) activity.findViewById(R.id.logo)).getText().toString());
        assertFalse(bookmarkButton.isShown());
    }

    @Test
    public void theSearchRowFiltersFoldersAndBookmarksAndItsClearButtonLiftsIt() throws Exception {
        start();
        search("ro");
        // Search filters as the text changes, so the test polls for the filtered rows; "ro" keeps
        // only Rock.
        Media.waitFor(() -> Media.texts(list()).equals(Arrays.asList("Rock")));
        activity.findViewById(R.id.clearButton).performClick();
        Media.waitFor(() -> Media.texts(list()).equals(Arrays.asList("Jazz", "Rock")));

        // Every music folder is bookmarked directly so that the bookmarks list can be searched
        // too.
        for (Bookmark folder : load(activity, MediaType.MUSIC)) {
            BookmarkDb.addBookmark(activity, folder);
        }
        pickType(4);
        assertEquals(Arrays.asList("Jazz", "Rock"), Media.texts(list()));
        search("ja");
        Media.waitFor(() -> Media.texts(list()).equals(Arrays.asList("Jazz")));
    }

    @Test
    public void anUpdateBroadcastRebuildsThePage() throws Exception {
        start();
        // The new folder is written after launch and the stub is reinstalled, so the broadcast's
        // reload finds it; Blues sorts first by name.
        Media.wav(new File(tmp.getRoot(), "Blues"), "d.wav", "Song D", "Duo", "Third", 0, 1);
        MediaStoreStub.install(tmp.getRoot());
        activity.sendBroadcast(new Intent("com.media_player_and_manager.ACTION_UPDATE_FOLDERS"));
        Media.idle();
        assertEquals(Arrays.asList("Blues", "Jazz", "Rock"), Media.texts(list()));
    }

    @Test
    public void foldersGroupByParentAndSortInEachOfTheEightOrders() throws Exception {
        File root = tmp.getRoot();
        // Alpha has two audio files, b has three, and Cee has one plus a text file; the lower-case
        // b shows how names compare across case.
        Media.wav(new File(root, "Alpha"), "1.wav", "t", "a", "b", 0, 1);
        Media.wav(new File(root, "Alpha"), "2.wav", "t", "a", "b", 0, 1);
        for (int i = 0; i < 3; i++) {
            Media.wav(new File(root, "b"), i + ".wav", "t", "a", "b", 0, 1);
        }
        Media.wav(new File(root, "Cee"), "1.wav", "t", "a", "b", 0, 4);
        Media.file(new File(root, "Cee"), "x.txt", "not media");
        List<android.database.Cursor> cursors = Media.cursorsOf(MediaStoreStub.install(root));
        // The expected names for each order. Each odd order is the reverse of the even order
        // before it, and orders 0 and 6 place b between Alpha and Cee, so names compare without
        // regard to case.
        String[][] expected = {
                {"Alpha", "b", "Cee"}, {"Cee", "b", "Alpha"},
                {"b", "Cee", "Alpha"}, {"Alpha", "Cee", "b"},
                {"Cee", "Alpha", "b"}, {"b", "Alpha", "Cee"},
                {"Alpha", "b", "Cee"}, {"Cee", "b", "Alpha"}};
        for (int order = 0; order < 8; order++) {
            AppSettings.foldersSortType = order;
            List<String> names = new ArrayList<>();
            for (Bookmark folder : load(RuntimeEnvironment.getApplication(), MediaType.ALL_TYPES)) {
                names.add(folder.getName());
                // Each folder's path is its own directory under the root, its type is FOLDER_ALL
                // for the all-types load, and its file count matches its comma-separated id list.
                assertEquals(new File(root, folder.getName()).getPath(), folder.getPath());
                assertEquals(Bookmark.Type.FOLDER_ALL, folder.getType());
                assertEquals(folder.getFileCount(), folder.getIds().split(",").length);
            }
            assertEquals("order " + order, Arrays.asList(expected[order]), names);
        }
        // Eight loads give eight recorded cursors, and each one must be closed by the time loading
        // ends.
        assertEquals(8, cursors.size());
        for (android.database.Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aBookmarkIsKnownByItsPathAndType() throws Exception {
        Bookmark folder = new Bookmark();
        folder.setName("Rock");
        folder.setPath("/music/Rock");
        folder.setMediaType(MediaType.MUSIC);
        folder.addFile("4", "/music/Rock/a.wav");
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The folder is not bookmarked before it is added.
        assertFalse(BookmarkDb.isBookmarked(context, folder));

        BookmarkDb.addBookmark(context, folder);
        assertTrue(BookmarkDb.isBookmarked(context, folder));
        // The same path under another media type counts as a different bookmark.
        folder.setMediaType(MediaType.VIDEO);
        assertFalse(BookmarkDb.isBookmarked(context, folder));
    }
}
