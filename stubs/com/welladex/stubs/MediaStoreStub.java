// Host stand-in: the device's media store. A ContentProvider for the authority "media" over an
// in-memory SQLite table, filled by scanning a folder of real files; it also tells the host's media
// decoder (ShadowMediaPlayer) each scanned audio and video file's duration.
package com.welladex.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreStub extends ContentProvider {
    private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,"
            + "Hip-Hop,Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,"
            + "Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,"
            + "Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,"
            + "Noise,AlternRock,Bass,Soul,Punk,Space,Meditative,Instrumental Pop,Instrumental Rock,"
            + "Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk,Eurodance,Dream,"
            + "Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle,"
            + "Native American,Cabaret,New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,"
            + "Acid Punk,Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(",");
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final Map<String, String> MIME = new HashMap<>();
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ALBUMS = 8, GENRES_OF_TRACK = 10;

    static {
        for (String pair : ("mp3 audio/mpeg,wav audio/x-wav,ogg audio/ogg,m4a audio/mp4,flac audio/flac,"
                + "mp4 video/mp4,3gp video/3gpp,mkv video/x-matroska,webm video/webm,avi video/x-msvideo,"
                + "jpg image/jpeg,jpeg image/jpeg,png image/png,gif image/gif,bmp image/bmp,webp image/webp,"
                + "txt text/plain,pdf application/pdf").split(",")) {
            MIME.put(pair.split(" ")[0], pair.split(" ")[1]);
        }
        // Codes come in pairs (list, item); for 2..7 the code / 2 is the media_type served.
        match(MediaStore.Files.getContentUri("external"), 0);
        match(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        match(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4);
        match(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 6);
        match(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUMS);
        URIS.addURI(MediaStore.AUTHORITY,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath().substring(1) + "/#/genres", GENRES_OF_TRACK);
    }

    private SQLiteDatabase db;
    private final Map<String, String> albumArt = new HashMap<>();

    private static void match(Uri uri, int code) {
        String path = uri.getPath().substring(1);
        URIS.addURI(uri.getAuthority(), path, code);
        URIS.addURI(uri.getAuthority(), path + "/#", code + 1);
    }

    /** Puts the stand-in in place of the host's media store and fills it from the files under folder. */
    public static MediaStoreStub install(File folder) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("not a folder: " + folder);
        }
        MediaStoreStub store = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        store.scan(folder);
        store.db.execSQL("CREATE TABLE albums AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
                + " NULL AS album_art, COUNT(*) AS numsongs FROM files WHERE media_type = 2 GROUP BY album_id");
        store.albumArt.forEach((album, art) ->
                store.db.execSQL("UPDATE albums SET album_art = ? WHERE album = ?", new Object[] {art, album}));
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, bucket_display_name TEXT, bucket_id INTEGER,"
                + " date_added INTEGER, size INTEGER, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, genre TEXT, genre_id INTEGER, duration INTEGER, is_music INTEGER,"
                + " width INTEGER, height INTEGER)");
        db.execSQL("CREATE VIEW genres AS SELECT _id AS audio_id, genre_id AS _id, genre AS name"
                + " FROM files WHERE genre IS NOT NULL");
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        String cover = null;
        for (File f : files) {
            String name = f.getName();
            if (cover == null && (name.equalsIgnoreCase("cover.jpg") || name.equalsIgnoreCase("folder.jpg"))) {
                cover = f.getAbsolutePath();
            }
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else {
                add(f, cover);
            }
        }
    }

    private void add(File f, String cover) {
        String name = f.getName(), path = f.getAbsolutePath();
        File dir = f.getParentFile();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MIME.get(ext);
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                : mime.startsWith("video/") ? 3 : 0;
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", mime);
        v.put("media_type", type);
        v.put("bucket_display_name", dir.getName());
        v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("date_added", f.lastModified() / 1000);
        v.put("size", f.length());
        v.put("is_music", type == 2 ? 1 : 0);
        long[] info = new long[3]; // duration ms, width, height
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (type == 2) {
                // The device's defaults for a track without tags.
                v.put("artist", MediaStore.UNKNOWN_STRING);
                v.put("album", dir.getName());
                // Tags come only from an ID3v1 block at the end of the file in this stub, while
                // Android's media scanner also reads ID3v2 tags, so a track tagged only with ID3v2
                // keeps the folder name as its album and the unknown artist.
                id3(in, v);
            }
            if (ext.equals("wav")) {
                wav(in, info);
            } else if (ext.equals("mp3")) {
                mp3(in, info);
            } else if (ext.equals("mp4") || ext.equals("m4a") || ext.equals("3gp")) {
                mp4(in, 0, in.length(), info);
            }
        } catch (IOException e) {
            // An unreadable or truncated file keeps what was found so far.
        }
        for (String key : new String[] {"artist", "album", "genre"}) {
            if (v.getAsString(key) != null) {
                v.put(key + "_id", v.getAsString(key).hashCode() & 0x7fffffff);
            }
        }
        if (type >= 2) {
            v.put("duration", info[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo((int) info[0], 0));
        }
        if (info[1] > 0) {
            v.put("width", info[1]);
            v.put("height", info[2]);
        }
        if (type == 2 && cover != null) {
            albumArt.putIfAbsent(v.getAsString("album"), cover);
        }
        db.insert("files", null, v);
    }

    private static String fourcc(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, ISO_8859_1);
    }

    private static int le32(RandomAccessFile in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    // ID3v1: the last 128 bytes, "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1.
    private static void id3(RandomAccessFile in, ContentValues v) throws IOException {
        if (in.length() < 128) {
            return;
        }
        byte[] tag = new byte[128];
        in.seek(in.length() - 128);
        in.readFully(tag);
        if (!new String(tag, 0, 3, ISO_8859_1).equals("TAG")) {
            return;
        }
        String[] keys = {"title", "artist", "album"};
        for (int i = 0; i < keys.length; i++) {
            String s = new String(tag, 3 + 30 * i, 30, ISO_8859_1);
            s = (s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0))).trim();
            if (!s.isEmpty()) {
                v.put(keys[i], s);
            }
        }
        int genre = tag[127] & 0xff;
        if (genre < GENRES.length) {
            v.put("genre", GENRES[genre]);
        }
    }

    // RIFF/WAVE: byteRate from the "fmt " chunk, then duration = data size / byteRate.
    private static void wav(RandomAccessFile in, long[] info) throws IOException {
        in.seek(0);
        if (!fourcc(in).equals("RIFF") || in.skipBytes(4) < 4 || !fourcc(in).equals("WAVE")) {
            return;
        }
        long pos = 12, byteRate = 0;
        while (pos + 8 <= in.length()) {
            in.seek(pos);
            String id = fourcc(in);
            long size = le32(in) & 0xffffffffL;
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = le32(in) & 0xffffffffL;
            } else if (id.equals("data") && byteRate > 0) {
                info[0] = size * 1000 / byteRate;
                return;
            }
            pos += 8 + size + (size & 1);
        }
    }

    // MP3: an estimate from the first frame's bitrate (constant bitrate), after any ID3v2 tag.
    private static void mp3(RandomAccessFile in, long[] info) throws IOException {
        byte[] h = new byte[10];
        in.seek(0);
        in.readFully(h);
        long start = new String(h, 0, 3, ISO_8859_1).equals("ID3")
                ? 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f)) : 0;
        in.seek(start);
        int frame = in.readInt();
        if (frame >>> 21 != 0x7ff || (frame >> 17 & 3) != 1) {
            return;
        }
        int kbps = ((frame >> 19 & 3) == 3 ? MPEG1_KBPS : MPEG2_KBPS)[frame >> 12 & 15];
        if (kbps > 0) {
            info[0] = (in.length() - start) * 8 / kbps;
        }
    }

    // ISO media (mp4, m4a, 3gp): duration from moov/mvhd, size from the first trak/tkhd that has one.
    private static void mp4(RandomAccessFile in, long pos, long end, long[] info) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = fourcc(in);
            long body = pos + 8;
            if (size == 1) {
                size = in.readLong();
                body += 8;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < body - pos) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                mp4(in, body, pos + size, info);
            } else if (type.equals("mvhd") || type.equals("tkhd") && info[1] == 0) {
                in.seek(body);
                boolean v1 = in.readInt() >>> 24 == 1;
                if (type.equals("mvhd")) {
                    in.skipBytes(v1 ? 16 : 8);
                    long scale = in.readInt() & 0xffffffffL;
                    long duration = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    info[0] = scale > 0 ? duration * 1000 / scale : 0;
                } else {
                    in.skipBytes((v1 ? 32 : 20) + 52);
                    info[1] = in.readInt() >>> 16;
                    info[2] = in.readInt() >>> 16;
                }
            }
            pos += size;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the files, images, audio, video and album tables and a track's genres are matched
        // here; other media store URIs that Android serves, such as artists or playlists, end in
        // IllegalArgumentException in this stub.
        int code = URIS.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(code < ALBUMS ? "files" : code < GENRES_OF_TRACK ? "albums" : "genres");
        List<String> where = new ArrayList<>();
        if (code >= 2 && code < ALBUMS) {
            where.add("media_type = " + code / 2);
        }
        if (code % 2 == 1) {
            where.add("_id = " + ContentUris.parseId(uri));
        }
        if (code == GENRES_OF_TRACK) {
            where.add("audio_id = " + Long.parseLong(uri.getPathSegments().get(3)));
            if (projection == null) {
                projection = new String[] {"_id", "name"};
            }
        }
        if (!where.isEmpty()) {
            qb.appendWhere(String.join(" AND ", where));
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas Android's media provider returns a MIME
        // type for its media URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw in this stub, unlike Android's media store, which
        // accepts writes. The rows are therefore fixed once install has scanned the folder.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
