/*
 * Checks the app's pages, item menus, provider and loaders against real media files. start builds
 * two WAVs, two MP4s and two PNGs in separate folders and launches the app on them through Media;
 * page switches pages by options item index (1 favorites, 2 files, 3 bookmarks, as the tests use
 * them), and list finds the grid of whichever page is shown. Actions go through taps, then
 * Media.idle, then Intents Robolectric recorded, with screens built from those intents by open.
 * The provider and loader tests skip the activity and use the application's ContentResolver and a
 * fresh media store directly; the loader test also wraps the store to check that every cursor
 * handed out gets closed.
 */
package com.welladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welladex.app.MyApp;
import com.welladex.base.MainActivity;
import com.welladex.db.MyProvider;
import com.welladex.image.ImagePagerActivity;
import com.welladex.loader.MediaLoaders;
import com.welladex.model.MediaBucket;
import com.welladex.model.VideoItem;
import com.welladex.player_video.VideoPlayerActivity;
import com.welladex.stubs.MediaStoreStub;
import com.welladex.submenu.ActionFavoriteActivity;
import com.welladex.submenu.MenuMusicActivity;
import com.welladex.submenu.MenuVideoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    /**
     * Audio in "Jazz" and "Rock", video in "Clips" and images in "Cam": the WAV titles come from
     * their tags, the others are listed by file name.
     */
    private void start() throws Exception {
        File root = tmp.getRoot();
        Media.wav(new File(root, "Jazz"), "a.wav", "Blue Note", "Trio", "Night", 8, 2);
        Media.wav(new File(root, "Rock"), "b.wav", "Loud", "Band", "Day", 17, 2);
        Media.mp4(new File(root, "Clips"), "c.mp4", 640, 360, 4000);
        Media.mp4(new File(root, "Clips"), "d.mp4", 640, 360, 4000);
        Media.png(new File(root, "Cam"), "e.png");
        Media.png(new File(root, "Cam"), "f.png");
        activity = Media.start(root).get();
    }

    private void page(int index) {
        // The menu item id is the page index.
        activity.onOptionsItemSelected(new RoboMenuItem(index));
        Media.idle();
    }

    private AbsListView list() {
        View content = activity.findViewById(R.id.content);
        // The grid sits under R.id.content on some pages and under R.id.main on others, so content
        // is tried first.
        return (AbsListView) (content != null ? content : activity.findViewById(R.id.main)).findViewById(R.id.grid);
    }

    private String trackId(String title) {
        // The first row with that title gives the _id used as "EXTRA_TRACK"; the title must exist,
        // as moveToFirst's result is not checked.
        Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"},
                "title = ?", new String[]{title}, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // Built from the intent and taken through setup, then idled so its loads and taps have
        // run.
        T shown = Robolectric.buildActivity(type, intent).setup().get();
        Media.idle();
        return shown;
    }

    private void tapIn(android.app.Activity menu, String text) {
        // Menu screens show their list as the first child of the content view.
        Media.tapRow((AbsListView) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0), text);
    }

    @Test
    public void theFilesPageListsMediaAndOpensEachKindItsWay() throws Exception {
        start();
        page(2);
        // Audio by tag title first, then videos and images by file name without extension.
        assertEquals(Arrays.asList("Blue Note", "Loud", "c", "d", "e", "f"), Media.texts(list()));

        // Music is started first to check that opening a video pauses it.
        MyApp.getInstance().getPlayer().play(Arrays.asList(track("a.wav")), 0);
        Media.tapRow(list(), "c");
        assertFalse(MyApp.getInstance().getPlayer().isPlaying());
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // Both videos of the folder are passed, in list order, so the player can move between
        // them.
        ArrayList<VideoItem> videos = video.getParcelableArrayListExtra("EXTRA_VIDEOS");
        assertEquals(Arrays.asList("c", "d"), Arrays.asList(videos.get(0).getTitle(), videos.get(1).getTitle()));

        Media.tapRow(list(), "e");
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), images.getComponent().getClassName());
        // Tapping an image opens the pager with both images of the folder.
        assertEquals(2, images.getParcelableArrayListExtra("EXTRA_PHOTOS").size());

        // Audio on this page is handed to an outside viewer: ACTION_VIEW with the WAV type and the
        // file's path.
        Media.tapRow(list(), "Loud");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("audio/x-wav", other.getType());
        assertEquals(new File(tmp.getRoot(), "Rock/b.wav").getPath(), other.getData().getPath());
    }

    @Test
    public void aLongPressSelectsRowsAndTypingFiltersTheFiles() throws Exception {
        start();
        page(2);
        AbsListView files = list();
        View row = files.getChildAt(2);
        // The long-press listener is called directly on row 2, "c", to enter selection mode.
        files.getOnItemLongClickListener().onItemLongClick(files, row, 2, 0);
        // While rows are selected, taps toggle a row's activated state instead of opening
        // anything, so no activity is started.
        Media.tapRow(files, "c");
        assertTrue(row.isActivated());
        Media.tapRow(files, "d");
        assertTrue(files.getChildAt(3).isActivated());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Clearing both rows ends selection, and the next tap on "c" opens the video player again.
        Media.tapRow(files, "c");
        Media.tapRow(files, "d");
        assertFalse(row.isActivated());
        Media.tapRow(files, "c");
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Filtering runs off the main thread, so waitFor polls until only "Loud", the one row
        // containing "lo", is left.
        files.setFilterText("lo");
        Media.waitFor(() -> Media.texts(list()).equals(Arrays.asList("Loud")));
    }

    @Test
    public void theImageViewerStartsAtTheTappedPhotoAndSwipesOn() throws Exception {
        start();
        ArrayList<VideoItem> photos = new ArrayList<>();
        for (String name : new String[]{"e.png", "f.png"}) {
            VideoItem photo = new VideoItem();
            photo.setImagePath(new File(tmp.getRoot(), "Cam/" + name).getPath());
            photos.add(photo);
        }
        // EXTRA_POSITION 1 opens the viewer on the second photo, f.png.
        ImagePagerActivity viewer = open(ImagePagerActivity.class, new Intent(activity, ImagePagerActivity.class)
                .putParcelableArrayListExtra("EXTRA_PHOTOS", photos).putExtra("EXTRA_POSITION", 1));
        assertTrue(Media.texts(viewer).contains("f.png"));
        // Dragging right, from x 100 to 300, goes back to e.png; dragging left goes on to f.png.
        swipe(viewer, 100, 300);
        assertTrue(Media.texts(viewer).contains("e.png"));
        swipe(viewer, 300, 100);
        assertTrue(Media.texts(viewer).contains("f.png"));
    }

    private static void swipe(android.app.Activity viewer, float fromX, float toX) {
        // A down, a move halfway and an up, 20 ms apart, all at y 200, give a horizontal drag.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, fromX, 200, 0);
        viewer.onTouchEvent(down);
        viewer.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        viewer.onTouchEvent(android.view.MotionEvent.obtain(0, 40, android.view.MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void itemMenusFileFavoritesAndPlaylistsThatTheFavoritesPageShowsAndDeletes() throws Exception {
        start();
        // "Loud" goes to favorites; each menu closes itself after an action.
        MenuMusicActivity menu = open(MenuMusicActivity.class,
                new Intent(activity, MenuMusicActivity.class).putExtra("EXTRA_TRACK", trackId("Loud")));
        tapIn(menu, "Add to favorites");
        assertTrue(menu.isFinishing());
        menu = open(MenuMusicActivity.class, new Intent(activity, MenuMusicActivity.class).putExtra("EXTRA_TRACK", trackId("Blue Note")));
        tapIn(menu, "New playlist");
        // "New playlist" asks for a name in a dialog; confirming creates "Road" with "Blue Note"
        // in it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Road");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Media.idle();
        MenuVideoActivity videoMenu = open(MenuVideoActivity.class,
                new Intent(activity, MenuVideoActivity.class).putExtra("EXTRA_TRACK", trackId("c")));
        // A video can join the same playlist, so "Road" holds both music and video.
        tapIn(videoMenu, "Add to playlist Road");

        page(1);
        // The favorites page first lists both tracks: "Loud" from favorites and "Blue Note" from
        // the playlist.
        assertEquals(Arrays.asList("Blue Note", "Loud"), Media.texts(list()));
        Spinner playlists = (Spinner) activity.findViewById(R.id.spinnerLayout);
        assertEquals("Road", playlists.getItemAtPosition(1));
        // Picking "Road", the playlist spinner's second entry, limits the list to that playlist;
        // the type spinner's second entry switches to videos, leaving "c".
        playlists.setSelection(1);
        Media.idle();
        assertEquals(Arrays.asList("Blue Note"), Media.texts(list()));
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(1);
        Media.idle();
        assertEquals(Arrays.asList("c"), Media.texts(list()));

        // The action button is shown only for a chosen playlist; it opens the delete screen with
        // the playlist's name.
        View action = activity.findViewById(R.id.actionButton);
        assertTrue(action.isShown());
        action.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Road", intent.getStringExtra("EXTRA_PLAYLIST_NAME"));
        ActionFavoriteActivity delete = open(ActionFavoriteActivity.class, intent);
        ((android.view.ViewGroup) ((android.view.ViewGroup) delete.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Media.idle();
        // Only one entry is left in the playlist spinner, the action button hides, and back on
        // music only "Loud" remains.
        assertEquals(1, playlists.getCount());
        assertFalse(action.isShown());
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(0);
        Media.idle();
        assertEquals(Arrays.asList("Loud"), Media.texts(list()));

        // The fragment's private handler is read before the refresh broadcast, to check later that
        // leaving the page leaves nothing queued on it.
        android.os.Handler refresh = Media.field(activity.getFragmentManager().findFragmentById(R.id.main), "handler");
        activity.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        Media.idle();
        page(2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // 2 s after switching pages no refresh is still pending on that handler.
        assertFalse(refresh.hasMessagesOrCallbacks());
    }

    @Test
    public void theBookmarksPageListsAlbumsArtistsAndGenresOpensTheirTracksAndFilters() throws Exception {
        start();
        ContentResolver resolver = activity.getContentResolver();
        // The audio row of "Blue Note" gives the album, artist and genre ids the bookmarks point
        // to.
        Cursor jazz = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title = ?", new String[]{"Blue Note"}, null);
        jazz.moveToFirst();
        bookmark("Night", "MEDIA_ALBUM", jazz.getString(jazz.getColumnIndexOrThrow("album_id")));
        bookmark("Trio", "MEDIA_ARTIST", jazz.getString(jazz.getColumnIndexOrThrow("artist_id")));
        bookmark("Jazz", "MEDIA_GENRE", jazz.getString(jazz.getColumnIndexOrThrow("genre_id")));
        jazz.close();

        page(3);
        // Bookmarks appear in insertion order.
        assertEquals(Arrays.asList("Night", "Trio", "Jazz"), Media.texts(list()));
        for (String name : new String[]{"Night", "Trio", "Jazz"}) {
            // Each bookmark opens just its tracks, "Blue Note" here, and back returns to the
            // bookmark list.
            Media.tapRow(list(), name);
            assertEquals(Arrays.asList("Blue Note"), Media.texts(list()));
            activity.onBackPressed();
            Media.idle();
        }
        // Of "Night", "Trio" and "Jazz" only "Trio" contains "ri"; filtering is asynchronous,
        // hence waitFor.
        list().setFilterText("ri");
        Media.waitFor(() -> Media.texts(list()).equals(Arrays.asList("Trio")));
    }

    private void bookmark(String name, String type, String id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("id", id);
        // Written straight into the app's bookmark table, so the page reads it like one it saved
        // itself.
        activity.getContentResolver().insert(MyProvider.bookmarkUri, values);
    }

    @Test
    public void theProviderServesItsTablesAndTheirItems() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // One column per table, in the same order; the favorites row gets track id "7", the others
        // "v1" to "v3".
        Uri[] tables = {MyProvider.favoriteUri, MyProvider.playlistUri, MyProvider.searchUri, MyProvider.bookmarkUri};
        String[] columns = {"track_id", "playlist_name", "title", "name"};
        for (int i = 0; i < tables.length; i++) {
            ContentValues values = new ContentValues();
            values.put(columns[i], i == 0 ? "7" : "v" + i);
            // The id from the returned item URI must fetch the same value back through an item
            // query.
            long id = ContentUris.parseId(resolver.insert(tables[i], values));
            Cursor item = resolver.query(ContentUris.withAppendedId(tables[i], id), null, null, null, null);
            assertTrue(item.moveToFirst());
            assertEquals(i == 0 ? "7" : "v" + i, item.getString(item.getColumnIndexOrThrow(columns[i])));
            item.close();
        }
        // A second playlist with the name "v1" is refused, so insert returns null.
        assertNull(resolver.insert(MyProvider.playlistUri, values("playlist_name", "v1")));

        Uri playlist = ContentUris.withAppendedId(MyProvider.playlistUri, 1);
        // An item URI with a selection matches only when both agree: after renaming, "v1" no
        // longer matches, so 0 rows change.
        assertEquals(1, resolver.update(playlist, values("playlist_name", "renamed"), null, null));
        assertEquals(0, resolver.update(playlist, values("playlist_name", "x"), "playlist_name = ?", new String[]{"v1"}));
        assertEquals(1, resolver.delete(playlist, "playlist_name = ?", new String[]{"renamed"}));
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(MyProvider.bookmarkUri, 1), null, null));
        // The 7 in the path is the track_id inserted into favorites above.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(MyProvider.favoriteUri, 7), values("type", "MUSIC"), null, null));
        try {
            // Deleting from the search table throws IllegalArgumentException; reaching the next
            // line fails the test.
            resolver.delete(MyProvider.searchUri, null, null);
            throw new AssertionError("search rows are not deleted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    @Test
    public void folderLoadersCountBucketsAfterTheAllEntryAndGenresMapTracks() throws Exception {
        File root = tmp.getRoot();
        // Two images in "Cam", one in "Shots", one video, and three tracks, of which "Quiet" has
        // genre byte 255 while the others have 8 and 17.
        Media.png(new File(root, "Shots"), "1.png");
        Media.png(new File(root, "Cam"), "2.png");
        Media.png(new File(root, "Cam"), "3.png");
        Media.mp4(new File(root, "Clips"), "4.mp4", 320, 240, 1000);
        Media.wav(new File(root, "Jazz"), "5.wav", "Blue", "Trio", "Night", 8, 1);
        Media.wav(new File(root, "Rock"), "6.wav", "Loud", "Band", "Day", 17, 1);
        Media.wav(new File(root, "Rock"), "7.wav", "Quiet", "Band", "Day", 255, 1);
        // A fresh store for the folder, wrapped so that each cursor it hands out is recorded for
        // the closing check.
        List<Cursor> cursors = Media.cursorsOf(MediaStoreStub.install(root));
        android.content.Context context = RuntimeEnvironment.getApplication();

        // An "All images" entry with count 0 comes first, then the folders by name with their
        // counts.
        assertEquals(Arrays.asList("All images:0", "Cam:2", "Shots:1"), buckets(MediaLoaders.imageFolderLoader(context)));
        assertEquals(Arrays.asList("All videos:0", "Clips:1"), buckets(MediaLoaders.videoFolderLoader(context)));

        HashMap<String, String> genres = MediaLoaders.getGenreNames(context);
        // Two entries, one for each of "Blue" and "Loud"; "Quiet" has none.
        assertEquals(2, genres.size());
        // Sorting by title puts "Blue" first and "Loud" second, so their ids are read in that
        // order.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title"}, null, null, "title");
        c.moveToFirst();
        assertEquals("Jazz", genres.get(c.getString(0)));
        c.moveToNext();
        assertEquals("Rock", genres.get(c.getString(0)));
        c.close();
        // The genre map is announced by broadcast once built.
        assertEquals("ACTION_UPDATE_MAIN_GENRES", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Every cursor the loaders and getGenreNames queried must be closed by now.
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private static List<String> buckets(android.content.Loader<ArrayList<MediaBucket>> loader) {
        List<String> out = new ArrayList<>();
        // loadInBackground is called directly on this thread, so the buckets are read without
        // starting the loader.
        for (MediaBucket bucket : ((android.content.AsyncTaskLoader<ArrayList<MediaBucket>>) loader).loadInBackground()) {
            out.add(bucket.name + ":" + bucket.count);
        }
        return out;
    }

    private VideoItem track(String name) {
        VideoItem item = new VideoItem();
        // Only the path is set, pointing at the "Jazz" folder, where start puts a.wav.
        item.setPath(new File(tmp.getRoot(), "Jazz/" + name).getPath());
        return item;
    }
}
