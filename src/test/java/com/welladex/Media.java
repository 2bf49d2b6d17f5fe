/*
 * Builds small media files byte by byte and drives a Robolectric host so the tests can run the app
 * against them. The wav, mp4, png and file builders write into a folder. start installs the media
 * store stub on that folder, launches MainActivity and then calls idle. idle is the step every
 * other helper ends with: it drains the main looper and hands each service start the app has asked
 * for to a real service instance, so that work reaches the app. The services map is shared static
 * state, cleared by start and filled by service. The rest are view helpers (texts, tapRow), a
 * polling waitFor, reflective field access and a query recorder, cursorsOf.
 */
package com.welladex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welladex.base.MainActivity;
import com.welladex.stubs.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Test media files and the steps the host takes: starting the app, delivering services, idling.
 */
public final class Media {

    /**
     * One controller per service class, reused on later starts so that each startService intent
     * reaches the same instance, as on a device; start clears it so a new test never gets an
     * instance from the previous app.
     */
    private static final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Media() {
    }

    /**
     * A WAV file of the given length with an ID3v1 tag.
     */
    public static File wav(File dir, String name, String title, String artist, String album, int genre, int seconds)
            throws IOException {
        // mkdirs returns false when the folder already exists, which is the normal case when
        // several files share a folder, so its result is ignored.
        dir.mkdirs();
        // 8-bit mono at 8000 samples per second is 8000 bytes per second, so the data size is 8000
        // times seconds: 3 seconds gives 24000 bytes.
        int rate = 8000;
        int data = rate * seconds;
        // 44 header bytes, then the zero-filled samples, then the 128-byte ID3v1 tag; for 3
        // seconds that is 44 + 24000 + 128 = 24172 bytes. RIFF fields are little-endian, hence the
        // order.
        ByteBuffer b = ByteBuffer.allocate(44 + data + 128).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size counts everything after its own 8-byte header up to the data, so 36 + data.
        // Then come the 16-byte fmt chunk (PCM format 1, 1 channel, sample rate, byte rate, block
        // align 1, 8 bits) and the data chunk header.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        // Skips the samples, which stay zero (allocate zero-fills), so the tag starts right after
        // them.
        b.position(44 + data);
        // "TAG" then three fixed 30-byte fields: 3 + 90 = 93 tag bytes, leaving year and comment
        // zero.
        b.put("TAG".getBytes()).put(field(title)).put(field(artist)).put(field(album));
        // The genre is the very last byte of the tag and of the file, so it is placed from the end
        // rather than by counting the skipped fields.
        b.position(b.capacity() - 1);
        // Only the low 8 bits of genre are kept, so it should be 0 to 255.
        b.put((byte) genre);
        // Writes the whole backing array; every byte was either set above or left zero.
        return write(new File(dir, name), b.array());
    }

    /**
     * An MP4 file holding just the movie and track headers: its length and picture size.
     */
    public static File mp4(File dir, String name, int width, int height, int millis) throws IOException {
        // As in wav, an existing folder is fine.
        dir.mkdirs();
        // ftyp box (16) + moov header (8) + mvhd (108) + trak header (8) + tkhd (92) = 232 bytes.
        // The default big-endian order is what MP4 boxes use.
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108 + 8 + 92);
        // Each box is its size, then its four-letter type: here size 16, type "ftyp", brand
        // "isom", minor version 0x200.
        b.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        // moov's size covers its own header plus all nested boxes: 8 + 108 + 8 + 92 = 216.
        b.putInt(8 + 108 + 8 + 92).put("moov".getBytes());
        // After version/flags and the two creation and change times, a time scale of 1000 units
        // per second makes the duration field equal to millis.
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(millis);
        // 28 bytes written so far in mvhd; 80 zero bytes fill it to its declared 108.
        b.position(b.position() + 80);
        b.putInt(8 + 92).put("trak".getBytes());
        // tkhd: version/flags, two times, track id 1, a reserved word, then the duration in the
        // movie time scale, so millis again.
        b.putInt(92).put("tkhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(millis);
        // 32 bytes of tkhd so far; 52 zero bytes bring it to 84, leaving exactly the 8 bytes for
        // width and height to reach 92.
        b.position(b.position() + 52);
        // Width and height are 16.16 fixed point, so the pixel count goes in the upper 16 bits:
        // 640 becomes 640 << 16.
        b.putInt(width << 16).putInt(height << 16);
        return write(new File(dir, name), b.array());
    }

    /**
     * Writes a real 4 by 4 PNG through the Android Bitmap encoder, so image decoding in the app
     * has valid data.
     */
    public static File png(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Writes the text as UTF-8 bytes, for files the app treats as neither audio, video nor image.
     */
    public static File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        return write(new File(dir, name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fixed-width ID3v1 text field: Latin-1 bytes copied into 30 zero bytes, so shorter text is
     * zero-padded. Text longer than 30 bytes makes arraycopy throw, so callers keep titles,
     * artists and albums short.
     */
    private static byte[] field(String value) {
        byte[] out = new byte[30];
        byte[] in = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Creates or truncates the file and writes all bytes; the try-with-resources closes the stream
     * even if the write throws.
     */
    private static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Fills the media store from the folder and starts the app on it.
     */
    public static ActivityController<MainActivity> start(File folder) {
        // Set before the activity is built so the spinners the app creates use real selection
        // handling.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // AsyncTasks then run inline on the calling thread, so background loads finish before idle
        // returns instead of needing a thread wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services.clear();
        // Must come before the activity is built, since its first queries go to the media store.
        MediaStoreStub.install(folder);
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the first loads and any service starts from onCreate complete, so callers see the
        // filled lists.
        idle();
        return controller;
    }

    /**
     * Runs what is due on the main thread, with the started services delivered as the device would.
     */
    public static void idle() {
        // Runs every main-thread message that is due now; delayed messages stay until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric only records startService calls; each recorded intent is taken once and
        // handed to service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent);
            // Idles again because a started service can post work or start further services, which
            // the loop then picks up until none are left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The cast is unchecked because the class is loaded by name; an intent naming a non-Service
     * class would fail later, not here.
     */
    @SuppressWarnings("unchecked")
    private static void service(Intent intent) {
        try {
            // The intent must name its component explicitly; the class is loaded by that name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // create runs onCreate once, when the class is first started.
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Delivers the intent through onStartCommand with flags 0 and start id 1 on every
            // start, new or reused.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /**
     * Idles until the condition holds, for work that other threads finish (filters, writes).
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep plus idle, so about 2 seconds of sleeping, checking
        // the condition before each round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // One last check after the loop, so a condition met in the final idle still passes.
        org.junit.Assert.assertTrue("condition not met", condition.getAsBoolean());
    }

    /**
     * Taps the shown row of the list that shows the text.
     */
    public static void tapRow(android.widget.AbsListView list, String text) {
        // Only the children that exist, which are the rows on screen, are searched; a row scrolled
        // out of view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // Child indexes count from the first visible row, so the adapter position adds
                // getFirstVisiblePosition: child 2 with row 5 at the top is position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Idles so that whatever the tap starts (screens, services, playback) has run when
                // tapRow returns.
                idle();
                return;
            }
        }
        // The failure message lists all shown texts of the list, to see what was there instead.
        throw new AssertionError(text + " not in " + texts(list));
    }


    /**
     * A private field of the app's object, for what the app keeps to itself (its MediaPlayer).
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found and throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast to T is not checked here; a wrong type fails at the caller's assignment.
        return (T) field.get(owner);
    }

    /**
     * Puts a recorder in front of the media store stand-in: the cursors it hands out, to see that they get closed.
     */
    public static List<android.database.Cursor> cursorsOf(MediaStoreStub store) {
        // The list is returned live: it grows as the app queries after this call, so callers check
        // it once the work is done.
        List<android.database.Cursor> cursors = new ArrayList<>();
        // Registered under the MediaStore authority, so queries made through a ContentResolver for
        // that authority go through this provider.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY,
                new android.content.ContentProvider() {
            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every query is passed to the store with its arguments unchanged, and the store's
                // cursor is both recorded and returned, so the app closes the recorded object
                // itself.
                android.database.Cursor cursor = store.query(uri, projection, selection, args, order);
                cursors.add(cursor);
                return cursor;
            }

            @Override
            public boolean onCreate() {
                // Returning true reports the provider ready; it keeps no state of its own.
                return true;
            }

            @Override
            public String getType(android.net.Uri uri) {
                // Only queries are served; the other operations are no-ops that return null or 0.
                return null;
            }

            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return cursors;
    }

    /**
     * The texts of the shown text views under the view.
     */
    public static List<String> texts(View view) {
        // Depth-first, in child order, so texts come out in on-screen order for a list: parent
        // before children, first child first.
        ArrayList<String> out = new ArrayList<>();
        // isShown also checks every ancestor, so text inside a hidden group is left out even
        // though the walk still goes into it. Empty texts are skipped, and Button or other
        // TextView subclasses count.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Starts at the decor view, so the action bar and every fragment of the window are included.
     */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
